/*
 * Runs a caller-supplied Room query against the package DAO's database and maps each row to a
 * ScanBundle that pairs an AndroidPackage with a ScanRecord, either of which may be null. Each
 * call() opens a fresh cursor, resolves twelve column indexes by name, builds one bundle per row
 * and closes the cursor in a finally block. The query object is reused across calls and goes to
 * release() only at finalization, so it stays held for as long as the instance lives.
 */
package app.packages.dao;

import android.database.Cursor;

import app.dashboard.ScanBundle;
import app.model.AndroidPackage;
import app.model.ScanRecord;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Class for querying our package table
 * and collating all related scan results
 */
public class PackageResultsQuery implements Callable<List<ScanBundle>> {
    /**
     * The caller builds this query; every call() reuses it, and it is passed to release() only when this
     * object is finalized.
     */
    public final RoomSQLiteQuery query;
    /**
     * Used only for its database field, the database each call() queries.
     */
    public final PackageDao dao;

    public PackageResultsQuery(PackageDao dao, RoomSQLiteQuery query) {
        this.query = query;
        this.dao = dao;
    }

    @Override
    public void finalize() {
        query.release();
    }

    @Override
    public List<ScanBundle> call() {
        // false requests the cursor uncopied, and null supplies no cancellation signal.
        Cursor dbCursor = DBUtil.query(this.dao.database, this.query, false, null);
        try {
            /** Retrieve column indexes */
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
            // Capacity equals the row count, and one bundle is added per row, so an empty result
            // returns an empty list rather than null.
            final ArrayList<ScanBundle> resultList = new ArrayList<>(dbCursor.getCount());
            while (dbCursor.moveToNext()) {
                final AndroidPackage tmpPackage;
                /** If package ID, label, name, hash, version code and status are null */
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
                // A scan record is left out only when all six results_ columns are null. Otherwise
                // it is built even if only results_score has a value, say, and this is decided
                // apart from the package check above.
                if (dbCursor.isNull(resultId) && dbCursor.isNull(resultPkgId)
                        && dbCursor.isNull(resultTimestamp) && dbCursor.isNull(resultScore)
                        && dbCursor.isNull(resultRating) && dbCursor.isNull(resultVtReport)) {
                    tmpResult = null;
                } else {
                    tmpResult = new ScanRecord();
                    tmpResult.id = dbCursor.getLong(resultId);
                    // A NULL in results_packageId is kept as a null Long instead of being read as
                    // a number.
                    tmpResult.packageId =
                            dbCursor.isNull(resultPkgId) ? null : dbCursor.getLong(resultPkgId);
                    tmpResult.timestamp = dbCursor.getLong(resultTimestamp);
                    tmpResult.score = dbCursor.getInt(resultScore);
                    tmpResult.rating = dbCursor.getInt(resultRating);
                    tmpResult.vtreport = dbCursor.getString(resultVtReport);
                }
                // Fields are set directly. A bundle holds two nulls when both groups of columns
                // are empty on its row.
                final ScanBundle bundle = new ScanBundle();
                bundle.packageInfo = tmpPackage;
                bundle.scanRecord = tmpResult;
                resultList.add(bundle);
            }
            return resultList;
        } finally {
            // Closing here covers both the return and a throw from any column lookup or read.
            dbCursor.close();
        }
    }
}
