package app.packages.dao;

import android.database.Cursor;

import app.model.AndroidPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads every row into an AndroidPackage. Rows are never skipped, even when all their columns are
 * NULL.
 */
public class PackageRowsLoader implements Callable<List<AndroidPackage>> {
  public final PackageDao dao;
  public final b.u.j statement;

  public PackageRowsLoader(PackageDao dao, b.u.j statement) {
    this.dao = dao;
    this.statement = statement;
  }

  /**
   * finalize runs only when the garbage collector reclaims this loader, so statement.i() has no
   * fixed timing.
   */
  @Override
  public void finalize() {
    this.statement.i();
  }

  @Override
  public List<AndroidPackage> call() {
    Cursor cursor = b.u.q.b_2.b(dao.database, this.statement, false, null);
    try {
      int packageIdColumn = b.s.m.h(cursor, "packageId");
      int labelColumn = b.s.m.h(cursor, "label");
      int nameColumn = b.s.m.h(cursor, "name");
      int hashColumn = b.s.m.h(cursor, "hash");
      int versionCodeColumn = b.s.m.h(cursor, "version_code");
      int statusColumn = b.s.m.h(cursor, "status");
      // Capacity equals the row count. An empty cursor yields an empty list, and the cursor is
      // closed in finally.
      ArrayList arrayList = new ArrayList(cursor.getCount());
      while (cursor.moveToNext()) {
        AndroidPackage androidPackage = new AndroidPackage();
        androidPackage.id = cursor.getLong(packageIdColumn);
        androidPackage.label = cursor.getString(labelColumn);
        androidPackage.name = cursor.getString(nameColumn);
        androidPackage.hash = cursor.getString(hashColumn);
        // version_code is read as a long and status as an int.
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
