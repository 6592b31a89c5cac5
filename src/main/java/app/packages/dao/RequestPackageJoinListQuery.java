/*
 * Runs a caller-built Room query against the request DAO's database and maps each row of a request
 * and package result into a RequestBundle, whose request and package may each be null. call()
 * resolves twelve column indexes by name, walks the cursor once building one bundle per row, and
 * closes the cursor in a finally block. The query is kept across calls so the same instance can
 * run again. The SQL must produce the six requests_ aliases alongside unprefixed package columns.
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
 * Class for querying a list of entries from the result of a join of
 * our request and package databases
 */
public class RequestPackageJoinListQuery implements Callable<List<RequestBundle>> {
    /**
     * Held for repeated call() invocations and passed to release() only from finalize.
     */
    public final RoomSQLiteQuery query;
    /**
     * Only its public database field is used, as the database every call() queries.
     */
    public final RequestDaoImpl dao;

    public RequestPackageJoinListQuery(RequestDaoImpl dao, RoomSQLiteQuery query) {
        this.query = query;
        this.dao = dao;
    }

    /**
     * Tied to finalization, not to call(), so the query is not handed to release() between calls.
     */
    @Override
    public void finalize() {
        query.release();
    }

    @Override
    public List<RequestBundle> call() {
        // false keeps Room from copying the cursor, and null gives no cancellation signal.
        final Cursor dbCursor = DBUtil.query(dao.database, query, false, null);
        try {
            // A missing alias makes getColumnIndexOrThrow throw before any row is read, and the
            // finally block still closes the cursor.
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
            // One bundle is added per row, so the list length equals the row count, and it is zero
            // for an empty result.
            final ArrayList<RequestBundle> resultList =
                    new ArrayList<>(dbCursor.getCount());
            while (dbCursor.moveToNext()) {
                final RequestBundle entry;
                final NetworkRequest tmpRequest;
                // The request stays null only when all six prefixed request columns are null. One
                // non-null value, such as requests_priority, is enough to build it.
                if (dbCursor.isNull(requestId) && dbCursor.isNull(requestPkgId)
                        && dbCursor.isNull(requestEndpoint) && dbCursor.isNull(requestStatus)
                        && dbCursor.isNull(requestTimestamp)
                        && dbCursor.isNull(requestPriority)) {
                    tmpRequest = null;
                } else {
                    tmpRequest = new NetworkRequest();
                    tmpRequest.requestId = dbCursor.getLong(requestId);
                    // A NULL requests_packageId becomes a null Long rather than a number.
                    tmpRequest.packageId =
                            dbCursor.isNull(requestPkgId) ? null : dbCursor.getLong(requestPkgId);
                    tmpRequest.endpoint = dbCursor.getInt(requestEndpoint);
                    tmpRequest.status = dbCursor.getInt(requestStatus);
                    tmpRequest.timestamp = dbCursor.getLong(requestTimestamp);
                    tmpRequest.priority = dbCursor.getInt(requestPriority);
                }
                final AndroidPackage tmpPackage;
                // Checked apart from the request, so a bundle may hold a request with no package
                // when all six package columns on that row are NULL.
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
                // Both objects are stored as they are, so a row with every column NULL yields a
                // bundle with two nulls.
                entry = new RequestBundle();
                entry.request = tmpRequest;
                entry.pkg = tmpPackage;
                resultList.add(entry);
            }
            return resultList;
        } finally {
            // Closes the cursor on both the return path and any throw from a lookup or read.
            dbCursor.close();
        }
    }
}
