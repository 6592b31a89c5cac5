/*
 * Runs a prepared Room query and maps each row's count and status columns into an IntPair,
 * returning the pairs as a list in cursor order. The cursor is closed after each call, and the
 * shared query is released in finalize().
 */
package app.packages.dao;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import app.model.IntPair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class StatusCountQuery implements Callable {
  public final RequestDaoImpl dao;

  public final RoomSQLiteQuery query;

  public StatusCountQuery(RequestDaoImpl dao, RoomSQLiteQuery query) {
    this.dao = dao;
    this.query = query;
  }

  /**
   * Releases the query only when this object is garbage-collected, so repeated call() invocations
   * can reuse it.
   */
  @Override
  public void finalize() {
    this.query.release();
  }

  @Override
  public Object call() {
    Cursor _cursor = DBUtil.query(this.dao.database, this.query, false, null);
    try {
      // Throws if the result lacks either column; the finally block still closes the cursor.
      int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      List<IntPair> _result = new ArrayList(_cursor.getCount());
      while (_cursor.moveToNext()) {
        IntPair _item = new IntPair();
        // count goes to first and status to second, so a row with count 5 and status 2 yields
        // first 5 and second 2.
        _item.first = _cursor.getInt(_cursorIndexOfCount);
        _item.second = _cursor.getInt(_cursorIndexOfStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
