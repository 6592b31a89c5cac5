package app.packages.dao;

import android.database.Cursor;

import app.model.AndroidPackage;

import java.util.concurrent.Callable;

/**
 * Returns the package in the first cursor row. Rows after the first are ignored.
 */
public class FirstPackageLoader implements Callable<AndroidPackage> {
  public final PackageDao dao;
  public final b.u.j statement;

  public FirstPackageLoader(PackageDao dao, b.u.j statement) {
    this.dao = dao;
    this.statement = statement;
  }

  /**
   * finalize runs only at garbage collection, not right after call().
   */
  @Override
  public void finalize() {
    this.statement.i();
  }

  @Override
  public AndroidPackage call() {
    AndroidPackage androidPackage;
    Cursor cursor = b.u.q.b_2.b(dao.database, this.statement, false, null);
    try {
      int packageIdColumn = b.s.m.h(cursor, "packageId");
      int labelColumn = b.s.m.h(cursor, "label");
      int nameColumn = b.s.m.h(cursor, "name");
      int hashColumn = b.s.m.h(cursor, "hash");
      int versionCodeColumn = b.s.m.h(cursor, "version_code");
      int statusColumn = b.s.m.h(cursor, "status");
      // Only the first row is mapped, with version_code read as a long and status as an int.
      if (cursor.moveToFirst()) {
        androidPackage = new AndroidPackage();
        androidPackage.id = cursor.getLong(packageIdColumn);
        androidPackage.label = cursor.getString(labelColumn);
        androidPackage.name = cursor.getString(nameColumn);
        androidPackage.hash = cursor.getString(hashColumn);
        androidPackage.version = cursor.getLong(versionCodeColumn);
        androidPackage.status = cursor.getInt(statusColumn);
      } else {
        androidPackage = null;
      }
      // A null here means the cursor had no rows. That case throws b.u.b_2 with statement.b
      // appended, and the finally block still closes the cursor.
      if (androidPackage != null) {
        return androidPackage;
      }
      throw new b.u.b_2("Query returned empty result set: " + this.statement.b);
    } finally {
      cursor.close();
    }
  }
}
