/*
 * Runs the held joined statement on PackageDao's database whenever call() is invoked, producing an
 * ArrayList with one DashboardEntry for each row. Column positions for all eighteen names are
 * fetched once up front. Each row is then read as three six-column groups, each becoming an object
 * or null. The cursor does not outlive call(), whereas the statement stays until this object is
 * finalized.
 */
package app.packages.dao;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.ScanRecord;
import app.dashboard.DashboardEntry;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Converts each joined row into a DashboardEntry with a package, a scan result and a network
 * request. The same code lives in the scored, unknown and scheduled queries, so column edits must
 * touch all four.
 */
public class UnmeteredPackagesQuery implements Callable {
    /**
     * Used as is by call(), which binds nothing, so every placeholder must be bound before
     * calling.
     */
    public final RoomSQLiteQuery statement;

    /**
     * Nothing but its database field is read.
     */
    public final PackageDao dao;

    /**
     * Only finalize invokes statement.release(); call() leaves the statement untouched and can run
     * again.
     */
    @Override
    public void finalize() {
        this.statement.release();
    }

    public UnmeteredPackagesQuery(PackageDao dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public Object call() {
        // With false Room does not copy the cursor into memory, and null passes no cancellation
        // signal, so rows are read from the live cursor.
        Cursor cursor = DBUtil.query(this.dao.database, this.statement, false, null);
        ArrayList<DashboardEntry> arrayList;
        try {
            // Any missing column makes its lookup throw, so a changed alias in the SQL fails here
            // before rows are mapped.
            int packageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "packageId");
            int labelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "label");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int hashIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
            int versionCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "version_code");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            // results_ and requests_ distinguish the joined packageId columns from the package's
            // own; the SQL must produce these exact aliases.
            int resultIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "results_resultId");
            int resultPackageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "results_packageId");
            int resultTimestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "results_timestamp");
            int resultScoreIndex = CursorUtil.getColumnIndexOrThrow(cursor, "results_score");
            int resultRatingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "results_rating");
            int resultVtreportIndex = CursorUtil.getColumnIndexOrThrow(cursor, "results_vtreport");
            int requestIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "requests_requestId");
            int requestPackageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "requests_packageId");
            int requestEndpointIndex = CursorUtil.getColumnIndexOrThrow(cursor, "requests_endpoint");
            int requestStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "requests_status");
            int requestTimestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "requests_timestamp");
            int requestPriorityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "requests_priority");
            // A cursor with no rows leads to an empty list, not null.
            arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                AndroidPackage androidPackage;
                // Only when all six package columns are NULL is the package null; one value, e.g.
                // just version_code, causes all six to be read into a new object.
                if (cursor.isNull(packageIdIndex) && cursor.isNull(labelIndex) && cursor.isNull(nameIndex)
                        && cursor.isNull(hashIndex) && cursor.isNull(versionCodeIndex) && cursor.isNull(statusIndex)) {
                    androidPackage = null;
                } else {
                    androidPackage = new AndroidPackage();
                    androidPackage.id = cursor.getLong(packageIdIndex);
                    androidPackage.label = cursor.getString(labelIndex);
                    androidPackage.name = cursor.getString(nameIndex);
                    androidPackage.hash = cursor.getString(hashIndex);
                    androidPackage.version = cursor.getLong(versionCodeIndex);
                    androidPackage.status = cursor.getInt(statusIndex);
                }
                ScanRecord scanRecord;
                if (cursor.isNull(resultIdIndex) && cursor.isNull(resultPackageIdIndex) && cursor.isNull(resultTimestampIndex)
                        && cursor.isNull(resultScoreIndex) && cursor.isNull(resultRatingIndex) && cursor.isNull(resultVtreportIndex)) {
                    scanRecord = null;
                } else {
                    scanRecord = new ScanRecord();
                    scanRecord.id = cursor.getLong(resultIdIndex);
                    // packageId is the single result column checked for NULL first, so NULL yields
                    // a null Long without calling getLong.
                    scanRecord.packageId = cursor.isNull(resultPackageIdIndex) ? null : Long.valueOf(cursor.getLong(resultPackageIdIndex));
                    scanRecord.timestamp = cursor.getLong(resultTimestampIndex);
                    scanRecord.score = cursor.getInt(resultScoreIndex);
                    scanRecord.rating = cursor.getInt(resultRatingIndex);
                    scanRecord.vtreport = cursor.getString(resultVtreportIndex);
                }
                NetworkRequest networkRequest;
                if (cursor.isNull(requestIdIndex) && cursor.isNull(requestPackageIdIndex) && cursor.isNull(requestEndpointIndex)
                        && cursor.isNull(requestStatusIndex) && cursor.isNull(requestTimestampIndex) && cursor.isNull(requestPriorityIndex)) {
                    networkRequest = null;
                } else {
                    networkRequest = new NetworkRequest();
                    networkRequest.requestId = cursor.getLong(requestIdIndex);
                    // The request's packageId follows the same rule.
                    networkRequest.packageId = cursor.isNull(requestPackageIdIndex) ? null : Long.valueOf(cursor.getLong(requestPackageIdIndex));
                    networkRequest.endpoint = cursor.getInt(requestEndpointIndex);
                    networkRequest.status = cursor.getInt(requestStatusIndex);
                    networkRequest.timestamp = cursor.getLong(requestTimestampIndex);
                    networkRequest.priority = cursor.getInt(requestPriorityIndex);
                }
                // An entry is appended for each row, even if its three parts are all null.
                DashboardEntry entry = new DashboardEntry();
                entry.setPackageInfo(androidPackage);
                entry.setScanRecord(scanRecord);
                entry.setNetworkRequest(networkRequest);
                arrayList.add(entry);
            }
        }
        finally {
            // The finally block closes the cursor even when a lookup or read throws, and no list
            // is returned then.
            cursor.close();
        }
        return arrayList;
    }
}
