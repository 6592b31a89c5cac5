package com.zenvodor.egambit.enterprise.data;

import android.content.Context;

import b.u.g_2;
import b.u.i_2;
import b.u.q.c_2;
import b.x.a.b_2;

import app.model.PackageWriter;
import app.packages.dao.PackageDao;
import app.packages.dao.RequestDao;
import app.packages.dao.RequestDao2;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.ResultDao;
import app.packages.dao.ResultSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Room generated implementation class of the AppDatabase
 */
public final class AppDatabase_Impl extends AppDatabase {
  public volatile ResultSource resultDao;

  public volatile PackageWriter cacheDao;

  public volatile RequestDao requestDao;

  public volatile RequestDao2 packageDao;

  @Override
  public b.x.a.c_2 j(b.u.a_2 configuration) {
    final i_2 _openCallback = new i_2(configuration, new i_2.a_2(4) {
      @Override
      public void a(b_2 _db) {
        final b.x.a.f.a_2 _database = (b.x.a.f.a_2) _db;
        // packages is referenced before it is created. SQLite allows this because foreign keys are
        // only checked on writes. Deleting a package sets packageId to NULL here instead of
        // deleting the result.
        _database.b.execSQL("CREATE TABLE IF NOT EXISTS `results` (`resultId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageId` INTEGER, `timestamp` INTEGER NOT NULL, `score` INTEGER NOT NULL, `rating` INTEGER NOT NULL, `vtreport` TEXT, FOREIGN KEY(`packageId`) REFERENCES `packages`(`packageId`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        // The unique index allows at most one result per package. SQLite does not treat NULLs as
        // equal in a unique index, so several detached results can coexist.
        _database.b.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `packageId_index` ON `results` (`packageId`)");
        // COLLATE NOCASE makes comparisons and ordering on label ignore ASCII case.
        _database.b.execSQL("CREATE TABLE IF NOT EXISTS `packages` (`packageId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `label` TEXT COLLATE NOCASE, `name` TEXT, `hash` TEXT, `version_code` INTEGER NOT NULL, `status` INTEGER NOT NULL)");
        _database.b.execSQL("CREATE INDEX IF NOT EXISTS `index_packages_name` ON `packages` (`name`)");
        _database.b.execSQL("CREATE TABLE IF NOT EXISTS `requests` (`requestId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageId` INTEGER, `endpoint` INTEGER NOT NULL, `status` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `priority` INTEGER NOT NULL, FOREIGN KEY(`packageId`) REFERENCES `packages`(`packageId`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        // Like results, a package can have at most one request, and deleting the package sets
        // packageId to NULL instead of deleting the row.
        _database.b.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `package_index` ON `requests` (`packageId`)");
        _database.b.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay equal to the first hash passed with this callback. Any schema change
        // here also needs the checks in g() updated.
        _database.b.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f82d493c7fa337bde1632b3c703804b2')");
      }

      @Override
      public void b(b_2 _db) {
        final b.x.a.f.a_2 _database = (b.x.a.f.a_2) _db;
        _database.b.execSQL("DROP TABLE IF EXISTS `results`");
        _database.b.execSQL("DROP TABLE IF EXISTS `packages`");
        _database.b.execSQL("DROP TABLE IF EXISTS `requests`");
        // Registered entries are only null-checked here; none of them is invoked.
        if (AppDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
            Objects.requireNonNull(AppDatabase_Impl.this.h.get(_i));
          }
        }
      }

      @Override
      public void c(b_2 _db) {
        if (AppDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
            Objects.requireNonNull(AppDatabase_Impl.this.h.get(_i));
          }
        }
      }

      @Override
      public void d(b_2 _db) {
        AppDatabase_Impl.this.a = _db;
        ((b.x.a.f.a_2) _db).b.execSQL("PRAGMA foreign_keys = ON");
        AppDatabase_Impl.this.m(_db);
        if (AppDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void e(b_2 _db) {
      }

      @Override
      public void f(b_2 _db) {
        b.u.q.b_2.a(_db);
      }

      @Override
      public i_2.b_2 g(b_2 _db) {
        final HashMap<String, c_2.a_2> _columnsResults = new HashMap<String, c_2.a_2>(6);
        // Each entry must agree with the CREATE statement in a(). The third argument is true
        // exactly for NOT NULL columns, and the fourth is 1 only for the primary key.
        _columnsResults.put("resultId", new c_2.a_2("resultId", "INTEGER", true, 1, null, 1));
        _columnsResults.put("packageId", new c_2.a_2("packageId", "INTEGER", false, 0, null, 1));
        _columnsResults.put("timestamp", new c_2.a_2("timestamp", "INTEGER", true, 0, null, 1));
        _columnsResults.put("score", new c_2.a_2("score", "INTEGER", true, 0, null, 1));
        _columnsResults.put("rating", new c_2.a_2("rating", "INTEGER", true, 0, null, 1));
        _columnsResults.put("vtreport", new c_2.a_2("vtreport", "TEXT", false, 0, null, 1));
        final HashSet<c_2.b_2> _foreignKeysResults = new HashSet<c_2.b_2>(1);
        _foreignKeysResults.add(new c_2.b_2("packages", "SET NULL", "NO ACTION", Arrays.asList("packageId"), Arrays.asList("packageId")));
        final HashSet<c_2.d_2> _indicesResults = new HashSet<c_2.d_2>(1);
        _indicesResults.add(new c_2.d_2("packageId_index", true, Arrays.asList("packageId")));
        final c_2 _infoResults = new c_2("results", _columnsResults, _foreignKeysResults, _indicesResults);
        // Reads the schema actually present in the open database. Any difference in columns,
        // foreign keys or indices counts as a mismatch.
        final c_2 _existingResults = c_2.a(_db, "results");
        // Tables are checked in the order results, packages, requests. The first mismatch returns
        // at once with both the expected and found descriptions, and later tables are not checked.
        if (! _infoResults.equals(_existingResults)) {
          return new i_2.b_2(false, "results(com.zenvodor.egambit.common.data.Result).\n"
                  + " Expected:\n" + _infoResults + "\n"
                  + " Found:\n" + _existingResults);
        }
        final HashMap<String, c_2.a_2> _columnsPackages = new HashMap<String, c_2.a_2>(6);
        _columnsPackages.put("packageId", new c_2.a_2("packageId", "INTEGER", true, 1, null, 1));
        _columnsPackages.put("label", new c_2.a_2("label", "TEXT", false, 0, null, 1));
        _columnsPackages.put("name", new c_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsPackages.put("hash", new c_2.a_2("hash", "TEXT", false, 0, null, 1));
        _columnsPackages.put("version_code", new c_2.a_2("version_code", "INTEGER", true, 0, null, 1));
        _columnsPackages.put("status", new c_2.a_2("status", "INTEGER", true, 0, null, 1));
        final HashSet<c_2.b_2> _foreignKeysPackages = new HashSet<c_2.b_2>(0);
        final HashSet<c_2.d_2> _indicesPackages = new HashSet<c_2.d_2>(1);
        _indicesPackages.add(new c_2.d_2("index_packages_name", false, Arrays.asList("name")));
        final c_2 _infoPackages = new c_2("packages", _columnsPackages, _foreignKeysPackages, _indicesPackages);
        final c_2 _existingPackages = c_2.a(_db, "packages");
        if (! _infoPackages.equals(_existingPackages)) {
          return new i_2.b_2(false, "packages(com.zenvodor.egambit.common.data.AndroidPackage).\n"
                  + " Expected:\n" + _infoPackages + "\n"
                  + " Found:\n" + _existingPackages);
        }
        final HashMap<String, c_2.a_2> _columnsRequests = new HashMap<String, c_2.a_2>(6);
        _columnsRequests.put("requestId", new c_2.a_2("requestId", "INTEGER", true, 1, null, 1));
        _columnsRequests.put("packageId", new c_2.a_2("packageId", "INTEGER", false, 0, null, 1));
        _columnsRequests.put("endpoint", new c_2.a_2("endpoint", "INTEGER", true, 0, null, 1));
        _columnsRequests.put("status", new c_2.a_2("status", "INTEGER", true, 0, null, 1));
        _columnsRequests.put("timestamp", new c_2.a_2("timestamp", "INTEGER", true, 0, null, 1));
        _columnsRequests.put("priority", new c_2.a_2("priority", "INTEGER", true, 0, null, 1));
        final HashSet<c_2.b_2> _foreignKeysRequests = new HashSet<c_2.b_2>(1);
        _foreignKeysRequests.add(new c_2.b_2("packages", "SET NULL", "NO ACTION", Arrays.asList("packageId"), Arrays.asList("packageId")));
        final HashSet<c_2.d_2> _indicesRequests = new HashSet<c_2.d_2>(1);
        _indicesRequests.add(new c_2.d_2("package_index", true, Arrays.asList("packageId")));
        final c_2 _infoRequests = new c_2("requests", _columnsRequests, _foreignKeysRequests, _indicesRequests);
        final c_2 _existingRequests = c_2.a(_db, "requests");
        if (! _infoRequests.equals(_existingRequests)) {
          return new i_2.b_2(false, "requests(com.zenvodor.egambit.common.data.NetworkRequest).\n"
                  + " Expected:\n" + _infoRequests + "\n"
                  + " Found:\n" + _existingRequests);
        }
        // Reached only when all three tables match.
        return new i_2.b_2(true, null);
      }
    }, "f82d493c7fa337bde1632b3c703804b2", "e016eb9c5370db420700198c2a288033");
    final Context _context = configuration.b;
    final String _name = configuration.c;
    // A null context fails here, before any SQLite configuration is built.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final b.x.a.c_2.b_2 _sqliteConfig = new b.x.a.c_2.b_2(_context, _name, _openCallback, false);
    return configuration.a.a(_sqliteConfig);
  }

  @Override
  public g_2 i() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the three tables with no shadow tables and no views.
    return new g_2(this, _shadowTablesMap, _viewTables, "results","packages","requests");
  }

  @Override
  public PackageWriter getWriter() {
    // Double-checked locking. The field is volatile, so a reader that sees it non-null sees a
    // fully built instance. At most one writer is created per database object.
    if (cacheDao != null) {
      return cacheDao;
    } else {
      synchronized(this) {
        if(cacheDao == null) {
          cacheDao = new PackageWriter(this);
        }
        return cacheDao;
      }
    }
  }

  @Override
  public RequestDao getRequestDao() {
    if (requestDao != null) {
      return requestDao;
    } else {
      synchronized(this) {
        if(requestDao == null) {
          requestDao = new RequestDaoImpl(this);
        }
        return requestDao;
      }
    }
  }

  /**
   * Despite the field names, resultDao holds the PackageDao and packageDao holds the ResultDao.
   */
  @Override
  public ResultSource getPackageDao() {
    if (resultDao != null) {
      return resultDao;
    } else {
      synchronized(this) {
        if(resultDao == null) {
          resultDao = new PackageDao(this);
        }
        return resultDao;
      }
    }
  }

  @Override
  public RequestDao2 getStatsDao() {
    if (packageDao != null) {
      return packageDao;
    } else {
      synchronized(this) {
        if(packageDao == null) {
          packageDao = new ResultDao(this);
        }
        return packageDao;
      }
    }
  }
}
