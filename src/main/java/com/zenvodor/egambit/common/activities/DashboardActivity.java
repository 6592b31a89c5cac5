/*
 * Shows a live, filtered list of analysed packages. onCreate reads the "filter" and "extra" intent
 * values and picks one Room query and one title for them. It turns that query into a Flowable that
 * runs again whenever the packages, results or requests table changes. The query runs on the io
 * scheduler, and its output is sampled every 200 ms. A ListSubscriber built with this activity
 * receives the lists. Whether system apps are analysed decides both the status range the queries
 * allow and whether the info menu item shows.
 */
package com.zenvodor.egambit.common.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import app.core.BaseApplication;
import app.core.ui.ListSubscriber;
import app.dashboard2.AppComponents;
import app.dashboard2.DashboardAdapter;
import app.network.tasks.AppHelper;
import app.packages.dao.ScoredPackagesQuery;
import app.packages.dao.UnknownPackagesQuery;
import app.packages.dao.ScheduledPackagesQuery;
import app.packages.dao.UnmeteredPackagesQuery;
import app.packages.dao.PackageDao;
import app.packages.dao.PackageDetailsListLoader;
import app.packages.dao.PackageResultRequestQuery;

import com.google.android.material.snackbar.Snackbar;
import com.zenvodor.egambit.enterprise.R;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class DashboardActivity extends AppCompatActivity {

    /**
     * Created in onCreate before the subscription starts, so it already exists when the first list
     * arrives.
     */
    public DashboardAdapter adapter;


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);

        Flowable source;
        String title = getString(R.string.dashboard_activity_title);

        // Set to 1 when system apps are analysed and 0 otherwise. The queries use it as the
        // highest packages.status allowed: 0 keeps only status-0 rows, while 1 also admits status
        // 1.
        int showSystemApps = AppHelper.shouldAnalyseSystemApps() ? 1 : 0;

        // Score for the score list, also used to tell the scheduled list from the unmetered one;
        // it defaults to 1 when the extra is absent.
        int minScore = getIntent().getIntExtra("extra", 1);
        // The filter values are 0 for all packages, 1 for a score, and 2 for scheduled or
        // unmetered packages; any other value gives the unknown list. The default is 0.
        int listFilter = getIntent().getIntExtra("filter", 0);

        /*
         * Pick the live query matching the requested list filter.
         */
        if (listFilter == 0) {
            Flowable allPackages;
            // Without system apps, only status 0 and 2 are listed; with them, every status except
            // 999 is listed. Both orders sort by status, then by highest score, then by label.
            if (showSystemApps == 0) {
                PackageDao packageDao = (PackageDao) AppComponents.getScanDatabase().getPackageDao();
                // The query has no placeholders, hence a bind capacity of 0.
                RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE packages.status = 0 OR packages.status = 2 ORDER BY packages.status ASC, results.score DESC, packages.label ASC",
                        0);
                // The two cases read their rows through different loader classes; the three table
                // names decide which writes trigger a new query.
                allPackages = RxRoom.createFlowable(packageDao.database, false, new String[]{"packages", "results", "requests"}, new PackageDetailsListLoader(packageDao, query));
            } else {
                PackageDao packageDao = (PackageDao) AppComponents.getScanDatabase().getPackageDao();
                RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE packages.status != 999 ORDER BY packages.status ASC, results.score DESC, packages.label ASC",
                        0);
                allPackages = RxRoom.createFlowable(packageDao.database, false, new String[]{"packages", "results", "requests"}, new PackageResultRequestQuery(packageDao, query));
            }
            // sample keeps only the newest list in each 200 ms window, so a burst of table writes
            // yields at most one update per window.
            source = allPackages.subscribeOn(Schedulers.io()).sample(200L, TimeUnit.MILLISECONDS);
        } else if (listFilter == 1) {
            PackageDao packageDao = (PackageDao) AppComponents.getScanDatabase().getPackageDao();
            // Two placeholders: the score must equal minScore, and the status must not exceed
            // showSystemApps.
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE results.score = ? AND packages.status <= ? ORDER BY packages.status ASC, packages.label ASC",
                    2);
            // Room bind indexes start at 1, so index 1 is the score and index 2 is the status
            // bound.
            query.bindLong(1, minScore);
            query.bindLong(2, showSystemApps);
            source = RxRoom.createFlowable(packageDao.database, false, new String[]{"packages", "results", "requests"}, new ScoredPackagesQuery(packageDao, query))
                    .subscribeOn(Schedulers.io()).sample(200L, TimeUnit.MILLISECONDS);

            // Scores 1, 2 and 3 get their own titles; any other score keeps the dashboard title.
            if (minScore == 1) {
                title = getString(R.string.package_activity_good);
            } else if (minScore == 2) {
                title = getString(R.string.package_activity_detected);
            } else if (minScore == 3) {
                title = getString(R.string.package_activity_bad);
            }
        } else {
            int titleId;
            // Any filter other than 0, 1 and 2 lists unknown packages. These have no result and
            // either no request or a request with status 8 or more, and higher request statuses
            // sort first.
            if (listFilter != 2) {
                PackageDao packageDao = (PackageDao) AppComponents.getScanDatabase().getPackageDao();
                RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE results.resultId IS NULL AND (requests.requestId IS NULL OR requests.status >= 8 ) AND packages.status <= ? ORDER BY packages.status ASC, requests.status DESC, packages.label ASC",
                        1);
                query.bindLong(1, showSystemApps);
                source = RxRoom.createFlowable(packageDao.database, false, new String[]{"packages", "results", "requests"}, new UnknownPackagesQuery(packageDao, query))
                        .subscribeOn(Schedulers.io()).sample(200L, TimeUnit.MILLISECONDS);
                titleId = R.string.package_activity_unknown;
            } else if (minScore == 5) {
                PackageDao packageDao = (PackageDao) AppComponents.getScanDatabase().getPackageDao();
                RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE results.packageId IS NULL AND packages.status <= ? AND requests.status <= 5 ORDER BY packages.status ASC, requests.status ASC, packages.label ASC",
                        1);
                query.bindLong(1, showSystemApps);
                source = RxRoom.createFlowable(packageDao.database, false, new String[]{"packages", "results", "requests"}, new ScheduledPackagesQuery(packageDao, query))
                        .subscribeOn(Schedulers.io()).sample(200L, TimeUnit.MILLISECONDS);
                titleId = R.string.package_activity_scheduled;
            } else {
                PackageDao packageDao = (PackageDao) AppComponents.getScanDatabase().getPackageDao();
                RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE results.packageId IS NULL AND packages.status <= ? AND (requests.status = 6 OR requests.status = 7 ) ORDER BY packages.status ASC, packages.label ASC",
                        1);
                query.bindLong(1, showSystemApps);
                source = RxRoom.createFlowable(packageDao.database, false, new String[]{"packages", "results", "requests"}, new UnmeteredPackagesQuery(packageDao, query))
                        .subscribeOn(Schedulers.io()).sample(200L, TimeUnit.MILLISECONDS);
                titleId = R.string.package_activity_unmetered;
            }

            // Each inner case assigns titleId, so it is defined here whichever case ran.
            title = getString(titleId);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without a toolbar skips the title, the up button and the marquee setup.
        if (toolbar != null) {
            // A non-empty title makes the toolbar create its title view, which the reflection
            // below then reads.
            toolbar.setTitle(title);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            try {
                // getDeclaredField looks only at the runtime class itself, so a Toolbar subclass
                // or a missing field ends in the catch and the title stays static.
                Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
                f.setAccessible(true);
                TextView titleTextView = (TextView) f.get(toolbar);

                // Marquee scrolling needs single-line text that is selected and focused; a repeat
                // limit of -1 scrolls without end.
                titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                titleTextView.setFocusable(true);
                titleTextView.setFocusableInTouchMode(true);
                titleTextView.requestFocus();
                titleTextView.setSingleLine(true);
                titleTextView.setSelected(true);
                titleTextView.setMarqueeRepeatLimit(-1);
                // Moving focus down or forward from the title goes to the list.
                titleTextView.setNextFocusDownId(R.id.recycler);
                titleTextView.setNextFocusForwardId(R.id.recycler);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // Without access to the title view the title simply does not scroll.
            }
        }

        adapter = new DashboardAdapter();
        RecyclerView view = findViewById(R.id.recycler);
        // The layout manager is built with the application context, not with the activity.
        view.setLayoutManager(new LinearLayoutManager(BaseApplication.appContext));
        view.setAdapter(adapter);
        // A fixed size tells the RecyclerView that content changes do not alter its own size.
        view.setHasFixedSize(true);

        ListSubscriber subscriber = new ListSubscriber(this);

        // Subscribing starts the first query on the io scheduler; later queries follow table
        // changes.
        source.subscribe(subscriber);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);

        // The first item's icon is tinted white; SRC_IN keeps the icon's shape and replaces its
        // colours.
        menu.getItem(0)
            .getIcon()
            .setColorFilter(getResources().getColor(R.color.colorWhite, null), PorterDuff.Mode.SRC_IN);

        // When system apps are already analysed, the item that shows the system-app notice is
        // hidden.
        if (AppHelper.shouldAnalyseSystemApps()) {
            menu.getItem(0).setVisible(false);
        }

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this activity.
        if (id == android.R.id.home) {
            finish();

            return true;
        }
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_info) {
            // The notice is shown as a long snackbar attached to the list view.
            View view = findViewById(R.id.recycler);
            String notice = getString(R.string.dashboard_warning_system_app);

            Snackbar.make(view, notice, Snackbar.LENGTH_LONG).show();

            return true;
        }

        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
