/*
 * Runs a caller-supplied Room query against the request DAO's database and maps every row into a
 * RequestBundle of a NetworkRequest and an AndroidPackage, each possibly null. Each call() opens
 * its own cursor, finds the twelve columns by name, builds one bundle per row and closes the
 * cursor in a finally block. The query is held for the life of the instance and released at
 * finalization. The SQL has to return the requests_ prefixed aliases together with unprefixed
 * package columns.
 */
package app.packages.dao;

import android.database.Cursor;

import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.RequestBundle;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Class for querying the result of a join of
 * our request and package databases
 */
public class RequestPackageJoinQuery implements Callable<List<RequestBundle>> {
    /**
     * Reused on every call(); only finalize passes it to release().
     */
    public final RoomSQLiteQuery query;
    /**
     * Read only for its database field, the database each call() queries.
     */
    public final RequestDaoImpl dao;

    public RequestPackageJoinQuery(RequestDaoImpl dao, RoomSQLiteQuery query) {
        this.query = query;
        this.dao = dao;
    }

    /**
     * Finalization is the only path that releases the query, and call() never does, so repeated
     * calls reuse it.
     */
    @Override
    public void finalize() {
        query.release();
    }

    @Override
    public List<RequestBundle> call() {
        // false leaves the cursor uncopied, and null passes no cancellation signal.
        final Cursor dbCursor = DBUtil.query(dao.database, query, false, null);
        try {
            // All twelve lookups happen before the first row, so a query missing any alias throws
            // without building a bundle.
            final int requestId = CursorUtil.getColumnIndexOrThrow(dbCursor, "requests_requestId");
            final int requestPkgId = CursorUtil.getColumnIndexOrThrow(dbCursor, "requests_packageId");
            final int requestEndpoint = CursorUtil.getColumnIndexOrThrow(dbCursor, "requests_endpoint");
            final int requestStatus = CursorUtil.getColumnIndexOrThrow(dbCursor, "requests_status");
            final int requestTimestamp = CursorUtil.getColumnIndexOrThrow(dbCursor, "requests_timestamp");
            final int requestPriority = CursorUtil.getColumnIndexOrThrow(dbCursor, "requests_priority");
            final int pkgId = CursorUtil.getColumnIndexOrThrow(dbCursor, "packageId");
            final int pkgLabel = CursorUtil.getColumnIndexOrThrow(dbCursor, "label");
            final int pkgName = CursorUtil.getColumnIndexOrThrow(dbCursor, "name");
            final int pkgHash = CursorUtil.getColumnIndexOrThrow(dbCursor, "hash");
            final int pkgVersion = CursorUtil.getColumnIndexOrThrow(dbCursor, "version_code");
            final int pkgStatus = CursorUtil.getColumnIndexOrThrow(dbCursor, "status");
            // Sized to the row count, and one bundle is added per row, including rows whose bundle
            // holds only nulls.
            final ArrayList<RequestBundle> resultList =
                    new ArrayList<>(dbCursor.getCount());
            while (dbCursor.moveToNext()) {
                final RequestBundle entry;
                final NetworkRequest tmpRequest;
                // A request is built whenever at least one of its six prefixed columns is
                // non-null, and it stays null only when all six are null.
                if (dbCursor.isNull(requestId) && dbCursor.isNull(requestPkgId)
                        && dbCursor.isNull(requestEndpoint) && dbCursor.isNull(requestStatus)
                        && dbCursor.isNull(requestTimestamp)
                        && dbCursor.isNull(requestPriority)) {
                    tmpRequest = null;
                } else {
                    tmpRequest = new NetworkRequest();
                    tmpRequest.requestId = dbCursor.getLong(requestId);
                    // packageId alone is read as a nullable Long, and the rest use primitive
                    // getters.
                    tmpRequest.packageId =
                            dbCursor.isNull(requestPkgId) ? null : dbCursor.getLong(requestPkgId);
                    tmpRequest.endpoint = dbCursor.getInt(requestEndpoint);
                    tmpRequest.status = dbCursor.getInt(requestStatus);
                    tmpRequest.timestamp = dbCursor.getLong(requestTimestamp);
                    tmpRequest.priority = dbCursor.getInt(requestPriority);
                }
                final AndroidPackage tmpPackage;
                // The package check is independent of the request check, so either side of a
                // bundle can be null on its own.
                if (dbCursor.isNull(pkgId) && dbCursor.isNull(pkgLabel) && dbCursor.isNull(pkgName)
                        && dbCursor.isNull(pkgHash) && dbCursor.isNull(pkgVersion) &&
                        dbCursor.isNull(pkgStatus)) {
                    tmpPackage = null;
                } else {
                    tmpPackage = new AndroidPackage();
                    tmpPackage.id = dbCursor.getLong(pkgId);
                    tmpPackage.label = dbCursor.getString(pkgLabel);
                    tmpPackage.name = dbCursor.getString(pkgName);
                    tmpPackage.hash = dbCursor.getString(pkgHash);
                    tmpPackage.version = dbCursor.getLong(pkgVersion);
                    tmpPackage.status = dbCursor.getInt(pkgStatus);
                }
                entry = new RequestBundle();
                entry.request = tmpRequest;
                entry.pkg = tmpPackage;
                resultList.add(entry);
            }
            return resultList;
        } finally {
            // Closes the cursor on the return path and when any lookup or read throws.
            dbCursor.close();
        }
    }
}
