/*
 * Each call() runs the held statement on PackageDao's database and collects one DashboardEntry per
 * returned row into an ArrayList. Indexes for all eighteen columns are resolved by name before the
 * loop. Each row is then read as three groups of six columns, each turned into an object or left
 * null. The cursor is closed inside call(), while the statement lives as long as this object and
 * is released at finalization.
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
 * Maps each row of a joined query into a DashboardEntry holding a package, a scan result and a
 * network request. The unknown, scheduled and unmetered queries repeat this mapping, so a column
 * change must be made in all four.
 */
public class ScoredPackagesQuery implements Callable {
    /**
     * Executed unchanged by call(); no arguments are bound here, so the caller must bind every
     * placeholder beforehand.
     */
    public final RoomSQLiteQuery statement;

    /**
     * Only its database field is used.
     */
    public final PackageDao dao;

    /**
     * statement.release() is called only here, never from call(), so repeated calls reuse the same
     * statement.
     */
    @Override
    public void finalize() {
        this.statement.release();
    }

    public ScoredPackagesQuery(PackageDao dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public Object call() {
        // Passing false means Room does not copy the cursor into memory, and null means no
        // cancellation signal, so rows come straight from the live cursor.
        Cursor cursor = DBUtil.query(this.dao.database, this.statement, false, null);
        ArrayList<DashboardEntry> arrayList;
        try {
            // A missing column makes the lookup throw, so a changed alias in the SQL surfaces here
            // before any row is mapped.
            int packageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "packageId");
            int labelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "label");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int hashIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
            int versionCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "version_code");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            // Three columns are named packageId in effect, and the results_ and requests_ prefixes
            // tell them apart; the SQL has to alias the joined columns with exactly these names.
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
            // No rows gives an empty list rather than null.
            arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                AndroidPackage androidPackage;
                // A null package means all six package columns were NULL; a single non-NULL
                // column, say only name, is enough to build the object from all six.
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
                    // Only packageId is tested for NULL before reading, so an absent value is kept
                    // as a null Long instead of being passed to getLong.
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
                    // Same NULL handling for the request's packageId.
                    networkRequest.packageId = cursor.isNull(requestPackageIdIndex) ? null : Long.valueOf(cursor.getLong(requestPackageIdIndex));
                    networkRequest.endpoint = cursor.getInt(requestEndpointIndex);
                    networkRequest.status = cursor.getInt(requestStatusIndex);
                    networkRequest.timestamp = cursor.getLong(requestTimestampIndex);
                    networkRequest.priority = cursor.getInt(requestPriorityIndex);
                }
                // Every row produces an entry, even one whose three parts are all null.
                DashboardEntry entry = new DashboardEntry();
                entry.setPackageInfo(androidPackage);
                entry.setScanRecord(scanRecord);
                entry.setNetworkRequest(networkRequest);
                arrayList.add(entry);
            }
        }
        finally {
            // The finally block closes the cursor even if a lookup or read throws, and then no
            // list is returned.
            cursor.close();
        }
        return arrayList;
    }
}
