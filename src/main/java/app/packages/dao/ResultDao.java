package app.packages.dao;

import android.database.Cursor;

import app.model.ScanRecord;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Data access for the results table. Both adapters bind the same six values in the same order;
 * only the conflict clause of their SQL differs.
 */
public final class ResultDao implements ResultQueries {
    public final b.u.h_2 db;
    public final b.u.d_2<ScanRecord> insertAdapter;
    public final b.u.d_2<ScanRecord> replaceAdapter;
    public final b.u.n deleteOrphanedStatement;
    public final b.u.n deleteAllStatement;

    public ResultDao(b.u.h_2 database) {
        db = database;
        insertAdapter = new b.u.d_2(database) {
            @Override
            public void d(b.x.a.f.f_2 statement, Object o) {
                ScanRecord record = (ScanRecord) o;
                long id = record.id;
                // Bind indexes 1 to 6 follow the column list in the SQL from b(). Reordering
                // either side shifts values into the wrong columns.
                statement.b.bindLong(1, id);
                Long packageId = record.packageId;
                // A null packageId is stored as SQL NULL. Such rows are the ones deleteOrphaned
                // removes.
                if (packageId == null) {
                    statement.b.bindNull(2);
                } else {
                    long longValue = packageId;
                    statement.b.bindLong(2, longValue);
                }
                long timestamp = record.timestamp;
                statement.b.bindLong(3, timestamp);
                long score = record.score;
                statement.b.bindLong(4, score);
                long rating = record.rating;
                statement.b.bindLong(5, rating);
                String vtreport = record.vtreport;
                if (vtreport == null) {
                    statement.b.bindNull(6);
                } else {
                    statement.b.bindString(6, vtreport);
                }
            }

            @Override
            public String b() {
                // nullif(?, 0) writes NULL for resultId when record.id is 0; any other id is
                // written as given.
                return "INSERT OR ABORT INTO `results` (`resultId`,`packageId`,`timestamp`,`score`,`rating`,`vtreport`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }
        };
        replaceAdapter = new b.u.d_2(database) {
            @Override
            public void d(b.x.a.f.f_2 statement, Object o) {
                ScanRecord record = (ScanRecord) o;
                long id = record.id;
                statement.b.bindLong(1, id);
                Long packageId = record.packageId;
                if (packageId == null) {
                    statement.b.bindNull(2);
                } else {
                    long longValue = packageId;
                    statement.b.bindLong(2, longValue);
                }
                long timestamp = record.timestamp;
                statement.b.bindLong(3, timestamp);
                long score = record.score;
                statement.b.bindLong(4, score);
                long rating = record.rating;
                statement.b.bindLong(5, rating);
                String vtreport = record.vtreport;
                if (vtreport == null) {
                    statement.b.bindNull(6);
                } else {
                    statement.b.bindString(6, vtreport);
                }
            }

            @Override
            public String b() {
                // OR REPLACE overwrites a conflicting row, while the ABORT variant above fails the
                // statement instead.
                return "INSERT OR REPLACE INTO `results` (`resultId`,`packageId`,`timestamp`,`score`,`rating`,`vtreport`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }
        };
        // unused lock flags
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        deleteOrphanedStatement = new b.u.n(database) {
            @Override
            public String b() {
                return "DELETE FROM results WHERE packageId is null";
            }
        };
        new AtomicBoolean(false);
        deleteAllStatement = new b.u.n(database) {
            @Override
            public String b() {
                return "DELETE FROM results";
            }
        };
    }

    /**
     * Runs the DELETE of results whose packageId is NULL and returns the int the statement call
     * yields.
     */
    public int deleteOrphaned() {
        db.f();
        b.x.a.f.f_2 statement = deleteOrphanedStatement.a();
        db.g();
        int deleted;
        try {
            deleted = statement.b();
            db.p();
        } catch (Throwable e) {
            db.k();
            deleteOrphanedStatement.c(statement);
            throw e;
        }
        db.k();
        // release the shared statement
        b.u.n shared = deleteOrphanedStatement;
        // Only the instance held in shared.c clears the flag; any other instance leaves it as it
        // is.
        if (statement == shared.c) {
            shared.a.set(false);
        }
        return deleted;
    }

    /**
     * Returns 0 when the cursor has no row. The query's i() call sits in the finally block after
     * close, so it also runs if reading throws.
     */
    public int countByScore(int score) {
        b.u.j query = b.u.j.c("SELECT COUNT(*) FROM results WHERE score = ?", 1);
        query.d(1, score);
        db.f();
        b.u.h_2 database = db;
        int count = 0;
        Cursor cursor = b.u.q.b_2.b(database, query, false, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : count;
        } finally {
            cursor.close();
            query.i();
        }
    }
}
