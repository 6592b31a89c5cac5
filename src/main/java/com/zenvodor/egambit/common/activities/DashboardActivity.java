package com.zenvodor.egambit.common.activities;

import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.b.c.g_2;
import b.u.l;

import c.b.a.c.x.o;

import app.core.BaseApplication;
import app.core.ui.ListSubscriber;
import app.dashboard2.AppComponents;
import app.dashboard2.DashboardAdapter;
import app.network.tasks.AppHelper;
import app.packages.dao.AllPackagesCallable;
import app.packages.dao.PackageDaoImpl;
import app.packages.dao.PackagesByScoreCallable;
import app.packages.dao.ScheduledPackagesCallable;
import app.packages.dao.UnknownPackagesCallable;
import app.packages.dao.UnmeteredPackagesCallable;
import app.packages.dao.UserPackagesCallable;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.zenvodor.egambit.enterprise.R;

import d.b.f_2;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Lists packages from a database query chosen by the "filter" extra. The "extra" value is the
 * score for filter 1 and a selector for filter 2.
 */
public class DashboardActivity extends g_2 {

    public DashboardAdapter adapter;


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);

        f_2 source;
        String title = getString(R.string.dashboard_activity_title);

        // 1 when system apps are analysed, else 0. In the bound queries it is the upper limit on
        // packages.status: 0 keeps status 0 rows, 1 also admits status 1.
        int showSystemApps = AppHelper.shouldAnalyseSystemApps() ? 1 : 0;

        // Missing extras default to filter 0 (the full list) and score 1.
        int minScore = getIntent().getIntExtra("extra", 1);
        int listFilter = getIntent().getIntExtra("filter", 0);

        /*
         * Pick the live query matching the requested list filter.
         */
        if (listFilter == 0) {
            f_2 allPackages;
            // Without system apps, only statuses 0 and 2 are listed; with them, every status
            // except 999.
            if (showSystemApps == 0) {
                PackageDaoImpl packageDao = (PackageDaoImpl) AppComponents.getDatabase().packageDao();
                b.u.j query = b.u.j.c("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE packages.status = 0 OR packages.status = 2 ORDER BY packages.status ASC, results.score DESC, packages.label ASC",
                        0);
                allPackages = l.a(packageDao.database, false, new String[]{"packages", "results", "requests"}, new UserPackagesCallable(packageDao, query));
            } else {
                PackageDaoImpl packageDao = (PackageDaoImpl) AppComponents.getDatabase().packageDao();
                b.u.j query = b.u.j.c("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE packages.status != 999 ORDER BY packages.status ASC, results.score DESC, packages.label ASC",
                        0);
                allPackages = l.a(packageDao.database, false, new String[]{"packages", "results", "requests"}, new AllPackagesCallable(packageDao, query));
            }
            // Every branch ends with the same scheduler and the same 200 ms step; keep them
            // identical so the lists behave alike.
            source = allPackages.i(d.b.e0.a_2.c_4).e(200L, TimeUnit.MILLISECONDS);
        } else if (listFilter == 1) {
            PackageDaoImpl packageDao = (PackageDaoImpl) AppComponents.getDatabase().packageDao();
            // The count passed after each SQL string equals its number of ? placeholders (0, 1 or
            // 2). Keep the two in step when editing a query.
            b.u.j query = b.u.j.c("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE results.score = ? AND packages.status <= ? ORDER BY packages.status ASC, packages.label ASC",
                    2);
            // Bind indexes are 1-based: index 1 is results.score and index 2 is the
            // packages.status limit.
            query.d(1, minScore);
            query.d(2, showSystemApps);
            source = l.a(packageDao.database, false, new String[]{"packages", "results", "requests"}, new PackagesByScoreCallable(packageDao, query))
                    .i(d.b.e0.a_2.c_4).e(200L, TimeUnit.MILLISECONDS);

            // Scores other than 1, 2 or 3 keep the default dashboard title.
            if (minScore == 1) {
                title = getString(R.string.package_activity_good);
            } else if (minScore == 2) {
                title = getString(R.string.package_activity_detected);
            } else if (minScore == 3) {
                title = getString(R.string.package_activity_bad);
            }
        } else {
            int titleId;
            // Any filter other than 0, 1 or 2 lists unknown packages: no result and either no
            // request or a request with status 8 or higher.
            if (listFilter != 2) {
                PackageDaoImpl packageDao = (PackageDaoImpl) AppComponents.getDatabase().packageDao();
                b.u.j query = b.u.j.c("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE results.resultId IS NULL AND (requests.requestId IS NULL OR requests.status >= 8 ) AND packages.status <= ? ORDER BY packages.status ASC, requests.status DESC, packages.label ASC",
                        1);
                query.d(1, showSystemApps);
                source = l.a(packageDao.database, false, new String[]{"packages", "results", "requests"}, new UnknownPackagesCallable(packageDao, query))
                        .i(d.b.e0.a_2.c_4).e(200L, TimeUnit.MILLISECONDS);
                titleId = R.string.package_activity_unknown;
            } else if (minScore == 5) {
                PackageDaoImpl packageDao = (PackageDaoImpl) AppComponents.getDatabase().packageDao();
                b.u.j query = b.u.j.c("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE results.packageId IS NULL AND packages.status <= ? AND requests.status <= 5 ORDER BY packages.status ASC, requests.status ASC, packages.label ASC",
                        1);
                query.d(1, showSystemApps);
                source = l.a(packageDao.database, false, new String[]{"packages", "results", "requests"}, new ScheduledPackagesCallable(packageDao, query))
                        .i(d.b.e0.a_2.c_4).e(200L, TimeUnit.MILLISECONDS);
                titleId = R.string.package_activity_scheduled;
            } else {
                PackageDaoImpl packageDao = (PackageDaoImpl) AppComponents.getDatabase().packageDao();
                b.u.j query = b.u.j.c("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE results.packageId IS NULL AND packages.status <= ? AND (requests.status = 6 OR requests.status = 7 ) ORDER BY packages.status ASC, packages.label ASC",
                        1);
                query.d(1, showSystemApps);
                source = l.a(packageDao.database, false, new String[]{"packages", "results", "requests"}, new UnmeteredPackagesCallable(packageDao, query))
                        .i(d.b.e0.a_2.c_4).e(200L, TimeUnit.MILLISECONDS);
                titleId = R.string.package_activity_unmetered;
            }

            title = getString(titleId);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.toString();
            toolbar.setTitle(title);
            q().x(toolbar);
            r().m(true);
            r().n(true);

            try {
                // getDeclaredField looks only at the runtime class. A Toolbar subclass, or a
                // toolbar without this private field, lands in the catch, and the title then does
                // not scroll.
                Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
                f.setAccessible(true);
                TextView titleTextView = (TextView) f.get(toolbar);

                titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                titleTextView.setFocusable(true);
                titleTextView.setFocusableInTouchMode(true);
                // A marquee runs only while the view is focused or selected, so both are set. A
                // repeat limit of -1 scrolls forever.
                titleTextView.requestFocus();
                titleTextView.setSingleLine(true);
                titleTextView.setSelected(true);
                titleTextView.setMarqueeRepeatLimit(-1);
                // Focus moves from the title to the list for keyboard and D-pad navigation.
                titleTextView.setNextFocusDownId(R.id.recycler);
                titleTextView.setNextFocusForwardId(R.id.recycler);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // Without access to the title view the title simply does not scroll.
            }
        }

        adapter = new DashboardAdapter();
        RecyclerView view = findViewById(R.id.recycler);
        view.setLayoutManager(new LinearLayoutManager(BaseApplication.appContext));
        view.setAdapter(adapter);
        view.setHasFixedSize(true);

        ListSubscriber subscriber = new ListSubscriber(this);

        // source is assigned on every filter branch, so it is never null here.
        source.a(subscriber);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);

        // getColor with a theme argument needs API 23 or later. The first menu item is hidden when
        // system apps are already analysed.
        menu.getItem(0)
            .getIcon()
            .setColorFilter(getResources().getColor(R.color.colorWhite, null), PorterDuff.Mode.SRC_IN);

        if (AppHelper.shouldAnalyseSystemApps()) {
            menu.getItem(0).setVisible(false);
        }

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation just closes this screen.
        if (id == android.R.id.home) {
            finish();

            return true;
        }
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_info) {
            View view = findViewById(R.id.recycler);
            String notice = getString(R.string.dashboard_warning_system_app);

            /*
             * Walk up the view hierarchy looking for a CoordinatorLayout or the content
             * frame to host the snackbar, remembering the last FrameLayout on the way.
             */
            ViewGroup parentGroup = null;
            // The walk stops at the first CoordinatorLayout or the android.R.id.content frame.
            // Otherwise it keeps the last FrameLayout met on the way up, which is the one nearest
            // the root.
            while (true) {
                if (view instanceof CoordinatorLayout) {
                    parentGroup = (ViewGroup) view;
                    break;
                }
                if (view instanceof FrameLayout) {
                    if (view.getId() == android.R.id.content) {
                        parentGroup = (ViewGroup) view;
                        break;
                    }
                    parentGroup = (ViewGroup) view;
                }
                if (view != null) {
                    ViewParent parent = view.getParent();
                    if (parent instanceof View) {
                        view = (View) parent;
                    } else {
                        view = null;
                    }
                }
                if (view == null) {
                    break;
                }
            }
            // Also reached when R.id.recycler is not found, since the walk starts from null.
            if (parentGroup == null) {
                throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
            }

            LayoutInflater inflater = LayoutInflater.from(parentGroup.getContext());
            TypedArray styleAttributes = parentGroup.getContext().obtainStyledAttributes(Snackbar.r);
            int firstStyleId = styleAttributes.getResourceId(0, -1);
            int secondStyleId = styleAttributes.getResourceId(1, -1);
            styleAttributes.recycle();

            // Both of the first two styled attributes must resolve for the material layout; if
            // either is missing (-1), the design layout is used.
            boolean materialStyle = firstStyleId != -1 && secondStyleId != -1;
            SnackbarContentLayout content = (SnackbarContentLayout) inflater.inflate(materialStyle
                    ? R.layout.mtrl_layout_snackbar_include
                    : R.layout.design_layout_snackbar_include, parentGroup, false);

            Snackbar bar = new Snackbar(parentGroup, content, content);
            ((SnackbarContentLayout) bar.c_4.getChildAt(0)).getMessageView().setText(notice);
            bar.e = 0;

            o manager = o.b();
            int duration = bar.i();
            o.b_2 callback = bar.m_2;
            // Both branches read and change manager.c and manager.d only while holding manager.a.
            synchronized (manager.a) {
                if (manager.c(callback)) {
                    o.c_2 record = manager.c;
                    record.b = duration;
                    manager.b.removeCallbacksAndMessages(record);
                    manager.g(manager.c);
                } else {
                    if (manager.d(callback)) {
                        manager.d.b = duration;
                    } else {
                        manager.d = new o.c_2(duration, callback);
                    }
                    o.c_2 record = manager.c;
                    if (record == null || !manager.a(record, 4)) {
                        manager.c = null;
                        manager.h();
                    }
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
