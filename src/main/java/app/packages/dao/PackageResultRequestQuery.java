/*
 * Runs a caller-supplied Room query against the package DAO's database and turns each result row
 * into a DashboardEntry that holds an AndroidPackage, a ScanRecord and a NetworkRequest, any of
 * which may be null. The instance is a Callable, so call() can run more than once. Each run opens
 * its own cursor, looks up columns by name and closes the cursor before returning. The query
 * object is shared across runs and goes to release() only when the instance is finalized. The
 * query's SQL must produce every column named in call(), including the results_ and requests_
 * prefixed aliases.
 */
package app.packages.dao;

import android.database.Cursor;

import app.dashboard.DashboardEntry;
import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.ScanRecord;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Class for querying our package table
 * and collating its relevant scan results and network requests
 */
public class PackageResultRequestQuery implements Callable<List<DashboardEntry>> {
    /**
     * The caller supplies this query; every call() reuses it, and only finalize passes it to release().
     */
    public final RoomSQLiteQuery query;
    /**
     * Only its database field is read, as the database that every run queries.
     */
    public final PackageDao dao;

    public PackageResultRequestQuery(PackageDao dao, RoomSQLiteQuery query) {
        this.query = query;
        this.dao = dao;
    }

    @Override
    public void finalize() {
        query.release();
    }

    @Override
    public List<DashboardEntry> call() {
        // false asks Room for the cursor as returned rather than a copied one, and null passes no
        // cancellation signal.
        Cursor dbCursor = DBUtil.query(this.dao.database, this.query, false, null);
        try {
            // All eighteen indexes are looked up by name before the first row is read. If any name
            // is missing from the result, getColumnIndexOrThrow throws and no entry is built,
            // while the finally block still closes the cursor. The prefixes keep pairs such as
            // results_packageId and packageId apart.
            final int pkgId = CursorUtil.getColumnIndexOrThrow(dbCursor, "packageId");
            final int pkgLabel = CursorUtil.getColumnIndexOrThrow(dbCursor, "label");
            final int pkgName = CursorUtil.getColumnIndexOrThrow(dbCursor, "name");
            final int pkgHash = CursorUtil.getColumnIndexOrThrow(dbCursor, "hash");
            final int pkgVersion = CursorUtil.getColumnIndexOrThrow(dbCursor, "version_code");
            final int pkgStatus = CursorUtil.getColumnIndexOrThrow(dbCursor, "status");
            final int resultId = CursorUtil.getColumnIndexOrThrow(dbCursor, "results_resultId");
            final int resultPkgId = CursorUtil.getColumnIndexOrThrow(dbCursor, "results_packageId");
            final int resultTimestamp = CursorUtil.getColumnIndexOrThrow(dbCursor, "results_timestamp");
            final int resultScore = CursorUtil.getColumnIndexOrThrow(dbCursor, "results_score");
            final int resultRating = CursorUtil.getColumnIndexOrThrow(dbCursor, "results_rating");
            final int resultVtReport = CursorUtil.getColumnIndexOrThrow(dbCursor, "results_vtreport");
            final int requestId = CursorUtil.getColumnIndexOrThrow(dbCursor, "requests_requestId");
            final int requestPkgId = CursorUtil.getColumnIndexOrThrow(dbCursor, "requests_packageId");
            final int requestEndpoint = CursorUtil.getColumnIndexOrThrow(dbCursor, "requests_endpoint");
            final int requestStatus = CursorUtil.getColumnIndexOrThrow(dbCursor, "requests_status");
            final int requestTimestamp = CursorUtil.getColumnIndexOrThrow(dbCursor, "requests_timestamp");
            final int requestPriority = CursorUtil.getColumnIndexOrThrow(dbCursor, "requests_priority");
            // Presized to the row count, and exactly one entry is added per row. A query that
            // returns 5 rows gives 5 entries, even when some of them hold only nulls.
            final ArrayList<DashboardEntry> resultList = new ArrayList<>(dbCursor.getCount());
            while (dbCursor.moveToNext()) {
                final AndroidPackage tmpPackage;
                // The package is treated as absent only when all six of its columns are null on
                // this row. A single non-null column, such as label alone, is enough to build a
                // package from the whole group.
                if (dbCursor.isNull(pkgId) && dbCursor.isNull(pkgLabel) && dbCursor.isNull(pkgName)
                        && dbCursor.isNull(pkgHash) && dbCursor.isNull(pkgVersion)
                        && dbCursor.isNull(pkgStatus)) {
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
                final ScanRecord tmpResult;
                // The scan record follows the same rule over its six prefixed columns, checked
                // apart from the package, so a row can carry a package without a scan record or
                // the reverse.
                if (dbCursor.isNull(resultId) && dbCursor.isNull(resultPkgId)
                        && dbCursor.isNull(resultTimestamp) && dbCursor.isNull(resultScore)
                        && dbCursor.isNull(resultRating) && dbCursor.isNull(resultVtReport)) {
                    tmpResult = null;
                } else {
                    tmpResult = new ScanRecord();
                    tmpResult.id = dbCursor.getLong(resultId);
                    // packageId is the only field read as a nullable Long. A NULL
                    // results_packageId stays null, while the other fields go through primitive
                    // getters.
                    tmpResult.packageId =
                            dbCursor.isNull(resultPkgId) ? null : dbCursor.getLong(resultPkgId);
                    tmpResult.timestamp = dbCursor.getLong(resultTimestamp);
                    tmpResult.score = dbCursor.getInt(resultScore);
                    tmpResult.rating = dbCursor.getInt(resultRating);
                    tmpResult.vtreport = dbCursor.getString(resultVtReport);
                }
                // Request columns get the same all-null check, so an entry can hold any mix of the
                // three objects.
                final NetworkRequest tmpRequest;
                if (dbCursor.isNull(requestId) && dbCursor.isNull(requestPkgId)
                        && dbCursor.isNull(requestEndpoint) && dbCursor.isNull(requestStatus)
                        && dbCursor.isNull(requestTimestamp) && dbCursor.isNull(requestPriority)) {
                    tmpRequest = null;
                } else {
                    tmpRequest = new NetworkRequest();
                    tmpRequest.requestId = dbCursor.getLong(requestId);
                    tmpRequest.packageId =
                            dbCursor.isNull(requestPkgId) ? null : dbCursor.getLong(requestPkgId);
                    tmpRequest.endpoint = dbCursor.getInt(requestEndpoint);
                    tmpRequest.status = dbCursor.getInt(requestStatus);
                    tmpRequest.timestamp = dbCursor.getLong(requestTimestamp);
                    tmpRequest.priority = dbCursor.getInt(requestPriority);
                }
                // Objects reach the entry through its setters, and null cases are passed along as
                // they are.
                final DashboardEntry bundle = new DashboardEntry();
                bundle.setPackageInfo(tmpPackage);
                bundle.setScanRecord(tmpResult);
                bundle.setNetworkRequest(tmpRequest);
                resultList.add(bundle);
            }
            return resultList;
        } finally {
            // Runs after the normal return and after any throw from a lookup or read, so no path
            // leaves the cursor open.
            dbCursor.close();
        }
    }
}
