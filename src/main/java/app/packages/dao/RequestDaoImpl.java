/*
 * Implements the requests DAO on a Room database, using Room's adapters and shared statements for
 * writes and hand-written cursor mapping for reads. The constructor builds the insert, update and
 * delete adapters and the three bulk statements once. The write methods run their statement inside
 * a database transaction after asserting that no suspending transaction is active. The two
 * Single-returning reads bind their argument into a pooled RoomSQLiteQuery, defer the query to
 * subscription through RxRoom, and release the query only when the wrapping Callable is finalized.
 * A null packageId is written as NULL and read back as null throughout.
 */
package app.packages.dao;

import android.database.Cursor;

import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.RequestBundle;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RequestDaoImpl implements RequestDao {
    // Every method runs its statements and cursors against this database. The join query classes
    // in this package also read it directly through their dao field.
    public final RoomDatabase database;

    // Writes a whole NetworkRequest with INSERT OR REPLACE. If the insert conflicts with an
    // existing row's unique key, that row is replaced instead of the insert failing.
    public final EntityInsertionAdapter<NetworkRequest> insertAdapter;

    // Deletes by requestId alone and ignores every other field of the passed request.
    public final EntityDeletionOrUpdateAdapter<NetworkRequest> deleteAdapter;

    // Rewrites all six columns of the row matched by the request's current requestId.
    public final EntityDeletionOrUpdateAdapter<NetworkRequest> updateAdapter;

    // Removes every request whose packageId is NULL, which is what both adapters write for a
    // request with a null packageId.
    public final SharedSQLiteStatement deleteOrphanedStatement;

    // Removes all rows of requests with no condition. deleteAll runs it.
    public final SharedSQLiteStatement deleteAllStatement;

    public final SharedSQLiteStatement updateStatusStatement;

    public RequestDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertAdapter = new EntityInsertionAdapter<NetworkRequest>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) writes NULL instead of 0 for requestId, so a request whose
                // requestId is still 0 is stored with a NULL key. Any other value, such as 42, is
                // written as given.
                return "INSERT OR REPLACE INTO `requests` (`requestId`,`packageId`,`endpoint`,`status`," +
                        "`timestamp`,`priority`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NetworkRequest value) {
                // Bind indexes are 1-based and follow the INSERT's column list: requestId,
                // packageId, endpoint, status, timestamp, priority.
                stmt.bindLong(1, value.requestId);
                // bindLong takes only a primitive long, so a null packageId is bound as SQL NULL
                // here.
                if (value.packageId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.packageId);
                }
                stmt.bindLong(3, value.endpoint);
                stmt.bindLong(4, value.status);
                stmt.bindLong(5, value.timestamp);
                stmt.bindLong(6, value.priority);
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<NetworkRequest>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `requests` WHERE `requestId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NetworkRequest value) {
                // Fills the only placeholder, the one in the WHERE clause.
                stmt.bindLong(1, value.requestId);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<NetworkRequest>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation abort this statement rather than replace
                // or skip rows.
                return "UPDATE OR ABORT `requests` SET `requestId` = ?,`packageId` = ?,`endpoint` =" +
                        " ?,`status` = ?,`timestamp` = ?,`priority` = ? WHERE `requestId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NetworkRequest value) {
                // Indexes 1 to 6 fill the SET list in column order.
                stmt.bindLong(1, value.requestId);
                if (value.packageId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.packageId);
                }
                stmt.bindLong(3, value.endpoint);
                stmt.bindLong(4, value.status);
                stmt.bindLong(5, value.timestamp);
                stmt.bindLong(6, value.priority);
                // Index 7 binds requestId again for the WHERE clause. A request with requestId 42
                // runs SET requestId = 42 ... WHERE requestId = 42, so the key is matched, not
                // changed.
                stmt.bindLong(7, value.requestId);
            }
        };
        this.deleteOrphanedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String query = "DELETE FROM requests WHERE packageId is null";
                return query;
            }
        };
        new AtomicBoolean(false);
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String query = "DELETE FROM requests";
                return query;
            }
        };
        this.updateStatusStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String query = "UPDATE requests SET status=3 WHERE " +
                        "endpoint=3 OR endpoint=4 OR endpoint=5";
                return query;
            }
        };
    }

    // Returns the affected-row count Room's adapter reports for the DELETE, which is 0 when no row
    // has the request's requestId.
    public int delete(NetworkRequest request) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // setTransactionSuccessful() is reached only if the adapter call returns normally;
            // endTransaction() runs from finally in every case.
            int result = this.deleteAdapter.handle(request);
            this.database.setTransactionSuccessful();
            return result;
        } finally {
            this.database.endTransaction();
        }
    }

    // Clears the requests table in one transaction and returns nothing. A failure is rethrown
    // after cleanup.
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // stmt is taken before beginTransaction() and released on the throw path as well as after
        // endTransaction() on the success path.
        final SupportSQLiteStatement stmt = deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            // The row count from executeUpdateDelete is dropped here, unlike in deleteOrphaned,
            // which returns it.
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } catch (Throwable e) {
            this.database.endTransaction();
            deleteAllStatement.release(stmt);
            throw e;
        }
        this.database.endTransaction();
        // Mark the shared statement as no longer in use
        deleteAllStatement.release(stmt);
    }

    // Returns the int from stmt.executeUpdateDelete(), taken between the same beginTransaction()
    // and endTransaction() calls as the delete itself.
    public int deleteOrphaned() {
        this.database.assertNotSuspendingTransaction();
        // Acquired before beginTransaction() and released after endTransaction(), in the same
        // order as deleteAll.
        final SupportSQLiteStatement stmt = deleteOrphanedStatement.acquire();
        this.database.beginTransaction();
        final int _result;
        try {
            _result = stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } catch (Throwable e) {
            this.database.endTransaction();
            deleteOrphanedStatement.release(stmt);
            throw e;
        }
        this.database.endTransaction();
        // Mark the shared statement as no longer in use
        deleteOrphanedStatement.release(stmt);
        return _result;
    }

    // Emits at most 10 requests with status 1 for the given endpoint, highest priority first, each
    // paired with its package or with null.
    public Single<List<RequestBundle>> getPendingRequests(int endpoint) {
        // Request columns are renamed with a requests_ prefix because packages.* also supplies
        // packageId and status, and the name lookups below could not otherwise tell
        // requests.status from packages.status. The LEFT JOIN keeps a request whose packageId
        // matches no package, leaving all of its package columns NULL.
        final String _sql = "SELECT requests.requestId AS requests_requestId, requests" +
                ".packageId AS requests_packageId, requests.endpoint AS requests_endpoint," +
                " requests.status AS requests_status, requests.timestamp AS " +
                "requests_timestamp, requests.priority AS requests_priority, packages.* " +
                "FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId " +
                "WHERE requests.status = 1 AND requests.endpoint = ? ORDER BY " +
                "requests_priority DESC LIMIT 10";
        // The 1 reserves one bind argument, which is then filled at index 1 with the endpoint.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, endpoint);
        // RxRoom.createSingle defers the Callable until subscription, so each subscribe reruns the
        // SQL with the same bound endpoint.
        return RxRoom.createSingle(new Callable<List<RequestBundle>>() {
            @Override
            public List<RequestBundle> call() {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfRequestRequestId =
                            CursorUtil.getColumnIndexOrThrow(_cursor, "requests_requestId");
                    final int _cursorIndexOfRequestPackageId =
                            CursorUtil.getColumnIndexOrThrow(_cursor, "requests_packageId");
                    final int _cursorIndexOfRequestEndpoint =
                            CursorUtil.getColumnIndexOrThrow(_cursor, "requests_endpoint");
                    final int _cursorIndexOfRequestStatus =
                            CursorUtil.getColumnIndexOrThrow(_cursor, "requests_status");
                    final int _cursorIndexOfRequestTimestamp =
                            CursorUtil.getColumnIndexOrThrow(_cursor, "requests_timestamp");
                    final int _cursorIndexOfRequestPriority =
                            CursorUtil.getColumnIndexOrThrow(_cursor, "requests_priority");
                    // These unprefixed names resolve to the packages.* columns, since the
                    // request's own columns were renamed.
                    final int _cursorIndexOfId =
                            CursorUtil.getColumnIndexOrThrow(_cursor, "packageId");
                    final int _cursorIndexOfLabel =
                            CursorUtil.getColumnIndexOrThrow(_cursor, "label");
                    final int _cursorIndexOfName =
                            CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfHash =
                            CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
                    final int _cursorIndexOfVersion =
                            CursorUtil.getColumnIndexOrThrow(_cursor, "version_code");
                    final int _cursorIndexOfStatus =
                            CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final ArrayList<RequestBundle> _result =
                            new ArrayList<RequestBundle>(_cursor.getCount());
                    // With 15 matching requests, LIMIT 10 leaves 10 rows, and the list gets 10
                    // bundles.
                    while (_cursor.moveToNext()) {
                        final RequestBundle _entry;
                        final NetworkRequest _tmpRequest;
                        // The WHERE clause requires requests.status = 1, so requests_status is
                        // never NULL here, and this branch always builds a request.
                        if (!(_cursor.isNull(_cursorIndexOfRequestRequestId)
                                && _cursor.isNull(_cursorIndexOfRequestPackageId)
                                && _cursor.isNull(_cursorIndexOfRequestEndpoint)
                                && _cursor.isNull(_cursorIndexOfRequestStatus)
                                && _cursor.isNull(_cursorIndexOfRequestTimestamp)
                                && _cursor.isNull(_cursorIndexOfRequestPriority))) {
                            _tmpRequest = new NetworkRequest();
                            _tmpRequest.requestId = _cursor.getLong(_cursorIndexOfRequestRequestId);
                            _tmpRequest.packageId =
                                    _cursor.isNull(_cursorIndexOfRequestPackageId) ? null :
                                            _cursor.getLong(_cursorIndexOfRequestPackageId);
                            _tmpRequest.endpoint = _cursor.getInt(_cursorIndexOfRequestEndpoint);
                            _tmpRequest.status = _cursor.getInt(_cursorIndexOfRequestStatus);
                            _tmpRequest.timestamp = _cursor.getLong(_cursorIndexOfRequestTimestamp);
                            _tmpRequest.priority = _cursor.getInt(_cursorIndexOfRequestPriority);
                        } else {
                            _tmpRequest = null;
                        }
                        final AndroidPackage _tmpPackage;
                        // All six package columns are NULL when the LEFT JOIN found no package for
                        // the request, and that gives a null pkg.
                        if (!(_cursor.isNull(_cursorIndexOfId)
                                && _cursor.isNull(_cursorIndexOfLabel)
                                && _cursor.isNull(_cursorIndexOfName)
                                && _cursor.isNull(_cursorIndexOfHash)
                                && _cursor.isNull(_cursorIndexOfVersion)
                                && _cursor.isNull(_cursorIndexOfStatus))) {
                            _tmpPackage = new AndroidPackage();
                            _tmpPackage.id = _cursor.getLong(_cursorIndexOfId);
                            _tmpPackage.label = _cursor.getString(_cursorIndexOfLabel);
                            _tmpPackage.name = _cursor.getString(_cursorIndexOfName);
                            _tmpPackage.hash = _cursor.getString(_cursorIndexOfHash);
                            _tmpPackage.version = _cursor.getLong(_cursorIndexOfVersion);
                            _tmpPackage.status = _cursor.getInt(_cursorIndexOfStatus);
                        } else {
                            _tmpPackage = null;
                        }
                        _entry = new RequestBundle();
                        _entry.request = _tmpRequest;
                        _entry.pkg = _tmpPackage;
                        _result.add(_entry);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                // Releases the pooled statement only at finalization, because every subscription
                // reruns call() with it.
                _statement.release();
            }
        });
    }

    // The whole list is updated between one beginTransaction() and endTransaction() pair;
    // setTransactionSuccessful() follows only if no element's update threw.
    public void update(List<NetworkRequest> requests) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // handleMultiple runs the UPDATE once per element in list order, and the total it
            // reports is discarded here.
            this.updateAdapter.handleMultiple(requests);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    // Never emits null: a missing requestId ends in a thrown EmptyResultSetException instead.
    @Override
    public Single<NetworkRequest> getRequestById(long requestId) {
        // The six fields are fetched below by column name, so the column order SELECT * produces
        // does not matter.
        final String _sql =
                "SELECT * FROM requests WHERE requestId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, requestId);
        return RxRoom.createSingle(new Callable<NetworkRequest>() {
            @Override
            public NetworkRequest call() {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor,
                            "requestId");
                    final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor,
                            "packageId");
                    final int _cursorIndexOfEndpoint = CursorUtil.getColumnIndexOrThrow(_cursor,
                            "endpoint");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor,
                            "status");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor,
                            "timestamp");
                    final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor,
                            "priority");
                    final NetworkRequest _result;
                    // Only the first row is mapped, and any further matching rows are ignored.
                    if (_cursor.moveToFirst()) {
                        _result = new NetworkRequest();
                        _result.requestId = _cursor.getLong(_cursorIndexOfRequestId);
                        // A NULL packageId is kept as a null Long.
                        _result.packageId = _cursor.isNull(_cursorIndexOfPackageId) ? null :
                                _cursor.getLong(_cursorIndexOfPackageId);
                        _result.endpoint = _cursor.getInt(_cursorIndexOfEndpoint);
                        _result.status = _cursor.getInt(_cursorIndexOfStatus);
                        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        _result.priority = _cursor.getInt(_cursorIndexOfPriority);
                    } else {
                        _result = null;
                    }
                    // An empty result becomes an exception whose message includes the query's SQL,
                    // not a null value.
                    if (_result == null) {
                        throw new EmptyResultSetException(
                                "Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    // Updates the row whose requestId equals request.requestId, with the same transaction calls
    // as delete.
    public int update(NetworkRequest request) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns Room's count of updated rows, which is 0 when no row has this requestId. The
            // count is taken inside the transaction and returned after endTransaction() runs.
            int result = this.updateAdapter.handle(request);
            this.database.setTransactionSuccessful();
            return result;
        } finally {
            this.database.endTransaction();
        }
    }
}
