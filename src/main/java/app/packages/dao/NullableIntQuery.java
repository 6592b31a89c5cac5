package app.packages.dao;

import android.database.Cursor;

import java.util.concurrent.Callable;

public class NullableIntQuery implements Callable {
    public final b.u.j statement;

    public final ResultDao dao;

    @Override
    public void finalize() {
        this.statement.i();
    }

    public NullableIntQuery(ResultDao dao, b.u.j statement) {
        this.dao = dao;
        this.statement = statement;
    }

    /**
     * Returns null both when the query yields no row and when the first column of the first row is
     * SQL NULL; otherwise it returns the boxed int.
     */
    @Override
    public Object call() {
        Cursor cursor = b.u.q.b_2.b(this.dao.db, this.statement, false, null);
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
