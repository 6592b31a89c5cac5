/*
 * Executes a prepared Room query on the DAO's database and maps each joined request/package row
 * into a RequestBundle, collecting the bundles in cursor order. All twelve column indices are
 * resolved before the rows are read. Each row's request half and package half become null when
 * every one of that half's columns is null; otherwise they are filled field by field. Each call
 * opens and closes its own cursor, and the same query object serves every call.
 */
package app.packages.dao;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.RequestBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class RequestPackageListQuery implements Callable {
  public final RequestDaoImpl dao;

  public final RoomSQLiteQuery query;

  public RequestPackageListQuery(RequestDaoImpl dao, RoomSQLiteQuery query) {
    this.dao = dao;
    this.query = query;
  }

  /**
   * Tied to garbage collection, so query.release() runs once this object is unreachable, not after each
   * call; every call() reuses the same query.
   */
  @Override
  public void finalize() {
    this.query.release();
  }

  @Override
  public Object call() {
    // Assigned in both branches on each pass of the loop, so a value from an earlier row never
    // leaks into a later bundle.
    NetworkRequest _tmpRequest;
    // Blocks the caller until the cursor is returned; no cancellation signal is passed, so the
    // read cannot be cancelled through this call.
    Cursor _cursor = DBUtil.query(this.dao.database, this.query, false, null);
    try {
      // Missing columns make these lookups throw before any row is read. The query must alias
      // request columns as requests_* and leave package columns unprefixed.
      int _cursorIndexOfRequestsRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requests_requestId");
      int _cursorIndexOfRequestsPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "requests_packageId");
      int _cursorIndexOfRequestsEndpoint = CursorUtil.getColumnIndexOrThrow(_cursor, "requests_endpoint");
      int _cursorIndexOfRequestsStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "requests_status");
      int _cursorIndexOfRequestsTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "requests_timestamp");
      int _cursorIndexOfRequestsPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "requests_priority");
      int _cursorIndexOfPackagesId = CursorUtil.getColumnIndexOrThrow(_cursor, "packageId");
      int _cursorIndexOfPackagesLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      int _cursorIndexOfPackagesName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      int _cursorIndexOfPackagesHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      int _cursorIndexOfPackagesVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version_code");
      int _cursorIndexOfPackagesStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // Capacity comes from the row count; an empty result gives an empty list.
      List<RequestBundle> _result = new ArrayList(_cursor.getCount());
      while (_cursor.moveToNext()) {
        AndroidPackage _tmpPackage;
        // A side whose columns are all null is absent from the joined row
        if (_cursor.isNull(_cursorIndexOfRequestsRequestId) && _cursor.isNull(_cursorIndexOfRequestsPackageId) && _cursor.isNull(_cursorIndexOfRequestsEndpoint) && _cursor.isNull(_cursorIndexOfRequestsStatus) && _cursor.isNull(_cursorIndexOfRequestsTimestamp) && _cursor.isNull(_cursorIndexOfRequestsPriority)) {
          _tmpRequest = null;
        } else {
          _tmpRequest = new NetworkRequest();
          // The request fields other than packageId are primitives, so packageId is the only one
          // that can hold null. For example, a row with requests_packageId null and
          // requests_requestId 4 gives packageId null and requestId 4.
          _tmpRequest.requestId = _cursor.getLong(_cursorIndexOfRequestsRequestId);
          _tmpRequest.packageId = _cursor.isNull(_cursorIndexOfRequestsPackageId) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfRequestsPackageId));
          _tmpRequest.endpoint = _cursor.getInt(_cursorIndexOfRequestsEndpoint);
          _tmpRequest.status = _cursor.getInt(_cursorIndexOfRequestsStatus);
          _tmpRequest.timestamp = _cursor.getLong(_cursorIndexOfRequestsTimestamp);
          _tmpRequest.priority = _cursor.getInt(_cursorIndexOfRequestsPriority);
        }
        // For example, a row whose package columns are all null while requests_requestId is 9
        // gives a bundle with request id 9 and pkg null.
        if (_cursor.isNull(_cursorIndexOfPackagesId) && _cursor.isNull(_cursorIndexOfPackagesLabel) && _cursor.isNull(_cursorIndexOfPackagesName) && _cursor.isNull(_cursorIndexOfPackagesHash) && _cursor.isNull(_cursorIndexOfPackagesVersion) && _cursor.isNull(_cursorIndexOfPackagesStatus)) {
          _tmpPackage = null;
        } else {
          _tmpPackage = new AndroidPackage();
          _tmpPackage.id = _cursor.getLong(_cursorIndexOfPackagesId);
          // Strings are taken as returned, so an existing package may still have a null label,
          // name or hash.
          _tmpPackage.label = _cursor.getString(_cursorIndexOfPackagesLabel);
          _tmpPackage.name = _cursor.getString(_cursorIndexOfPackagesName);
          _tmpPackage.hash = _cursor.getString(_cursorIndexOfPackagesHash);
          _tmpPackage.version = _cursor.getLong(_cursorIndexOfPackagesVersion);
          _tmpPackage.status = _cursor.getInt(_cursorIndexOfPackagesStatus);
        }
        // Every row produces one bundle, including a row where both halves are null.
        RequestBundle _item = new RequestBundle();
        _item.request = _tmpRequest;
        _item.pkg = _tmpPackage;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on normal return and on exceptions alike; only the cursor is closed, not the query.
      _cursor.close();
    }
  }
}
