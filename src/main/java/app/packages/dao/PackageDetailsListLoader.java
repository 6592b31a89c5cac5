package app.packages.dao;

import android.database.Cursor;

import app.dashboard.DashboardEntry;
import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.ScanRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Builds one DashboardEntry per cursor row. Each row is split into a package, a scan record and a
 * network request by column prefix: none, results_ and requests_.
 */
public class PackageDetailsListLoader implements Callable<List<DashboardEntry>> {
  public final PackageDao dao;
  public final b.u.j statement;

  public PackageDetailsListLoader(PackageDao dao, b.u.j statement) {
    this.dao = dao;
    this.statement = statement;
  }

  /**
   * finalize runs only when the garbage collector reclaims this loader, so statement.i() is not
   * called at any fixed time after call().
   */
  @Override
  public void finalize() {
    this.statement.i();
  }

  @Override
  public List<DashboardEntry> call() {
    // The finally block closes the cursor on every path, including when a column read throws.
    Cursor cursor = b.u.q.b_2.b(dao.database, this.statement, false, null);
    try {
      // Column indexes are resolved once before the loop, not once per row.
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
      // The list is sized to the row count, so it never grows. A query with no rows returns an
      // empty list, never null.
      ArrayList arrayList = new ArrayList(cursor.getCount());
      while (cursor.moveToNext()) {
        AndroidPackage androidPackage = null;
        // A part is built only when at least one of its six columns is non-null. When all six are
        // null the part stays null in the entry, instead of becoming an object of default values.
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
        if (cursor.isNull(resultIdColumn) && cursor.isNull(resultPackageIdColumn) && cursor.isNull(resultTimestampColumn) && cursor.isNull(resultScoreColumn) && cursor.isNull(resultRatingColumn) && cursor.isNull(resultReportColumn)) {
        } else {
          ScanRecord resultRow = new ScanRecord();
          resultRow.id = cursor.getLong(resultIdColumn);
          // results_packageId maps to a boxed Long, which keeps a NULL column distinct from 0.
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
          // requests_packageId is boxed the same way, so NULL stays null.
          requestRow.packageId = cursor.isNull(requestPackageIdColumn) ? null : Long.valueOf(cursor.getLong(requestPackageIdColumn));
          requestRow.endpoint = cursor.getInt(requestEndpointColumn);
          requestRow.status = cursor.getInt(requestStatusColumn);
          requestRow.timestamp = cursor.getLong(requestTimestampColumn);
          requestRow.priority = cursor.getInt(requestPriorityColumn);
          networkRequest = requestRow;
        }
        // An entry is added for every row, even when all three parts are null.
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
