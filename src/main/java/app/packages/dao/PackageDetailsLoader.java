package app.packages.dao;

import android.database.Cursor;

import app.dashboard.DashboardEntry;
import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.ScanRecord;

import java.util.concurrent.Callable;

/**
 * Loads a single DashboardEntry. Only the first cursor row is read and any further rows are
 * ignored.
 */
public class PackageDetailsLoader implements Callable<DashboardEntry> {
  public final PackageDao dao;
  public final b.u.j statement;

  public PackageDetailsLoader(PackageDao dao, b.u.j statement) {
    this.dao = dao;
    this.statement = statement;
  }

  /**
   * finalize runs only at garbage collection, so statement.i() has no fixed timing relative to
   * call().
   */
  @Override
  public void finalize() {
    this.statement.i();
  }

  @Override
  public DashboardEntry call() {
    DashboardEntry dashboardEntry;
    // The finally block closes the cursor even when the empty-result exception below is thrown.
    Cursor cursor = b.u.q.b_2.b(dao.database, this.statement, false, null);
    try {
      int packageIdColumn = b.s.m.h(cursor, "packageId");
      int labelColumn = b.s.m.h(cursor, "label");
      int nameColumn = b.s.m.h(cursor, "name");
      int hashColumn = b.s.m.h(cursor, "hash");
      int versionCodeColumn = b.s.m.h(cursor, "version_code");
      int statusColumn = b.s.m.h(cursor, "status");
      int resultIdColumn = b.s.m.h(cursor, "results_resultId");
      int resultPackageIdColumn = b.s.m.h(cursor, "results_packageId");
      int resultTimestampColumn = b.s.m.h(cursor, "results_timestamp");
      int resultScoreColumn = b.s.m.h(cursor, "results_score");
      int resultRatingColumn = b.s.m.h(cursor, "results_rating");
      int resultReportColumn = b.s.m.h(cursor, "results_vtreport");
      int requestIdColumn = b.s.m.h(cursor, "requests_requestId");
      int requestPackageIdColumn = b.s.m.h(cursor, "requests_packageId");
      int requestEndpointColumn = b.s.m.h(cursor, "requests_endpoint");
      int requestStatusColumn = b.s.m.h(cursor, "requests_status");
      int requestTimestampColumn = b.s.m.h(cursor, "requests_timestamp");
      int requestPriorityColumn = b.s.m.h(cursor, "requests_priority");
      if (cursor.moveToFirst()) {
        AndroidPackage androidPackage = null;
        // The package part stays null when all six of its columns are NULL, rather than holding
        // default values.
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
        // The same all-NULL rule applies to the results_ columns.
        if (cursor.isNull(resultIdColumn) && cursor.isNull(resultPackageIdColumn) && cursor.isNull(resultTimestampColumn) && cursor.isNull(resultScoreColumn) && cursor.isNull(resultRatingColumn) && cursor.isNull(resultReportColumn)) {
        } else {
          ScanRecord resultRow = new ScanRecord();
          resultRow.id = cursor.getLong(resultIdColumn);
          // A NULL results_packageId stays null instead of becoming 0.
          resultRow.packageId = cursor.isNull(resultPackageIdColumn) ? null : Long.valueOf(cursor.getLong(resultPackageIdColumn));
          resultRow.timestamp = cursor.getLong(resultTimestampColumn);
          // results_score fills state, results_rating fills priority and results_vtreport fills
          // description.
          resultRow.state = cursor.getInt(resultScoreColumn);
          resultRow.priority = cursor.getInt(resultRatingColumn);
          resultRow.description = cursor.getString(resultReportColumn);
          scanRecord = resultRow;
        }
        NetworkRequest networkRequest = null;
        if (cursor.isNull(requestIdColumn) && cursor.isNull(requestPackageIdColumn) && cursor.isNull(requestEndpointColumn) && cursor.isNull(requestStatusColumn) && cursor.isNull(requestTimestampColumn) && cursor.isNull(requestPriorityColumn)) {
        } else {
          NetworkRequest requestRow = new NetworkRequest();
          requestRow.requestId = cursor.getLong(requestIdColumn);
          requestRow.packageId = cursor.isNull(requestPackageIdColumn) ? null : Long.valueOf(cursor.getLong(requestPackageIdColumn));
          requestRow.endpoint = cursor.getInt(requestEndpointColumn);
          requestRow.status = cursor.getInt(requestStatusColumn);
          requestRow.timestamp = cursor.getLong(requestTimestampColumn);
          requestRow.priority = cursor.getInt(requestPriorityColumn);
          networkRequest = requestRow;
        }
        // A row whose three parts are all null still produces an entry. The exception below is
        // therefore thrown only when the cursor has no rows at all.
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
      // An empty result throws b.u.b_2 instead of returning null. The message appends statement.b.
      throw new b.u.b_2("Query returned empty result set: " + this.statement.b);
    } finally {
      cursor.close();
    }
  }
}
