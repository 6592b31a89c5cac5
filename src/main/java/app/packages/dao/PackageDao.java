package app.packages.dao;

import android.database.Cursor;

import app.model.AndroidPackage;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Column order in each SQL string below fixes the bind positions used by its d() method. Change
 * both together.
 */
public final class PackageDao implements ResultSource {
    public final b.u.h_2 database;
    public final b.u.d_2<AndroidPackage> insertionAdapter;
    public final b.u.c_2<AndroidPackage> deletionAdapter;
    public final b.u.c_2<AndroidPackage> updateAdapter;
    public final b.u.n deleteAllStatement;

    public PackageDao(b.u.h_2 database) {
        this.database = database;
        insertionAdapter = new b.u.d_2(database) {
            @Override
            public void d(b.x.a.f.f_2 statement, Object entity) {
                AndroidPackage androidPackage = (AndroidPackage) entity;
                long id = androidPackage.id;
                // Positions 1 to 6 follow the column list in the INSERT string. Null strings are
                // bound as SQL NULL, while id, version and status are always bound as numbers.
                statement.b.bindLong(1, id);
                String label = androidPackage.label;
                if (label == null) {
                    statement.b.bindNull(2);
                } else {
                    statement.b.bindString(2, label);
                }
                String name = androidPackage.name;
                if (name == null) {
                    statement.b.bindNull(3);
                } else {
                    statement.b.bindString(3, name);
                }
                String hash = androidPackage.hash;
                if (hash == null) {
                    statement.b.bindNull(4);
                } else {
                    statement.b.bindString(4, hash);
                }
                long version = androidPackage.version;
                statement.b.bindLong(5, version);
                long status = androidPackage.status;
                statement.b.bindLong(6, status);
            }

            @Override
            public String b() {
                // nullif(?, 0) turns an id of 0 into NULL, and any other id is inserted as given.
                // OR REPLACE overwrites a row that conflicts with it.
                return "INSERT OR REPLACE INTO `packages` (`packageId`,`label`,`name`,`hash`,`version_code`,`status`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }
        };
        deletionAdapter = new b.u.c_2(database) {
            @Override
            public void d(b.x.a.f.f_2 statement, Object entity) {
                // Only the id is bound, so other fields of the entity do not affect which row is
                // deleted.
                long id = ((AndroidPackage) entity).id;
                statement.b.bindLong(1, id);
            }

            @Override
            public String b() {
                return "DELETE FROM `packages` WHERE `packageId` = ?";
            }
        };
        updateAdapter = new b.u.c_2(database) {
            @Override
            public void d(b.x.a.f.f_2 statement, Object entity) {
                AndroidPackage androidPackage = (AndroidPackage) entity;
                long id = androidPackage.id;
                statement.b.bindLong(1, id);
                String label = androidPackage.label;
                if (label == null) {
                    statement.b.bindNull(2);
                } else {
                    statement.b.bindString(2, label);
                }
                String name = androidPackage.name;
                if (name == null) {
                    statement.b.bindNull(3);
                } else {
                    statement.b.bindString(3, name);
                }
                String hash = androidPackage.hash;
                if (hash == null) {
                    statement.b.bindNull(4);
                } else {
                    statement.b.bindString(4, hash);
                }
                long version = androidPackage.version;
                statement.b.bindLong(5, version);
                long status = androidPackage.status;
                statement.b.bindLong(6, status);
                // Position 7 repeats the id for the WHERE clause. An update therefore matches the
                // row with the same packageId and never changes a package's key.
                long whereId = androidPackage.id;
                statement.b.bindLong(7, whereId);
            }

            @Override
            public String b() {
                // OR ABORT: a constraint violation aborts this statement and undoes its changes.
                return "UPDATE OR ABORT `packages` SET `packageId` = ?,`label` = ?,`name` = ?,`hash` = ?,`version_code` = ?,`status` = ? WHERE `packageId` = ?";
            }
        };
        new AtomicBoolean(false);
        deleteAllStatement = new b.u.n(database) {
            @Override
            public String b() {
                // There is no WHERE clause, so every package row is removed.
                return "DELETE FROM packages";
            }
        };
    }

    public d.b.s<AndroidPackage> findByName(String packageName) {
        // The query and its bound name are created once per findByName call and captured by the
        // Callable. Every run of that Callable uses this same name.
        final b.u.j query = b.u.j.c("SELECT * FROM packages WHERE packages.name = ?", 1);
        // Null and non-null names go through different bind calls, f(1) and g(1, name).
        if (packageName == null) {
            query.f(1);
        } else {
            query.g(1, packageName);
        }
        return b.u.l.b(new Callable() {
            @Override
            public Object call() {
                b.u.h_2 db = PackageDao.this.database;
                b.u.j currentQuery = query;
                AndroidPackage androidPackage = null;
                Cursor cursor = b.u.q.b_2.b(db, currentQuery, false, null);
                try {
                    int packageIdColumn = b.s.m.h(cursor, "packageId");
                    int labelColumn = b.s.m.h(cursor, "label");
                    int nameColumn = b.s.m.h(cursor, "name");
                    int hashColumn = b.s.m.h(cursor, "hash");
                    int versionCodeColumn = b.s.m.h(cursor, "version_code");
                    int statusColumn = b.s.m.h(cursor, "status");
                    // Only the first matching row is read and any further rows are ignored.
                    if (cursor.moveToFirst()) {
                        androidPackage = new AndroidPackage();
                        androidPackage.id = cursor.getLong(packageIdColumn);
                        androidPackage.label = cursor.getString(labelColumn);
                        androidPackage.name = cursor.getString(nameColumn);
                        androidPackage.hash = cursor.getString(hashColumn);
                        androidPackage.version = cursor.getLong(versionCodeColumn);
                        androidPackage.status = cursor.getInt(statusColumn);
                    }
                    // No match throws b.u.b_2 instead of returning null. The finally block closes
                    // the cursor before the exception leaves.
                    if (androidPackage == null) {
                        throw new b.u.b_2("Query returned empty result set: " + query.b);
                    }
                } finally {
                    cursor.close();
                }
                return androidPackage;
            }

            // finalize runs only at garbage collection, so query.i() is not tied to when the
            // Callable finishes.
            @Override
            public void finalize() {
                query.i();
            }
        });
    }

    public long insert(AndroidPackage androidPackage) {
        database.f();
        database.g();
        long rowId;
        try {
            // database.p() is reached only if the adapter call returns normally, and database.k()
            // runs on every path through finally. The returned value comes from
            // insertionAdapter.g.
            rowId = insertionAdapter.g(androidPackage);
            database.p();
        } finally {
            database.k();
        }
        return rowId;
    }

    public void update(AndroidPackage androidPackage) {
        database.f();
        database.g();
        try {
            // As in insert, p() runs only after updateAdapter.e returns normally, and k() always
            // runs.
            updateAdapter.e(androidPackage);
            database.p();
        } finally {
            database.k();
        }
    }
}
