package app.packages.dao;

import android.database.Cursor;

import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.RequestBundle;

import b.s.m;
import b.u.b_2;
import b.u.c_2;
import b.u.d_2;
import b.u.h_2;
import b.u.j;
import b.u.l;
import b.u.n;
import b.x.a.f.f_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RequestDaoImpl implements RequestDao {
    public final h_2 database;

    public final d_2<NetworkRequest> insertAdapter;

    public final c_2<NetworkRequest> deleteAdapter;

    public final c_2<NetworkRequest> updateAdapter;

    public final n deleteOrphanedStatement;

    public final n deleteAllStatement;

    public final n updateStatusStatement;

    // Every adapter and statement below is built once here and holds the same __db.
    public RequestDaoImpl(h_2 __db) {
        this.database = __db;
        this.insertAdapter = new d_2<NetworkRequest>(__db) {
            @Override
            public String b() {
                // nullif turns a requestId of 0 into NULL, so a request with id 0 is inserted
                // without an explicit key. A row that conflicts on a unique key is replaced rather
                // than rejected.
                return "INSERT OR REPLACE INTO `requests` (`requestId`,`packageId`,`endpoint`,`status`," +
                        "`timestamp`,`priority`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void d(f_2 stmt, NetworkRequest value) {
                // Bind positions follow the column list above. Position 1 feeds nullif, so binding
                // 0 here leaves the key to the database.
                stmt.b.bindLong(1, value.requestId);
                // A null packageId is bound as SQL NULL; deleteOrphaned removes exactly such rows.
                if (value.packageId == null) {
                    stmt.b.bindNull(2);
                } else {
                    stmt.b.bindLong(2, value.packageId);
                }
                stmt.b.bindLong(3, value.endpoint);
                stmt.b.bindLong(4, value.status);
                stmt.b.bindLong(5, value.timestamp);
                stmt.b.bindLong(6, value.priority);
            }
        };
        this.deleteAdapter = new c_2<NetworkRequest>(__db) {
            @Override
            public String b() {
                return "DELETE FROM `requests` WHERE `requestId` = ?";
            }

            @Override
            public void d(f_2 stmt, NetworkRequest value) {
                stmt.b.bindLong(1, value.requestId);
            }
        };
        this.updateAdapter = new c_2<NetworkRequest>(__db) {
            @Override
            public String b() {
                // OR ABORT makes a constraint violation fail this statement instead of replacing
                // or skipping rows.
                return "UPDATE OR ABORT `requests` SET `requestId` = ?,`packageId` = ?,`endpoint` =" +
                        " ?,`status` = ?,`timestamp` = ?,`priority` = ? WHERE `requestId` = ?";
            }

            @Override
            public void d(f_2 stmt, NetworkRequest value) {
                stmt.b.bindLong(1, value.requestId);
                if (value.packageId == null) {
                    stmt.b.bindNull(2);
                } else {
                    stmt.b.bindLong(2, value.packageId);
                }
                stmt.b.bindLong(3, value.endpoint);
                stmt.b.bindLong(4, value.status);
                stmt.b.bindLong(5, value.timestamp);
                stmt.b.bindLong(6, value.priority);
                // requestId is bound twice, as the new value and in WHERE, so the row is matched
                // by its id and keeps it.
                stmt.b.bindLong(7, value.requestId);
            }
        };
        this.deleteOrphanedStatement = new n(__db) {
            @Override
            public String b() {
                // Removes every request whose package link is NULL, whatever its status or
                // endpoint.
                final String query = "DELETE FROM requests WHERE packageId is null";
                return query;
            }
        };
        new AtomicBoolean(false);
        this.deleteAllStatement = new n(__db) {
            @Override
            public String b() {
                final String query = "DELETE FROM requests";
                return query;
            }
        };
        this.updateStatusStatement = new n(__db) {
            @Override
            public String b() {
                // Sets status 3 on every row with endpoint 3, 4 or 5, whatever status the row had
                // before.
                final String query = "UPDATE requests SET status=3 WHERE " +
                        "endpoint=3 OR endpoint=4 OR endpoint=5";
                return query;
            }
        };
    }

    // Only request.requestId is bound, so the other fields of the argument do not affect which row
    // is deleted.
    public int delete(NetworkRequest request) {
        this.database.f();
        this.database.g();
        try {
            // p() is reached only if the adapter call returns normally; k() runs from finally in
            // every case.
            int result = this.deleteAdapter.e(request);
            this.database.p();
            return result;
        } finally {
            this.database.k();
        }
    }

    public void deleteAll() {
        this.database.f();
        // stmt is taken before g(). It goes back through c(stmt) only on the throw path; the
        // success path instead clears the a flag when stmt is the shared c instance.
        final f_2 stmt = deleteAllStatement.a();
        this.database.g();
        try {
            stmt.b();
            this.database.p();
        } catch (Throwable e) {
            this.database.k();
            deleteAllStatement.c(stmt);
            throw e;
        }
        this.database.k();
        // Mark the shared statement as no longer in use
        if (stmt == deleteAllStatement.c) {
            deleteAllStatement.a.set(false);
        }
    }

    // Returns the int from stmt.b(), taken between the same g() and k() calls as the delete
    // itself.
    public int deleteOrphaned() {
        this.database.f();
        final f_2 stmt = deleteOrphanedStatement.a();
        this.database.g();
        final int _result;
        try {
            _result = stmt.b();
            this.database.p();
        } catch (Throwable e) {
            this.database.k();
            deleteOrphanedStatement.c(stmt);
            throw e;
        }
        this.database.k();
        // Mark the shared statement as no longer in use
        if (stmt == deleteOrphanedStatement.c) {
            deleteOrphanedStatement.a.set(false);
        }
        return _result;
    }

    // Gives at most ten requests with status 1 for the given endpoint, highest priority first. A
    // request with no matching package comes back with a null pkg.
    public d.b.s<List<RequestBundle>> getPendingRequests(int endpoint) {
        final String _sql = "SELECT requests.requestId AS requests_requestId, requests" +
                ".packageId AS requests_packageId, requests.endpoint AS requests_endpoint," +
                " requests.status AS requests_status, requests.timestamp AS " +
                "requests_timestamp, requests.priority AS requests_priority, packages.* " +
                "FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId " +
                "WHERE requests.status = 1 AND requests.endpoint = ? ORDER BY " +
                "requests_priority DESC LIMIT 10";
        // One bound argument: the endpoint, at index 1.
        final j _statement = j.c(_sql, 1);
        int _argIndex = 1;
        _statement.d(_argIndex, endpoint);
        return l.b(new Callable<List<RequestBundle>>() {
            @Override
            public List<RequestBundle> call() {
                final Cursor _cursor = b.u.q.b_2.b(database, _statement, false, null);
                try {
                    final int _cursorIndexOfRequestRequestId =
                            m.h(_cursor, "requests_requestId");
                    final int _cursorIndexOfRequestPackageId =
                            m.h(_cursor, "requests_packageId");
                    final int _cursorIndexOfRequestEndpoint =
                            m.h(_cursor, "requests_endpoint");
                    final int _cursorIndexOfRequestStatus =
                            m.h(_cursor, "requests_status");
                    final int _cursorIndexOfRequestTimestamp =
                            m.h(_cursor, "requests_timestamp");
                    final int _cursorIndexOfRequestPriority =
                            m.h(_cursor, "requests_priority");
                    // Bare names refer to packages.* columns. The request's own status and
                    // packageId are aliased with requests_, so these lookups never pick them up.
                    final int _cursorIndexOfId =
                            m.h(_cursor, "packageId");
                    final int _cursorIndexOfLabel =
                            m.h(_cursor, "label");
                    final int _cursorIndexOfName =
                            m.h(_cursor, "name");
                    final int _cursorIndexOfHash =
                            m.h(_cursor, "hash");
                    final int _cursorIndexOfVersion =
                            m.h(_cursor, "version_code");
                    final int _cursorIndexOfStatus =
                            m.h(_cursor, "status");
                    final ArrayList<RequestBundle> _result =
                            new ArrayList<RequestBundle>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final RequestBundle _entry;
                        final NetworkRequest _tmpRequest;
                        // The request is null only if all six request columns are null; any single
                        // value builds it.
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
                        // With the LEFT JOIN, a request without a matching package has every
                        // packages.* column null, which yields a null pkg.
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

            // The bound statement lives until this callable is collected, not just until call()
            // ends.
            @Override
            public void finalize() {
                _statement.i();
            }
        });
    }

    // The whole list is updated between one g() and k() pair; p() follows only if no element's
    // update threw.
    public void update(List<NetworkRequest> requests) {
        this.database.f();
        this.database.g();
        try {
            this.updateAdapter.f(requests);
            this.database.p();
        } finally {
            this.database.k();
        }
    }

    // Never emits null: a missing requestId ends in a thrown b_2 instead.
    public d.b.s<NetworkRequest> getRequestById(long requestId) {
        final String _sql =
                "SELECT * FROM requests WHERE requestId = ?";
        final j _statement = j.c(_sql, 1);
        int _argIndex = 1;
        _statement.d(_argIndex, requestId);
        return l.b(new Callable<NetworkRequest>() {
            @Override
            public NetworkRequest call() {
                final Cursor _cursor = b.u.q.b_2.b(database, _statement, false, null);
                try {
                    final int _cursorIndexOfRequestId = m.h(_cursor,
                            "requestId");
                    final int _cursorIndexOfPackageId = m.h(_cursor,
                            "packageId");
                    final int _cursorIndexOfEndpoint = m.h(_cursor,
                            "endpoint");
                    final int _cursorIndexOfStatus = m.h(_cursor,
                            "status");
                    final int _cursorIndexOfTimestamp = m.h(_cursor,
                            "timestamp");
                    final int _cursorIndexOfPriority = m.h(_cursor,
                            "priority");
                    final NetworkRequest _result;
                    // Only the first row is read; any further rows are ignored.
                    if (_cursor.moveToFirst()) {
                        _result = new NetworkRequest();
                        _result.requestId = _cursor.getLong(_cursorIndexOfRequestId);
                        _result.packageId = _cursor.isNull(_cursorIndexOfPackageId) ? null :
                                _cursor.getLong(_cursorIndexOfPackageId);
                        _result.endpoint = _cursor.getInt(_cursorIndexOfEndpoint);
                        _result.status = _cursor.getInt(_cursorIndexOfStatus);
                        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        _result.priority = _cursor.getInt(_cursorIndexOfPriority);
                    } else {
                        _result = null;
                    }
                    // An empty result becomes an exception whose message includes _statement.b,
                    // not a null value.
                    if (_result == null) {
                        throw new b_2(
                                "Query returned empty result set: " + _statement.b);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.i();
            }
        });
    }

    // Updates the row whose requestId equals request.requestId, with the same p() and k() order as
    // delete.
    public int update(NetworkRequest request) {
        this.database.f();
        this.database.g();
        try {
            int result = this.updateAdapter.e(request);
            this.database.p();
            return result;
        } finally {
            this.database.k();
        }
    }
}
