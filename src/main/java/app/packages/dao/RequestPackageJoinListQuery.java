package app.packages.dao;

import android.database.Cursor;

import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.RequestBundle;

import b.s.m;
import b.u.j;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Class for querying a list of entries from the result of a join of
 * our request and package databases
 */
public class RequestPackageJoinListQuery implements Callable<List<RequestBundle>> {
    /**
     * Held for repeated call() invocations and passed to i() only from finalize.
     */
    public final j query;
    public final RequestDaoImpl dao;

    public RequestPackageJoinListQuery(RequestDaoImpl databaseInstance, j query) {
        this.query = query;
        this.dao = databaseInstance;
    }

    /**
     * Tied to finalization, not to call(), so the query is not handed to i() between calls.
     */
    @Override
    public void finalize() {
        query.i();
    }

    /**
     * Returns one RequestBundle per row, in cursor order. An empty cursor gives an empty list, not
     * null.
     */
    @Override
    public List<RequestBundle> call() {
        // The finally below closes this cursor even if mapping a row throws.
        final Cursor dbCursor = b.u.q.b_2.b(dao.database, query, false, null);
        try {
            final int requestId = m.h(dbCursor, "requests_requestId");
            final int requestPkgId = m.h(dbCursor, "requests_packageId");
            final int requestEndpoint = m.h(dbCursor, "requests_endpoint");
            final int requestStatus = m.h(dbCursor, "requests_status");
            final int requestTimestamp = m.h(dbCursor, "requests_timestamp");
            final int requestPriority = m.h(dbCursor, "requests_priority");
            // Unprefixed lookups expect the package's columns. The request's packageId and status
            // must come aliased as requests_ or the two sets collide.
            final int pkgId = m.h(dbCursor, "packageId");
            final int pkgLabel = m.h(dbCursor, "label");
            final int pkgName = m.h(dbCursor, "name");
            final int pkgHash = m.h(dbCursor, "hash");
            final int pkgVersion = m.h(dbCursor, "version_code");
            final int pkgStatus = m.h(dbCursor, "status");
            final ArrayList<RequestBundle> resultList =
                    new ArrayList<>(dbCursor.getCount());
            while (dbCursor.moveToNext()) {
                final RequestBundle entry;
                final NetworkRequest tmpRequest;
                if (dbCursor.isNull(requestId) && dbCursor.isNull(requestPkgId)
                        && dbCursor.isNull(requestEndpoint) && dbCursor.isNull(requestStatus)
                        && dbCursor.isNull(requestTimestamp)
                        && dbCursor.isNull(requestPriority)) {
                    // Built as soon as any request column is non-null; null only when all six are
                    // null.
                    tmpRequest = null;
                } else {
                    tmpRequest = new NetworkRequest();
                    tmpRequest.requestId = dbCursor.getLong(requestId);
                    // packageId is the only request field that keeps a database NULL as Java null.
                    tmpRequest.packageId =
                            dbCursor.isNull(requestPkgId) ? null : dbCursor.getLong(requestPkgId);
                    tmpRequest.endpoint = dbCursor.getInt(requestEndpoint);
                    tmpRequest.status = dbCursor.getInt(requestStatus);
                    tmpRequest.timestamp = dbCursor.getLong(requestTimestamp);
                    tmpRequest.priority = dbCursor.getInt(requestPriority);
                }
                final AndroidPackage tmpPackage;
                if (dbCursor.isNull(pkgId) && dbCursor.isNull(pkgLabel) && dbCursor.isNull(pkgName)
                        && dbCursor.isNull(pkgHash) && dbCursor.isNull(pkgVersion) &&
                        dbCursor.isNull(pkgStatus)) {
                    // A row with every package column null, such as an unmatched join, carries a
                    // null pkg.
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
            dbCursor.close();
        }
    }
}
