/*
 * Runs a prepared query returning count, value and kind columns, and maps each row to an
 * AndroidPackage.Counters in cursor order. finalize() releases the query.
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

public class PackageStatsLoader implements Callable<List<AndroidPackage.Counters>> {
  public final PackageDao dao;
  public final RoomSQLiteQuery statement;

  public PackageStatsLoader(PackageDao dao, RoomSQLiteQuery statement) {
    this.dao = dao;
    this.statement = statement;
  }

  @Override
  public void finalize() {
    this.statement.release();
  }

  @Override
  public List<AndroidPackage.Counters> call() {
    Cursor cursor = DBUtil.query(dao.database, this.statement, false, null);
    try {
      int countColumn = CursorUtil.getColumnIndexOrThrow(cursor, "count");
      int valueColumn = CursorUtil.getColumnIndexOrThrow(cursor, "value");
      int kindColumn = CursorUtil.getColumnIndexOrThrow(cursor, "kind");
      // Presized from getCount(). No rows gives an empty list.
      ArrayList arrayList = new ArrayList(cursor.getCount());
      while (cursor.moveToNext()) {
        AndroidPackage.Counters counters = new AndroidPackage.Counters();
        counters.count = cursor.getInt(countColumn);
        // value is stored in counters.version and kind in counters.key, all read with getInt. A
        // query that renames any of these columns fails at getColumnIndexOrThrow above.
        counters.version = cursor.getInt(valueColumn);
        counters.key = cursor.getInt(kindColumn);
        arrayList.add(counters);
      }
      return arrayList;
    } finally {
      cursor.close();
    }
  }
}
