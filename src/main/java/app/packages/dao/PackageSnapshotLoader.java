/*
 * Reads a prepared query over the packages columns into a list with one AndroidPackage per cursor
 * row, in cursor order. Arguments must be bound on the query before call(). call() closes the
 * cursor in finally, and finalize() releases the query.
 */
package app.packages.dao;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import app.model.AndroidPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class PackageSnapshotLoader implements Callable<List<AndroidPackage>> {
  public final PackageDao dao;
  public final RoomSQLiteQuery statement;

  public PackageSnapshotLoader(PackageDao dao, RoomSQLiteQuery statement) {
    this.dao = dao;
    this.statement = statement;
  }

  /**
   * finalize fires only at garbage collection, so statement.release() has no fixed timing.
   */
  @Override
  public void finalize() {
    this.statement.release();
  }

  @Override
  public List<AndroidPackage> call() {
    // Closed in finally, so a column lookup that throws for a name missing from the query's result
    // still closes the cursor.
    Cursor cursor = DBUtil.query(dao.database, this.statement, false, null);
    try {
      int packageIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "packageId");
      int labelColumn = CursorUtil.getColumnIndexOrThrow(cursor, "label");
      int nameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "name");
      int hashColumn = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
      int versionCodeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "version_code");
      int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
      // getCount() gives the initial capacity. With no rows, call() returns an empty list.
      ArrayList arrayList = new ArrayList(cursor.getCount());
      while (cursor.moveToNext()) {
        // Each row, with no filtering or null checks, becomes a new AndroidPackage appended in
        // cursor order.
        AndroidPackage androidPackage = new AndroidPackage();
        androidPackage.id = cursor.getLong(packageIdColumn);
        androidPackage.label = cursor.getString(labelColumn);
        androidPackage.name = cursor.getString(nameColumn);
        androidPackage.hash = cursor.getString(hashColumn);
        androidPackage.version = cursor.getLong(versionCodeColumn);
        androidPackage.status = cursor.getInt(statusColumn);
        arrayList.add(androidPackage);
      }
      return arrayList;
    } finally {
      cursor.close();
    }
  }
}
