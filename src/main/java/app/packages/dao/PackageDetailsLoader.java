/*
 * Runs a prepared query of the same joined shape as PackageDetailsListLoader but builds a
 * DashboardEntry only from the cursor's first row, leaving any later rows unread. The package,
 * scan result and network request are each null when all six of their columns are NULL, and built
 * in full otherwise. The query's arguments must be bound before call(), and finalize() releases
 * the query. That entry is the only value call() can return.
 */
package app.packages.dao;

import androidx.room.EmptyResultSetException;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import app.dashboard.DashboardEntry;
import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.ScanRecord;

import java.util.concurrent.Callable;

public class PackageDetailsLoader implements Callable<DashboardEntry> {
  public final PackageDao dao;
  public final RoomSQLiteQuery statement;

  public PackageDetailsLoader(PackageDao dao, RoomSQLiteQuery statement) {
    this.dao = dao;
    this.statement = statement;
  }

  /**
   * finalize runs only at garbage collection, so statement.release() has no fixed timing relative to
   * call().
   */
  @Override
  public void finalize() {
    this.statement.release();
  }

  @Override
  public DashboardEntry call() {
    DashboardEntry dashboardEntry;
    // finally closes this cursor on every exit. That covers the EmptyResultSetException below and
    // a getColumnIndexOrThrow failure for a column the query does not select.
    Cursor cursor = DBUtil.query(dao.database, this.statement, false, null);
    try {
      int packageIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "packageId");
      int labelColumn = CursorUtil.getColumnIndexOrThrow(cursor, "label");
      int nameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "name");
      int hashColumn = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
      int versionCodeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "version_code");
      int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
      int resultIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "results_resultId");
      int resultPackageIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "results_packageId");
      int resultTimestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "results_timestamp");
      int resultScoreColumn = CursorUtil.getColumnIndexOrThrow(cursor, "results_score");
      int resultRatingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "results_rating");
      int resultReportColumn = CursorUtil.getColumnIndexOrThrow(cursor, "results_vtreport");
      int requestIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "requests_requestId");
      int requestPackageIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "requests_packageId");
      int requestEndpointColumn = CursorUtil.getColumnIndexOrThrow(cursor, "requests_endpoint");
      int requestStatusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "requests_status");
      int requestTimestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "requests_timestamp");
      int requestPriorityColumn = CursorUtil.getColumnIndexOrThrow(cursor, "requests_priority");
      // moveToFirst is false only when the result has no rows. This single call reads row 0 and
      // nothing after it.
      if (cursor.moveToFirst()) {
        AndroidPackage androidPackage = null;
        // The package stays null only if all six package columns are NULL. One non-null value, say
        // a name, gives a full AndroidPackage.
        if (cursor.isNull(packageIdColumn) && cursor.isNull(labelColumn) && cursor.isNull(nameColumn) && cursor.isNull(hashColumn) && cursor.isNull(versionCodeColumn) && cursor.isNull(statusColumn)) {
        } else {
          AndroidPackage packageRow = new AndroidPackage();
          packageRow.id = cursor.getLong(packageIdColumn);
          packageRow.label = cursor.getString(labelColumn);
          packageRow.name = cursor.getString(nameColumn);
          packageRow.hash = cursor.getString(hashColumn);
          packageRow.version = cursor.getLong(versionCodeColumn);
          packageRow.status = cursor.getInt(statusColumn);
          androidPackage = packageRow;
        }
        ScanRecord scanRecord = null;
        // Same rule for the results_ columns: a row with no scan result leaves scanRecord null.
        if (cursor.isNull(resultIdColumn) && cursor.isNull(resultPackageIdColumn) && cursor.isNull(resultTimestampColumn) && cursor.isNull(resultScoreColumn) && cursor.isNull(resultRatingColumn) && cursor.isNull(resultReportColumn)) {
        } else {
          ScanRecord resultRow = new ScanRecord();
          resultRow.id = cursor.getLong(resultIdColumn);
          // Only packageId gets an isNull check, so a NULL stays a null Long rather than a number.
          resultRow.packageId = cursor.isNull(resultPackageIdColumn) ? null : Long.valueOf(cursor.getLong(resultPackageIdColumn));
          resultRow.timestamp = cursor.getLong(resultTimestampColumn);
          resultRow.score = cursor.getInt(resultScoreColumn);
          resultRow.rating = cursor.getInt(resultRatingColumn);
          resultRow.vtreport = cursor.getString(resultReportColumn);
          scanRecord = resultRow;
        }
        NetworkRequest networkRequest = null;
        // Same all-NULL rule for the requests_ columns.
        if (cursor.isNull(requestIdColumn) && cursor.isNull(requestPackageIdColumn) && cursor.isNull(requestEndpointColumn) && cursor.isNull(requestStatusColumn) && cursor.isNull(requestTimestampColumn) && cursor.isNull(requestPriorityColumn)) {
        } else {
          NetworkRequest requestRow = new NetworkRequest();
          requestRow.requestId = cursor.getLong(requestIdColumn);
          // As for the scan result, a NULL requests_packageId is kept as a null Long.
          requestRow.packageId = cursor.isNull(requestPackageIdColumn) ? null : Long.valueOf(cursor.getLong(requestPackageIdColumn));
          requestRow.endpoint = cursor.getInt(requestEndpointColumn);
          requestRow.status = cursor.getInt(requestStatusColumn);
          requestRow.timestamp = cursor.getLong(requestTimestampColumn);
          requestRow.priority = cursor.getInt(requestPriorityColumn);
          networkRequest = requestRow;
        }
        // Once a row exists the entry is never null, even when all three parts are. The null check
        // below can therefore fail only for an empty cursor.
        dashboardEntry = new DashboardEntry();
        dashboardEntry.setPackageInfo(androidPackage);
        dashboardEntry.setScanRecord(scanRecord);
        dashboardEntry.setNetworkRequest(networkRequest);
      } else {
        dashboardEntry = null;
      }
      if (dashboardEntry != null) {
        return dashboardEntry;
      }
      // An empty result throws EmptyResultSetException instead of returning null. The message
      // appends the query's SQL.
      throw new EmptyResultSetException("Query returned empty result set: " + this.statement.getSql());
    } finally {
      cursor.close();
    }
  }
}
