package app.packages.dao;

import android.database.Cursor;

import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.ScanRecord;
import app.dashboard.DashboardEntry;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Converts each joined row into a DashboardEntry with a package, a scan result and a network
 * request. The same code lives in A, B and C, so column edits must touch all four.
 */
public class JoinedRowsQueryD implements Callable {
    public final b.u.j statement;

    public final PackageDao database;

    /**
     * Only finalize invokes statement.i(); call() leaves the statement untouched and can run
     * again.
     */
    @Override
    public void finalize() {
        this.statement.i();
    }

    public JoinedRowsQueryD(PackageDao database, b.u.j statement) {
        this.database = database;
        this.statement = statement;
    }

    @Override
    public Object call() {
        Cursor cursor = b.u.q.b_2.b(this.database.db, this.statement, false, null);
        ArrayList<DashboardEntry> arrayList;
        try {
            // Result and request columns are looked up by their results_ and requests_ prefixes,
            // which keep them distinct from the unprefixed package columns they share names with.
            int packageIdIndex = b.s.m.h(cursor, "packageId");
            int labelIndex = b.s.m.h(cursor, "label");
            int nameIndex = b.s.m.h(cursor, "name");
            int hashIndex = b.s.m.h(cursor, "hash");
            int versionCodeIndex = b.s.m.h(cursor, "version_code");
            int statusIndex = b.s.m.h(cursor, "status");
            int resultIdIndex = b.s.m.h(cursor, "results_resultId");
            int resultPackageIdIndex = b.s.m.h(cursor, "results_packageId");
            int resultTimestampIndex = b.s.m.h(cursor, "results_timestamp");
            int resultScoreIndex = b.s.m.h(cursor, "results_score");
            int resultRatingIndex = b.s.m.h(cursor, "results_rating");
            int resultVtreportIndex = b.s.m.h(cursor, "results_vtreport");
            int requestIdIndex = b.s.m.h(cursor, "requests_requestId");
            int requestPackageIdIndex = b.s.m.h(cursor, "requests_packageId");
            int requestEndpointIndex = b.s.m.h(cursor, "requests_endpoint");
            int requestStatusIndex = b.s.m.h(cursor, "requests_status");
            int requestTimestampIndex = b.s.m.h(cursor, "requests_timestamp");
            int requestPriorityIndex = b.s.m.h(cursor, "requests_priority");
            // The cursor count only presizes the list. No rows means an empty list.
            arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                AndroidPackage androidPackage;
                // This part is null only if all six of its columns are NULL. Any single value
                // causes construction, and the other NULL columns are read with the usual getters.
                if (cursor.isNull(packageIdIndex) && cursor.isNull(labelIndex) && cursor.isNull(nameIndex)
                        && cursor.isNull(hashIndex) && cursor.isNull(versionCodeIndex) && cursor.isNull(statusIndex)) {
                    androidPackage = null;
                } else {
                    androidPackage = new AndroidPackage();
                    androidPackage.id = cursor.getLong(packageIdIndex);
                    androidPackage.label = cursor.getString(labelIndex);
                    androidPackage.name = cursor.getString(nameIndex);
                    androidPackage.hash = cursor.getString(hashIndex);
                    androidPackage.versionCode = cursor.getLong(versionCodeIndex);
                    androidPackage.status = cursor.getInt(statusIndex);
                }
                ScanRecord scanRecord;
                if (cursor.isNull(resultIdIndex) && cursor.isNull(resultPackageIdIndex) && cursor.isNull(resultTimestampIndex)
                        && cursor.isNull(resultScoreIndex) && cursor.isNull(resultRatingIndex) && cursor.isNull(resultVtreportIndex)) {
                    scanRecord = null;
                } else {
                    scanRecord = new ScanRecord();
                    scanRecord.id = cursor.getLong(resultIdIndex);
                    // Only packageId is mapped to null on NULL; the other numeric fields always
                    // receive a number.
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
                    networkRequest.id = cursor.getLong(requestIdIndex);
                    networkRequest.packageId = cursor.isNull(requestPackageIdIndex) ? null : Long.valueOf(cursor.getLong(requestPackageIdIndex));
                    networkRequest.endpoint = cursor.getInt(requestEndpointIndex);
                    networkRequest.status = cursor.getInt(requestStatusIndex);
                    networkRequest.timestamp = cursor.getLong(requestTimestampIndex);
                    networkRequest.priority = cursor.getInt(requestPriorityIndex);
                }
                // Each row adds exactly one entry, whatever mix of null parts it holds.
                DashboardEntry entry = new DashboardEntry();
                entry.setPackageInfo(androidPackage);
                entry.setScanRecord(scanRecord);
                entry.setNetworkRequest(networkRequest);
                arrayList.add(entry);
            }
        }
        finally {
            // Closing in finally covers both normal and failing paths. On failure the exception
            // propagates and no list is returned.
            cursor.close();
        }
        return arrayList;
    }
}
