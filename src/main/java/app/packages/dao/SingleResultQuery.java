package app.packages.dao;

import android.database.Cursor;

import app.model.ScanRecord;

import java.util.concurrent.Callable;

public class SingleResultQuery implements Callable {
    public final b.u.j statement;

    public final ResultDao dao;

    @Override
    public void finalize() {
        this.statement.i();
    }

    public SingleResultQuery(ResultDao dao, b.u.j statement) {
        this.dao = dao;
        this.statement = statement;
    }

    /**
     * Reads the first row only and ignores the rest. An empty result throws b.u.b_2 with
     * statement.b appended to the message instead of returning null.
     */
    @Override
    public Object call() {
        Cursor cursor = b.u.q.b_2.b(this.dao.db, this.statement, false, null);
        try {
            int idIndex = b.s.m.h(cursor, "resultId");
            int packageIdIndex = b.s.m.h(cursor, "packageId");
            int timestampIndex = b.s.m.h(cursor, "timestamp");
            int scoreIndex = b.s.m.h(cursor, "score");
            int ratingIndex = b.s.m.h(cursor, "rating");
            int vtreportIndex = b.s.m.h(cursor, "vtreport");
            ScanRecord scanRecord = null;
            if (cursor.moveToFirst()) {
                scanRecord = new ScanRecord();
                scanRecord.id = cursor.getLong(idIndex);
                // A NULL packageId becomes a null Long, not 0.
                scanRecord.packageId = cursor.isNull(packageIdIndex) ? null : Long.valueOf(cursor.getLong(packageIdIndex));
                scanRecord.timestamp = cursor.getLong(timestampIndex);
                scanRecord.score = cursor.getInt(scoreIndex);
                scanRecord.rating = cursor.getInt(ratingIndex);
                scanRecord.vtreport = cursor.getString(vtreportIndex);
            }
            if (scanRecord == null) throw new b.u.b_2("Query returned empty result set: " + this.statement.b);
            return scanRecord;
        }
        finally {
            cursor.close();
        }
    }
}
