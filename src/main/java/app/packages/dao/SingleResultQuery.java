/*
 * Runs a query on ResultDao's database and maps its first row to a ScanRecord by column name,
 * throwing when no row comes back. The statement belongs to this object and is released only when
 * it is finalized, so call() can be repeated.
 */
package app.packages.dao;

import androidx.room.EmptyResultSetException;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import app.model.ScanRecord;

import java.util.concurrent.Callable;

public class SingleResultQuery implements Callable {
    public final RoomSQLiteQuery statement;

    public final ResultDao dao;

    @Override
    public void finalize() {
        this.statement.release();
    }

    public SingleResultQuery(ResultDao dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    /**
     * Reads the first row only and ignores the rest. An empty result throws
     * EmptyResultSetException with the query's SQL appended to the message instead of returning null.
     */
    @Override
    public Object call() {
        Cursor cursor = DBUtil.query(this.dao.db, this.statement, false, null);
        try {
            // These lookups use the bare results column names, so the SQL must return them
            // unaliased, unlike the prefixed names in the dashboard queries; a missing column
            // throws before the row is read.
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "resultId");
            int packageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "packageId");
            int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            int scoreIndex = CursorUtil.getColumnIndexOrThrow(cursor, "score");
            int ratingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "rating");
            int vtreportIndex = CursorUtil.getColumnIndexOrThrow(cursor, "vtreport");
            ScanRecord scanRecord = null;
            if (cursor.moveToFirst()) {
                scanRecord = new ScanRecord();
                scanRecord.id = cursor.getLong(idIndex);
                // packageId alone is checked for NULL so it can stay a null Long; the other fields
                // are read directly.
                scanRecord.packageId = cursor.isNull(packageIdIndex) ? null : Long.valueOf(cursor.getLong(packageIdIndex));
                scanRecord.timestamp = cursor.getLong(timestampIndex);
                scanRecord.score = cursor.getInt(scoreIndex);
                scanRecord.rating = cursor.getInt(ratingIndex);
                scanRecord.vtreport = cursor.getString(vtreportIndex);
            }
            if (scanRecord == null) throw new EmptyResultSetException("Query returned empty result set: " + this.statement.getSql());
            return scanRecord;
        }
        finally {
            // The cursor is closed here as well when the empty-result exception is thrown.
            cursor.close();
        }
    }
}
