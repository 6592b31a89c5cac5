/*
 * Runs a Room query on the ResultDao's database and returns the first column of the first row as
 * an Integer. It returns null when there is no row or that value is SQL NULL, and the statement is
 * released only when this object is finalized.
 */
package app.packages.dao;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import java.util.concurrent.Callable;

public class NullableIntQuery implements Callable {
    public final RoomSQLiteQuery statement;

    public final ResultDao dao;

    @Override
    public void finalize() {
        this.statement.release();
    }

    public NullableIntQuery(ResultDao dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public Object call() {
        Cursor cursor = DBUtil.query(this.dao.db, this.statement, false, null);
        try {
            Object result = null;
            if (cursor.moveToFirst()) {
                if (cursor.isNull(0)) return result;
                return cursor.getInt(0);
            }
            return result;
        }
        finally {
            cursor.close();
        }
    }
}
