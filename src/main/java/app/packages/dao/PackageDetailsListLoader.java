/*
 * Runs a prepared query whose rows carry package columns alongside columns prefixed results_ and
 * requests_, and turns each row into a DashboardEntry holding up to three objects. Each group's
 * object stays null only when all six of its columns are NULL, which is how a row with no matching
 * scan result or request reads; otherwise it is built from those columns. The query's arguments
 * must be bound before call(), and finalize() releases the query.
 */
package app.packages.dao;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import app.dashboard.DashboardEntry;
import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.ScanRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class PackageDetailsListLoader implements Callable<List<DashboardEntry>> {
  public final PackageDao dao;
  public final RoomSQLiteQuery statement;

  public PackageDetailsListLoader(PackageDao dao, RoomSQLiteQuery statement) {
    this.dao = dao;
    this.statement = statement;
  }

  /**
   * finalize runs only when the garbage collector reclaims this loader, so statement.release() is not
   * called at any fixed time after call().
   */
  @Override
  public void finalize() {
    this.statement.release();
  }

  @Override
  public List<DashboardEntry> call() {
    // The cursor is closed in finally on every exit. That includes a failure in
    // getColumnIndexOrThrow below when the query does not select one of these column names.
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
      // getCount() sizes the list once. A query with no rows returns an empty list rather than
      // throwing, unlike PackageDetailsLoader.
      ArrayList arrayList = new ArrayList(cursor.getCount());
      while (cursor.moveToNext()) {
        AndroidPackage androidPackage = null;
        // All six package columns must be NULL for androidPackage to stay null. If even one holds
        // a value, a full AndroidPackage is built. Example: only label set gives a package with
        // that label and the other fields read from the cursor.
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
        // The results_ group follows the same rule. A row with no scan result leaves scanRecord
        // null while the package part may still be filled.
        if (cursor.isNull(resultIdColumn) && cursor.isNull(resultPackageIdColumn) && cursor.isNull(resultTimestampColumn) && cursor.isNull(resultScoreColumn) && cursor.isNull(resultRatingColumn) && cursor.isNull(resultReportColumn)) {
        } else {
          ScanRecord resultRow = new ScanRecord();
          resultRow.id = cursor.getLong(resultIdColumn);
          // packageId is the only column read behind an isNull check, so a NULL here becomes a
          // null Long rather than a number.
          resultRow.packageId = cursor.isNull(resultPackageIdColumn) ? null : Long.valueOf(cursor.getLong(resultPackageIdColumn));
          resultRow.timestamp = cursor.getLong(resultTimestampColumn);
          resultRow.score = cursor.getInt(resultScoreColumn);
          resultRow.rating = cursor.getInt(resultRatingColumn);
          resultRow.vtreport = cursor.getString(resultReportColumn);
          scanRecord = resultRow;
        }
        NetworkRequest networkRequest = null;
        if (cursor.isNull(requestIdColumn) && cursor.isNull(requestPackageIdColumn) && cursor.isNull(requestEndpointColumn) && cursor.isNull(requestStatusColumn) && cursor.isNull(requestTimestampColumn) && cursor.isNull(requestPriorityColumn)) {
        } else {
          NetworkRequest requestRow = new NetworkRequest();
          requestRow.requestId = cursor.getLong(requestIdColumn);
          // As with results_packageId, a NULL requests_packageId stays null in the NetworkRequest.
          requestRow.packageId = cursor.isNull(requestPackageIdColumn) ? null : Long.valueOf(cursor.getLong(requestPackageIdColumn));
          requestRow.endpoint = cursor.getInt(requestEndpointColumn);
          requestRow.status = cursor.getInt(requestStatusColumn);
          requestRow.timestamp = cursor.getLong(requestTimestampColumn);
          requestRow.priority = cursor.getInt(requestPriorityColumn);
          networkRequest = requestRow;
        }
        // Each cursor row yields one entry, even when all three parts are null, so the list length
        // equals the row count.
        DashboardEntry dashboardEntry = new DashboardEntry();
        dashboardEntry.setPackageInfo(androidPackage);
        dashboardEntry.setScanRecord(scanRecord);
        dashboardEntry.setNetworkRequest(networkRequest);
        arrayList.add(dashboardEntry);
      }
      return arrayList;
    } finally {
      cursor.close();
    }
  }
}
