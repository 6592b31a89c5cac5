/*
 * Runs a prepared query against the DAO's database and maps the first cursor row to one
 * AndroidPackage. call() does the only read, and finalize() hands the query back. Nothing here
 * binds arguments, so the query must already hold them when call() runs. Rows after the first are
 * never read.
 */
package app.packages.dao;

import androidx.room.EmptyResultSetException;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import app.model.AndroidPackage;

import java.util.concurrent.Callable;

public class FirstPackageLoader implements Callable<AndroidPackage> {
  public final PackageDao dao;
  public final RoomSQLiteQuery statement;

  public FirstPackageLoader(PackageDao dao, RoomSQLiteQuery statement) {
    this.dao = dao;
    this.statement = statement;
  }

  @Override
  public void finalize() {
    this.statement.release();
  }

  @Override
  public AndroidPackage call() {
    AndroidPackage androidPackage;
    // The cursor opened here is closed in finally on every exit. That includes a throw from
    // getColumnIndexOrThrow below when the query's result lacks one of the named columns.
    Cursor cursor = DBUtil.query(dao.database, this.statement, false, null);
    try {
      int packageIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "packageId");
      int labelColumn = CursorUtil.getColumnIndexOrThrow(cursor, "label");
      int nameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "name");
      int hashColumn = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
      int versionCodeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "version_code");
      int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
      if (cursor.moveToFirst()) {
        androidPackage = new AndroidPackage();
        androidPackage.id = cursor.getLong(packageIdColumn);
        androidPackage.label = cursor.getString(labelColumn);
        androidPackage.name = cursor.getString(nameColumn);
        androidPackage.hash = cursor.getString(hashColumn);
        androidPackage.version = cursor.getLong(versionCodeColumn);
        // status is read back with getInt, while PackageDao writes it with bindLong.
        androidPackage.status = cursor.getInt(statusColumn);
      } else {
        androidPackage = null;
      }
      // A null here means the cursor had no rows. That case throws EmptyResultSetException with the
      // query's SQL appended, and the finally block still closes the cursor.
      if (androidPackage != null) {
        return androidPackage;
      }
      throw new EmptyResultSetException("Query returned empty result set: " + this.statement.getSql());
    } finally {
      cursor.close();
    }
  }
}
