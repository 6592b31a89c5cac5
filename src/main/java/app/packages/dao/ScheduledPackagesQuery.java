/*
 * Runs a joined query against PackageDao's database each time call() is invoked and returns an
 * ArrayList of DashboardEntry, one per row. Column indexes are looked up by name once. Every row
 * is then split into three six-column groups, and each group becomes an object or null. The cursor
 * is closed before the list is returned. The statement is held for the object's life and is
 * released only when it is finalized.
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
 * Builds one DashboardEntry per joined row from its package, scan result and network request
 * columns. The scored, unknown and unmetered queries share this mapping, so a column change must
 * be made in all four.
 */
public class ScheduledPackagesQuery implements Callable {
    /**
     * call() runs this as given and binds nothing, so any placeholders must already be bound
     * before call() runs.
     */
    public final RoomSQLiteQuery statement;

    /**
     * Only the database field of the DAO is read.
     */
    public final PackageDao dao;

    /**
     * statement.release() runs only from finalize and not from call(), so call() may run several times
     * on the same statement.
     */
    @Override
    public void finalize() {
        this.statement.release();
    }

    public ScheduledPackagesQuery(PackageDao dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public Object call() {
        // false keeps Room from copying the cursor into memory and null passes no cancellation
        // signal, so rows are read from the live cursor.
        Cursor cursor = DBUtil.query(this.dao.database, this.statement, false, null);
        ArrayList<DashboardEntry> arrayList;
        try {
            // Each lookup throws when the named column is missing, so an alias renamed in the SQL
            // fails here before any row is read.
            int packageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "packageId");
            int labelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "label");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int hashIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
            int versionCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "version_code");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            // The results_ and requests_ prefixes keep the three packageId columns apart; the SQL
            // must alias the scan result and request columns with exactly these names.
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
            // An empty cursor yields an empty list, never null.
            arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                AndroidPackage androidPackage;
                // The package stays null only when all six of its columns are NULL; if even one
                // has a value, for example only label, an object is built from all six.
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
                    // packageId is the one result field checked for NULL first, so a NULL there
                    // becomes a null Long rather than going through getLong.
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
                    // The request's packageId gets the same NULL check as the result's.
                    networkRequest.packageId = cursor.isNull(requestPackageIdIndex) ? null : Long.valueOf(cursor.getLong(requestPackageIdIndex));
                    networkRequest.endpoint = cursor.getInt(requestEndpointIndex);
                    networkRequest.status = cursor.getInt(requestStatusIndex);
                    networkRequest.timestamp = cursor.getLong(requestTimestampIndex);
                    networkRequest.priority = cursor.getInt(requestPriorityIndex);
                }
                // An entry is added for every row, even when all three parts came out null.
                DashboardEntry entry = new DashboardEntry();
                entry.setPackageInfo(androidPackage);
                entry.setScanRecord(scanRecord);
                entry.setNetworkRequest(networkRequest);
                arrayList.add(entry);
            }
        }
        finally {
            // Closing in finally frees the cursor even when a column lookup or read throws; in
            // that case no list is returned.
            cursor.close();
        }
        return arrayList;
    }
}
