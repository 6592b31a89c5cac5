/*
 * Reads and writes ScanRecord rows in the `results` table through Room. Two insertion adapters
 * bind a record's six fields to the same column list and differ only in their conflict clause. Two
 * shared delete statements and countByScore act on the table as a whole. The query classes in this
 * package read the db field to run their own statements on the same database.
 */
package app.packages.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import app.model.ScanRecord;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ResultDao implements ResultStore {
    /**
     * Shared with NullableIntQuery and SingleResultQuery, which run their cursors against it.
     */
    public final RoomDatabase db;
    public final EntityInsertionAdapter<ScanRecord> insertAdapter;
    public final EntityInsertionAdapter<ScanRecord> replaceAdapter;
    public final SharedSQLiteStatement deleteOrphanedStatement;
    public final SharedSQLiteStatement deleteAllStatement;

    public ResultDao(RoomDatabase database) {
        db = database;
        // Plain insert: INSERT OR ABORT makes a constraint violation fail the statement and leaves
        // existing rows as they were.
        insertAdapter = new EntityInsertionAdapter(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Object o) {
                ScanRecord record = (ScanRecord) o;
                long id = record.id;
                // Bind indexes 1 to 6 follow the column list in the SQL from createQuery().
                // Reordering either side shifts values into the wrong columns.
                statement.bindLong(1, id);
                Long packageId = record.packageId;
                // A null packageId is stored as SQL NULL, which is the exact condition
                // deleteOrphaned() deletes on.
                if (packageId == null) {
                    statement.bindNull(2);
                } else {
                    long longValue = packageId;
                    statement.bindLong(2, longValue);
                }
                long timestamp = record.timestamp;
                statement.bindLong(3, timestamp);
                long score = record.score;
                statement.bindLong(4, score);
                long rating = record.rating;
                statement.bindLong(5, rating);
                String vtreport = record.vtreport;
                if (vtreport == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, vtreport);
                }
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) turns a bound id of 0 into NULL, so a record whose id is still 0
                // goes in with a NULL resultId; any other id, for example 42, is written as given.
                return "INSERT OR ABORT INTO `results` (`resultId`,`packageId`,`timestamp`,`score`,`rating`,`vtreport`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }
        };
        // Same binding as insertAdapter, but INSERT OR REPLACE makes SQLite delete the conflicting
        // row and insert this one in its place.
        replaceAdapter = new EntityInsertionAdapter(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Object o) {
                ScanRecord record = (ScanRecord) o;
                long id = record.id;
                statement.bindLong(1, id);
                Long packageId = record.packageId;
                if (packageId == null) {
                    statement.bindNull(2);
                } else {
                    long longValue = packageId;
                    statement.bindLong(2, longValue);
                }
                long timestamp = record.timestamp;
                statement.bindLong(3, timestamp);
                long score = record.score;
                statement.bindLong(4, score);
                long rating = record.rating;
                statement.bindLong(5, rating);
                String vtreport = record.vtreport;
                if (vtreport == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, vtreport);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `results` (`resultId`,`packageId`,`timestamp`,`score`,`rating`,`vtreport`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }
        };
        // unused lock flags
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        // Both delete statements are SharedSQLiteStatement, so one compiled statement is reused
        // between acquire() and release() instead of being prepared on each call.
        deleteOrphanedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM results WHERE packageId is null";
            }
        };
        new AtomicBoolean(false);
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM results";
            }
        };
    }

    public int deleteOrphaned() {
        // The delete runs in its own transaction; setTransactionSuccessful is reached only after
        // executeUpdateDelete returns, so a throw ends the transaction unmarked and nothing is
        // committed.
        db.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = deleteOrphanedStatement.acquire();
        db.beginTransaction();
        int deleted;
        try {
            // executeUpdateDelete gives the number of rows removed, e.g. 3 when three results have
            // a NULL packageId, and that number is what the method returns.
            deleted = statement.executeUpdateDelete();
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            // The error path repeats endTransaction and release before rethrowing, so the
            // transaction is closed and the statement handed back whichever way the update ends.
            db.endTransaction();
            deleteOrphanedStatement.release(statement);
            throw e;
        }
        db.endTransaction();
        // release the shared statement
        deleteOrphanedStatement.release(statement);
        return deleted;
    }

    /**
     * Returns 0 when the cursor has no row. The query's release() call sits in the finally block after
     * close, so it also runs if reading throws.
     */
    public int countByScore(int score) {
        // The single ? is bound at index 1 with the caller's score; the 1 passed to acquire is
        // that placeholder count.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM results WHERE score = ?", 1);
        query.bindLong(1, score);
        db.assertNotSuspendingTransaction();
        RoomDatabase database = db;
        int count = 0;
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            // With three rows of score 5, countByScore(5) reads 3 from column 0 of the only row.
            return cursor.moveToFirst() ? cursor.getInt(0) : count;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
