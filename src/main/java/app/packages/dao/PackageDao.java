/*
 * Wraps a Room database with the write paths for the packages table and one read by name. The
 * constructor builds three entity adapters and a shared statement, each pairing SQL with a bind()
 * that fills its placeholders from an AndroidPackage. insert, update and delete each run one
 * adapter inside a transaction of their own. findByName returns an Rx Single that runs a bound
 * SELECT on subscription. The public database field is also what the loader classes in this
 * package query through, as dao.database.
 */
package app.packages.dao;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import io.reactivex.Single;

import android.database.Cursor;

import app.model.AndroidPackage;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Column order in each SQL string below fixes the bind positions used by its bind() method. Change
 * both together.
 */
public final class PackageDao implements PackageStore {
    /**
     * Used by every adapter and statement built in the constructor, and by the loaders that read
     * it as dao.database.
     */
    public final RoomDatabase database;
    public final EntityInsertionAdapter<AndroidPackage> insertionAdapter;
    public final EntityDeletionOrUpdateAdapter<AndroidPackage> deletionAdapter;
    public final EntityDeletionOrUpdateAdapter<AndroidPackage> updateAdapter;
    public final SharedSQLiteStatement deleteAllStatement;

    public PackageDao(RoomDatabase database) {
        this.database = database;
        // Insert adapter: bind() fills six placeholders in the column order of createQuery(),
        // packageId first and status last.
        insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Object entity) {
                AndroidPackage androidPackage = (AndroidPackage) entity;
                long id = androidPackage.id;
                // The id is bound unchanged; the SQL below wraps this placeholder in nullif(?, 0).
                statement.bindLong(1, id);
                String label = androidPackage.label;
                // A null field goes through bindNull, so a null label, name or hash is stored as
                // SQL NULL.
                if (label == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, label);
                }
                String name = androidPackage.name;
                if (name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, name);
                }
                String hash = androidPackage.hash;
                if (hash == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, hash);
                }
                long version = androidPackage.version;
                statement.bindLong(5, version);
                long status = androidPackage.status;
                statement.bindLong(6, status);
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so a package with id 0 is not written
                // with key 0. OR REPLACE replaces a row that clashes on a unique constraint, such
                // as an existing packageId, rather than failing. Example: id 7 already present
                // means row 7 is overwritten; id 0 means the key is written as NULL.
                return "INSERT OR REPLACE INTO `packages` (`packageId`,`label`,`name`,`hash`,`version_code`,`status`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }
        };
        // Delete adapter: only the id is bound, to the WHERE placeholder, so the package's other
        // fields play no part in which row is removed.
        deletionAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Object entity) {
                long id = ((AndroidPackage) entity).id;
                statement.bindLong(1, id);
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `packages` WHERE `packageId` = ?";
            }
        };
        // Update adapter: bind() fills the six SET placeholders in the same order as the insert
        // adapter, then position 7 for the WHERE clause.
        updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Object entity) {
                AndroidPackage androidPackage = (AndroidPackage) entity;
                long id = androidPackage.id;
                statement.bindLong(1, id);
                String label = androidPackage.label;
                if (label == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, label);
                }
                String name = androidPackage.name;
                if (name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, name);
                }
                String hash = androidPackage.hash;
                if (hash == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, hash);
                }
                long version = androidPackage.version;
                statement.bindLong(5, version);
                long status = androidPackage.status;
                statement.bindLong(6, status);
                long whereId = androidPackage.id;
                // The same id goes to both SET packageId and WHERE, so an update never moves a row
                // to a new key; it only rewrites the other columns. Example: id 7 is bound at
                // positions 1 and 7.
                statement.bindLong(7, whereId);
            }

            @Override
            public String createQuery() {
                // OR ABORT makes a constraint failure back out this statement and throw. A package
                // whose id matches no row changes nothing.
                return "UPDATE OR ABORT `packages` SET `packageId` = ?,`label` = ?,`name` = ?,`hash` = ?,`version_code` = ?,`status` = ? WHERE `packageId` = ?";
            }
        };
        new AtomicBoolean(false);
        // A reusable statement with no arguments to bind that deletes every row of packages.
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM packages";
            }
        };
    }

    public Single<AndroidPackage> findByName(String packageName) {
        // The 1 is the count of bind arguments, matching the single ? for the name.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM packages WHERE packages.name = ?", 1);
        // Null and non-null names go through different bind calls, bindNull(1) and bindString(1, name).
        if (packageName == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, packageName);
        }
        // The Single runs the Callable on each subscription with the query bound above, so each
        // subscriber reads the table as it is at that moment. An empty result reaches the
        // subscriber as an error.
        return RxRoom.createSingle(new Callable() {
            @Override
            public Object call() {
                RoomDatabase db = PackageDao.this.database;
                RoomSQLiteQuery currentQuery = query;
                AndroidPackage androidPackage = null;
                Cursor cursor = DBUtil.query(db, currentQuery, false, null);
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
                        androidPackage.status = cursor.getInt(statusColumn);
                    }
                    // No match throws EmptyResultSetException instead of returning null. The finally
                    // block closes the cursor before the exception leaves.
                    if (androidPackage == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + query.getSql());
                    }
                } finally {
                    cursor.close();
                }
                return androidPackage;
            }

            // finalize runs only at garbage collection, so query.release() is not tied to when
            // the Callable finishes.
            @Override
            public void finalize() {
                query.release();
            }
        });
    }

    public long insert(AndroidPackage androidPackage) {
        // Room's assertion runs before the transaction opens, so if it throws there is no
        // transaction to end.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        long rowId;
        try {
            // setTransactionSuccessful() is reached only if the adapter call returns normally, and
            // endTransaction() runs on every path through finally. The returned value comes from
            // insertionAdapter.insertAndReturnId.
            rowId = insertionAdapter.insertAndReturnId(androidPackage);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // The returned value is the only place a newly assigned key shows up; nothing here writes
        // it back to androidPackage.id.
        return rowId;
    }

    public void update(AndroidPackage androidPackage) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // As in insert, setTransactionSuccessful() runs only after updateAdapter.handle returns
            // normally, and endTransaction() always runs.
            updateAdapter.handle(androidPackage);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes the row whose packageId equals androidPackage.id, in the same transaction pattern
     * as update.
     */
    @Override
    public void delete(AndroidPackage androidPackage) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // As in update, the deleted-row count is dropped; deleting an id that is not present
            // is not an error.
            deletionAdapter.handle(androidPackage);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
