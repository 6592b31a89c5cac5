/*
 * Implements the Room database for three tables, packages, results and requests, where results and
 * requests each point at a package through a nullable packageId. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates or drops the tables, turns on foreign keys and starts
 * invalidation tracking on each open, and compares the on-disk schema, table by table, with the
 * expected layout. The invalidation tracker watches the same three table names. getWriter and the
 * DAO getters each build their object on first call and return that same instance to every later
 * caller.
 */
package com.zenvodor.egambit.enterprise.data;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.model.PackageWriter;
import app.packages.dao.PackageDao;
import app.packages.dao.RequestDao;
import app.packages.dao.ResultStore;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.ResultDao;
import app.packages.dao.PackageStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Room generated implementation class of the AppDatabase
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * All four cached fields are volatile so that the unlocked null check in each getter sees a
   * fully constructed object, and the getters assign them only inside synchronized(this).
   */
  public volatile PackageStore packageDao;

  public volatile PackageWriter packageWriter;

  public volatile RequestDao requestDao;

  public volatile ResultStore resultDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(4) declares schema version 4, and the two strings passed after the delegate are the
    // identity hash that RoomOpenHelper checks against room_master_table and a legacy hash that it
    // also accepts.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // results is created before packages even though it references it, which SQLite allows
        // because a foreign key target is only resolved when rows are written. ON DELETE SET NULL
        // means that deleting a package keeps its result row but sets that row's packageId to
        // NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `results` (`resultId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageId` INTEGER, `timestamp` INTEGER NOT NULL, `score` INTEGER NOT NULL, `rating` INTEGER NOT NULL, `vtreport` TEXT, FOREIGN KEY(`packageId`) REFERENCES `packages`(`packageId`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        // The unique index allows at most one result per package, but SQLite treats NULLs as
        // distinct, so several results orphaned by package deletion can coexist.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `packageId_index` ON `results` (`packageId`)");
        // COLLATE NOCASE makes comparisons and sorting on label ignore ASCII case, for example
        // treating "Maps" and "maps" as equal.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `packages` (`packageId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `label` TEXT COLLATE NOCASE, `name` TEXT, `hash` TEXT, `version_code` INTEGER NOT NULL, `status` INTEGER NOT NULL)");
        // This index on name is not unique, so two package rows may share a name.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_packages_name` ON `packages` (`name`)");
        // requests follows the same pattern as results: a nullable packageId that becomes NULL
        // when its package is deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `requests` (`requestId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageId` INTEGER, `endpoint` INTEGER NOT NULL, `status` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `priority` INTEGER NOT NULL, FOREIGN KEY(`packageId`) REFERENCES `packages`(`packageId`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        // The unique index keeps at most one request per non-null packageId, so inserting a second
        // request for the same package violates the constraint.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `package_index` ON `requests` (`packageId`)");
        // room_master_table stores the identity hash that RoomOpenHelper reads on later opens to
        // detect a schema mismatch.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay equal to the first hash passed with this callback. Any schema change
        // here also needs the checks in onValidateSchema() updated.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f82d493c7fa337bde1632b3c703804b2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping the three tables discards all of their rows, and RoomOpenHelper uses this when
        // a destructive rebuild is allowed.
        _db.execSQL("DROP TABLE IF EXISTS `results`");
        _db.execSQL("DROP TABLE IF EXISTS `packages`");
        _db.execSQL("DROP TABLE IF EXISTS `requests`");
        // The loop only requires each registered callback to be non-null, so a null entry throws
        // NullPointerException; no method is called on the callbacks here.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Objects.requireNonNull(AppDatabase_Impl.this.mCallbacks.get(_i));
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Objects.requireNonNull(AppDatabase_Impl.this.mCallbacks.get(_i));
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored first so that the invalidation tracker and any callbacks below
        // work against this same database.
        AppDatabase_Impl.this.mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // This sets up change tracking on this connection for the three tables named in
        // createInvalidationTracker().
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            // User callbacks run last, so they already see foreign keys enabled and tracking in
            // place.
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // This runs before any migration step, removing Room's FTS synchronisation triggers so
        // that migrations do not fire them.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The map capacity of 6 matches the six columns of the results table.
        final HashMap<String, TableInfo.Column> _columnsResults = new HashMap<String, TableInfo.Column>(6);
        // Each entry must agree with the CREATE statement in createAllTables(). The third argument
        // is true exactly for NOT NULL columns, and the fourth is 1 only for the primary key.
        _columnsResults.put("resultId", new TableInfo.Column("resultId", "INTEGER", true, 1, null, 1));
        _columnsResults.put("packageId", new TableInfo.Column("packageId", "INTEGER", false, 0, null, 1));
        _columnsResults.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsResults.put("score", new TableInfo.Column("score", "INTEGER", true, 0, null, 1));
        _columnsResults.put("rating", new TableInfo.Column("rating", "INTEGER", true, 0, null, 1));
        _columnsResults.put("vtreport", new TableInfo.Column("vtreport", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysResults = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the parent table, the ON DELETE action, the ON UPDATE action, the
        // child columns and the parent columns, matching the FOREIGN KEY clause in the CREATE
        // statement.
        _foreignKeysResults.add(new TableInfo.ForeignKey("packages", "SET NULL", "NO ACTION", Arrays.asList("packageId"), Arrays.asList("packageId")));
        final HashSet<TableInfo.Index> _indicesResults = new HashSet<TableInfo.Index>(1);
        // The true argument marks packageId_index as unique, matching CREATE UNIQUE INDEX.
        _indicesResults.add(new TableInfo.Index("packageId_index", true, Arrays.asList("packageId")));
        final TableInfo _infoResults = new TableInfo("results", _columnsResults, _foreignKeysResults, _indicesResults);
        // TableInfo.read inspects the table as it actually exists on disk, and equals compares its
        // columns, foreign keys and indices with the expected description.
        final TableInfo _existingResults = TableInfo.read(_db, "results");
        // The first mismatching table returns at once, so the later tables are not checked and the
        // message describes only that table.
        if (! _infoResults.equals(_existingResults)) {
          return new RoomOpenHelper.ValidationResult(false, "results(com.zenvodor.egambit.common.data.Result).\n"
                  + " Expected:\n" + _infoResults + "\n"
                  + " Found:\n" + _existingResults);
        }
        final HashMap<String, TableInfo.Column> _columnsPackages = new HashMap<String, TableInfo.Column>(6);
        _columnsPackages.put("packageId", new TableInfo.Column("packageId", "INTEGER", true, 1, null, 1));
        _columnsPackages.put("label", new TableInfo.Column("label", "TEXT", false, 0, null, 1));
        _columnsPackages.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsPackages.put("hash", new TableInfo.Column("hash", "TEXT", false, 0, null, 1));
        _columnsPackages.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 0, null, 1));
        _columnsPackages.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        // packages references no other table, so its foreign key set is empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPackages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPackages = new HashSet<TableInfo.Index>(1);
        // false marks index_packages_name as non-unique, in line with its plain CREATE INDEX.
        _indicesPackages.add(new TableInfo.Index("index_packages_name", false, Arrays.asList("name")));
        final TableInfo _infoPackages = new TableInfo("packages", _columnsPackages, _foreignKeysPackages, _indicesPackages);
        final TableInfo _existingPackages = TableInfo.read(_db, "packages");
        if (! _infoPackages.equals(_existingPackages)) {
          return new RoomOpenHelper.ValidationResult(false, "packages(com.zenvodor.egambit.common.data.AndroidPackage).\n"
                  + " Expected:\n" + _infoPackages + "\n"
                  + " Found:\n" + _existingPackages);
        }
        final HashMap<String, TableInfo.Column> _columnsRequests = new HashMap<String, TableInfo.Column>(6);
        _columnsRequests.put("requestId", new TableInfo.Column("requestId", "INTEGER", true, 1, null, 1));
        _columnsRequests.put("packageId", new TableInfo.Column("packageId", "INTEGER", false, 0, null, 1));
        _columnsRequests.put("endpoint", new TableInfo.Column("endpoint", "INTEGER", true, 0, null, 1));
        _columnsRequests.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsRequests.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsRequests.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRequests = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysRequests.add(new TableInfo.ForeignKey("packages", "SET NULL", "NO ACTION", Arrays.asList("packageId"), Arrays.asList("packageId")));
        final HashSet<TableInfo.Index> _indicesRequests = new HashSet<TableInfo.Index>(1);
        // package_index is unique, like packageId_index on results.
        _indicesRequests.add(new TableInfo.Index("package_index", true, Arrays.asList("packageId")));
        final TableInfo _infoRequests = new TableInfo("requests", _columnsRequests, _foreignKeysRequests, _indicesRequests);
        final TableInfo _existingRequests = TableInfo.read(_db, "requests");
        if (! _infoRequests.equals(_existingRequests)) {
          return new RoomOpenHelper.ValidationResult(false, "requests(com.zenvodor.egambit.common.data.NetworkRequest).\n"
                  + " Expected:\n" + _infoRequests + "\n"
                  + " Found:\n" + _existingRequests);
        }
        // This is reached only when all three tables match their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f82d493c7fa337bde1632b3c703804b2", "e016eb9c5370db420700198c2a288033");
    final Context _context = configuration.context;
    final String _name = configuration.name;
    // The helper configuration takes the context and database name from Room's configuration and
    // installs _openCallback, so table creation, opening and validation all go through the
    // delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
    // Whichever SQLite helper factory is configured builds the helper, so the delegate behaves the
    // same whatever that factory is.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // With no shadow tables and no views, the tracker watches only these three names, and they
    // must match the CREATE TABLE names for change notifications to fire.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "results","packages","requests");
  }

  @Override
  public void clearAllTables() {
    // Deletes every row of the three tables; foreign keys are deferred while it runs.
    super.performClear(true, "results", "packages", "requests");
  }

  /**
   * Double-checked locking: the unlocked read returns a cached writer cheaply, and the null check
   * is repeated inside synchronized(this) so that two racing threads never both construct one.
   */
  @Override
  public PackageWriter getWriter() {
    if (packageWriter != null) {
      return packageWriter;
    } else {
      synchronized(this) {
        if(packageWriter == null) {
          packageWriter = new PackageWriter(this);
        }
        return packageWriter;
      }
    }
  }

  /**
   * Same double-checked pattern, building a RequestDaoImpl on first use and returning it on every
   * later call.
   */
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
   * PackageDao is created lazily and exposed through the PackageStore type.
   */
  @Override
  public PackageStore getPackageDao() {
    if (packageDao != null) {
      return packageDao;
    } else {
      synchronized(this) {
        if(packageDao == null) {
          packageDao = new PackageDao(this);
        }
        return packageDao;
      }
    }
  }

  /**
   * Although the getter is named for stats, it builds a ResultDao and caches it in resultDao,
   * using the same locking pattern.
   */
  @Override
  public ResultStore getStatsDao() {
    if (resultDao != null) {
      return resultDao;
    } else {
      synchronized(this) {
        if(resultDao == null) {
          resultDao = new ResultDao(this);
        }
        return resultDao;
      }
    }
  }
}
