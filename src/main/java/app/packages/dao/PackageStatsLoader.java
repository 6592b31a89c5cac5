package app.packages.dao;

import android.database.Cursor;

import app.model.AndroidPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each row becomes one Counters read as ints: count fills count, value fills version and kind
 * fills key.
 */
public class PackageStatsLoader implements Callable<List<AndroidPackage.Counters>> {
  public final PackageDao dao;
  public final b.u.j statement;

  public PackageStatsLoader(PackageDao dao, b.u.j statement) {
    this.dao = dao;
    this.statement = statement;
  }

  @Override
  public void finalize() {
    this.statement.i();
  }

  @Override
  public List<AndroidPackage.Counters> call() {
    Cursor cursor = b.u.q.b_2.b(dao.database, this.statement, false, null);
    try {
      int countColumn = b.s.m.h(cursor, "count");
      int valueColumn = b.s.m.h(cursor, "value");
      int kindColumn = b.s.m.h(cursor, "kind");
      // Sized to the row count. No rows gives an empty list, and the finally block always closes
      // the cursor.
      ArrayList arrayList = new ArrayList(cursor.getCount());
      while (cursor.moveToNext()) {
        AndroidPackage.Counters counters = new AndroidPackage.Counters();
        counters.count = cursor.getInt(countColumn);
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
