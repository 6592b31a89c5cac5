/*
 * Abstract home screen that binds to a scan service, starts scans of packages needing a rescan
 * when the scan button is clicked, and shows live counts from the scan database. onCreate wires
 * the views, binds the service and may trigger a component refresh. onResume opens two Room-backed
 * streams, one for per-category counts and one for a score-3 count, and onPause disposes both.
 * Scan progress arrives from the service as IntTriple values and goes through showProgress, which
 * animates the progress bar; the triple (0, -1, -1) marks the end and leads to the button reset.
 * Subclasses supply the service class, the binder conversion, scheduling, the theme and the target
 * activities.
 */
package app.core.ui;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.core.BaseApplication;
import app.dashboard.IntTriple;
import app.dashboard2.AppComponents;
import app.dashboard2.ProgressAnimation;
import app.dashboard2.StalePackageLoader;
import app.network.tasks.AppHelper;
import app.packages.dao.NullableIntQuery;
import app.packages.dao.PackageDao;
import app.packages.dao.PackageEntriesLoader;
import app.packages.dao.PackageStatsLoader;
import app.packages.dao.ResultDao;
import app.scan.ScanService;

import com.zenvodor.egambit.common.activities.DashboardActivity;
import com.zenvodor.egambit.enterprise.R;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BaseScanActivity extends AppCompatActivity {

    /**
     * Null until the service connects, and null again after it disconnects; the scan click handler
     * checks it before any use.
     */
    public ScanService scanService;
    /**
     * Live only while resumed: onResume sets it to the stats stream and onPause disposes and
     * clears it.
     */
    public Disposable scanSubscription = null;
    /**
     * Same lifecycle as scanSubscription, but for the score-3 count stream.
     */
    public Disposable toastSubscription = null;
    /**
     * The bundle passed to onCreate, kept because the service connects only later and then needs
     * to know whether a scan was running before the restart.
     */
    public Bundle savedState = null;

    /**
     * Built during field initialisation through the overridable factory below, so an override runs
     * before any subclass fields are assigned.
     */
    public ServiceConnection serviceConnection = createServiceConnection();

    public ServiceConnection createServiceConnection() {
        return new ScanServiceConnection();
    }

    /**
     * After a restore with a running scan, rejoins that scan's progress stream as soon as the
     * service connects.
     */
    public class ScanServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            scanService = bindScanService(service);
            scanService.toString();
            // Both checks are needed: savedState is null on a fresh start, and the flag exists
            // only in bundles written by onSaveInstanceState.
            if (savedState != null && savedState.getBoolean("scan_is_running")) {
                Flowable<IntTriple> progressStream = scanService.progressStream()
                        .observeOn(AndroidSchedulers.mainThread());
                // Only triples whose first value is 0 reach showProgress.
                Flowable<IntTriple> filtered = progressStream.filter(new Predicate<IntTriple>() {
                    @Override
                    public boolean test(IntTriple progress) {
                        return progress.first == 0;
                    }
                }).observeOn(AndroidSchedulers.mainThread());
                // When the stream ends, the (0, -1, -1) end marker makes showProgress fill the bar
                // and later reset the scan button.
                Action onTerminate = new Action() {
                    public void run() {
                        showProgress(new IntTriple(0, -1, -1));
                        Completable.fromAction(new Action() {
                            @Override
                            public void run() {
                                showProgress(new IntTriple(0, -1, -1));
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
                    }
                };
                // run onTerminate when the stream completes or fails
                filtered.doOnTerminate(onTerminate)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<IntTriple>() {
                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onError(Throwable t) {
                                Log.e("MainActivity", "onError: " + t.getMessage());
                            }

                            @Override
                            public void onNext(IntTriple progress) {
                                showProgress(progress);
                            }

                            @Override
                            public void onSubscribe(Subscription s) {
                                // Without a request nothing is delivered.
                                s.request(Long.MAX_VALUE);
                            }
                        });
            }

        }

        public void onServiceDisconnected(ComponentName name) {
            // Until the service connects again, a scan click does nothing.
            scanService = null;
        }
    }

    /**
     * Subclasses turn the raw binder into their ScanService type; the result is stored in
     * scanService and used for every scan.
     */
    public abstract <T extends ScanService> T bindScanService(IBinder service);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for ScanServiceConnection, because bindService is asynchronous and
        // onServiceConnected runs after onCreate returns.
        savedState = savedInstanceState;
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.toString();
            setSupportActionBar(toolbar);
        }

        // Which layout variant was inflated is decided by whether it has deviceSecurityBtn; only
        // then are the three navigation buttons wired, each growing on focus and shrinking back
        // when focus leaves.
        boolean isCompact = findViewById(R.id.deviceSecurityBtn) != null;
        if (isCompact) {
            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    final Animation animation;
                    if (hasFocus) {
                        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow_130);
                    } else {
                        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow130_out);
                    }
                    v.startAnimation(animation);
                }
            };

            View deviceSecurityBtn = findViewById(R.id.deviceSecurityBtn);
            deviceSecurityBtn.setOnFocusChangeListener(focusChangeListener);
            deviceSecurityBtn.setOnClickListener(new OpenGlobalActivityListener(this));

            View detailsBtn = findViewById(R.id.detailsBtn);
            detailsBtn.setOnFocusChangeListener(focusChangeListener);
            detailsBtn.setOnClickListener(new OpenAllPackagesListener(this));

            View settingsBtn = findViewById(R.id.settingsBtn);
            settingsBtn.setOnFocusChangeListener(focusChangeListener);
            settingsBtn.setOnClickListener(new OpenSettingsListener(this));
        }


        // Scheduling runs on every creation of the activity and again on each scan click.
        scheduleScan(getApplicationContext());

        // Binding completes later, so scanService stays null until onServiceConnected; onDestroy
        // undoes this bind.
        bindService(new Intent(this, getServiceClass()),
                serviceConnection, Context.BIND_ABOVE_CLIENT);

        final ProgressBar progressBar = findViewById(R.id.progressBar);

        View motd = findViewById(R.id.motd);
        motd.setSelected(true);

        final AppComponents components = BaseApplication.components;

        View circle = findViewById(R.id.circle);

        final View button = circle.findViewById(R.id.button);
        final LinearLayout linearLayout = circle.findViewById(R.id.linearLayoutButton);

        // The scanButton image is looked up inside the focused view; when it is not found there,
        // focus changes animate nothing.
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                final View scanButton = v.findViewById(R.id.scanButton);
                if (scanButton != null) {
                    final Animation animation;
                    if (hasFocus) {
                        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow_130);
                    } else {
                        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow130_out);
                    }
                    scanButton.startAnimation(animation);
                }

            }
        });
        // Runs one manual scan: find packages needing a scan, then either report that all are up
        // to date or scan them while showing progress, and re-enable the button at the end.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before the service connects or after it disconnects does nothing, and
                // the button stays enabled.
                if (scanService == null) {
                    return;
                }

                // Stays disabled for the whole scan; onComplete or onError below re-enable it, and
                // onSaveInstanceState reads a disabled button as a running scan.
                button.setEnabled(false);

                scheduleScan(getApplicationContext());
                // Write to preferences that the first scan is done
                SharedPreferences.Editor editor = AppComponents.preferences.edit();
                editor.putBoolean(getString(R.string.first_scan_done_key), true);
                editor.apply();
                editor.commit();
                // refresh the resume button
                updateResumeButton();

                // 1 when system apps are analysed, else 0; the query keeps only packages whose
                // status is at most this value.
                final int minStatus = AppHelper.shouldAnalyseSystemApps() ? 1 : 0;

                // Cutoff 30 minutes before now, so a request stamped at or before it counts as
                // expired. E.g. now = 3,600,000 ms gives 1,800,000 ms; a request stamped 2,400,000
                // is newer, so it blocks a rescan unless its status is 9.
                final long deadline = System.currentTimeMillis()
                        - TimeUnit.MINUTES.toMillis(30);

                PackageDao packageDao = (PackageDao) AppComponents.getScanDatabase().getPackageDao();
                // packages without a result and without a recent, still valid request
                RoomSQLiteQuery staleQuery = RoomSQLiteQuery.acquire("SELECT packages.* FROM packages LEFT JOIN requests ON requests.packageId = packages.packageId LEFT JOIN results ON results.packageId = packages.packageId WHERE results.resultId is null AND ( requests.requestId is null OR requests.status = 9 OR (requests.timestamp <= ?  AND  requests.status is not 6 AND requests.status is not 7))AND packages.status <= ?",
                        2);
                // Parameter 1 is the request cutoff and parameter 2 the status ceiling, matching
                // the order of the ? marks in the SQL.
                staleQuery.bindLong(1, deadline);
                staleQuery.bindLong(2, minStatus);

                // Loads the matching packages on a background scheduler, turns them into a list of
                // scans through StalePackageLoader, then subscribes to the scan step chosen below.
                RxRoom.createSingle(new PackageEntriesLoader(packageDao, staleQuery))
                        .subscribeOn(Schedulers.single())
                        .flatMap(new StalePackageLoader(components, minStatus))
                        .flatMapCompletable(new Function<List, Completable>() {
                            @Override
                            public Completable apply(List scans) {
                                // The bar's maximum starts as the number of scans; showProgress
                                // replaces it with the triple's second value on the first live
                                // update.
                                progressBar.setMax(scans.size());
                                progressBar.setProgress(0);

                                final Completable startScanStep;
                                // With nothing to scan, the up-to-date task runs on the main
                                // thread and no progress subscription is made.
                                if (scans.isEmpty()) {
                                    startScanStep = Completable.fromAction(new UpToDateTask(BaseScanActivity.this, components)).subscribeOn(AndroidSchedulers.mainThread());
                                } else {
                                    // The subscription starts before the scan does.
                                    // ScanCompleteTask disposes it once the scan step finishes or
                                    // fails.
                                    final Disposable subscription = scanService.progressStream()
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new ProgressConsumer(BaseScanActivity.this));

                                    // start the actual scans, then unsubscribe to the progress-stream
                                    startScanStep = scanService.scanPackages(scans, true)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .doOnTerminate(new ScanCompleteTask(BaseScanActivity.this, subscription));
                                }

                                return startScanStep;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable disposable) {

                            }

                            @Override
                            public void onComplete() {
                                // Re-enabled on either outcome so another scan can be started.
                                button.setEnabled(true);
                            }

                            @Override
                            public void onError(Throwable e) {
                                button.setEnabled(true);
                                // Any failure in the chain, from the query through the scan
                                // itself, is shown as a network-unreachable toast; when debugMode
                                // is set the exception message is shown as well.
                                Toast.makeText(getApplicationContext(), getString(R.string.package_activity_network_unreachable), Toast.LENGTH_LONG).show();
                                if (BaseApplication.debugMode) {
                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                                e.printStackTrace();
                            }
                        });
            }
        });

        // Posted so it runs after layout, since before that getHitRect yields an empty rectangle;
        // the delegate then sends touches anywhere inside linearLayout to the button, enlarging
        // its touch area.
        linearLayout.post(new Runnable() {
            @Override
            public void run() {
                final Rect rect = new Rect();

                linearLayout.getHitRect(rect);

                final TouchDelegate touchDelegate = new TouchDelegate(rect, button);

                linearLayout.setTouchDelegate(touchDelegate);
            }
        });

        final View goodIcon = findViewById(R.id.goodIcon);
        final View detectedIcon = findViewById(R.id.detectedIcon);
        final View badIcon = findViewById(R.id.badIcon);
        final View scheduledIcon = findViewById(R.id.scheduledIcon);
        final View unmeteredIcon = findViewById(R.id.unmeteredIcon);
        final View unknownIcon = findViewById(R.id.unknownIcon);

        // One listener instance is shared by all six icons.
        View.OnFocusChangeListener focusChangeListener = new FocusGrowListener(this);

        goodIcon.setOnClickListener(new OpenGoodPackagesListener(this));
        goodIcon.setOnFocusChangeListener(focusChangeListener);

        detectedIcon.setOnClickListener(new OpenDetectedPackagesListener(this));
        detectedIcon.setOnFocusChangeListener(focusChangeListener);

        badIcon.setOnClickListener(new OpenBadPackagesListener(this));
        badIcon.setOnFocusChangeListener(focusChangeListener);

        scheduledIcon.setOnClickListener(new OpenScheduledPackagesListener(this));
        scheduledIcon.setOnFocusChangeListener(focusChangeListener);

        unmeteredIcon.setOnClickListener(new OpenUnmeteredPackagesListener(this));
        unmeteredIcon.setOnFocusChangeListener(focusChangeListener);

        unknownIcon.setOnClickListener(new OpenUnknownPackagesListener(this));
        unknownIcon.setOnFocusChangeListener(focusChangeListener);

        // A fresh start always refreshes the components; a restore skips the refresh when
        // just_a_rotate is true, which onSaveInstanceState always writes, so restoring from this
        // class's own state never refreshes. onErrorComplete swallows refresh errors.
        if (savedInstanceState != null) {
            boolean justARotate = savedInstanceState.getBoolean("just_a_rotate", false);
            if (!justARotate) {
                BaseApplication.components.refresh(this)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorComplete()
                        .subscribe();
            }
        } else {
            BaseApplication.components.refresh(this)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorComplete()
                    .subscribe();
        }

        if (BaseApplication.debugMode) {
            Toast.makeText(getApplicationContext(), "Welcome back", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called with the application context from onCreate and from each scan click.
     */
    public abstract void scheduleScan(Context context);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        boolean isDarkTheme = isDarkTheme();

        // Both branches act on item 0 of menu_main; a dark theme tints its icon white with SRC_IN,
        // keeping the icon's shape but replacing its colour.
        if (isDarkTheme) {
            Drawable icon = menu.getItem(0).getIcon();
            icon.setColorFilter(getResources().getColor(R.color.colorWhite, null), PorterDuff.Mode.SRC_IN);
        } else {
            // A light theme gives item 0 a custom action view instead; because that view takes the
            // touches itself it needs its own listener to open the global activity, and its fade
            // repeats without end.
            View actionView = getLayoutInflater().inflate(R.layout.menu_item_layout_global, null);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), getGlobalActivity());
                    startActivity(intent);
                }
            });
            menu.getItem(0).setActionView(actionView);

            // Create blinking animation
            Animation blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fading);
            blink.setRepeatCount(Animation.INFINITE);
            menu.getItem(0).getActionView().startAnimation(blink);
        }

        return true;
    }

    /**
     * Opened by the global menu item and by the light-theme action view.
     */
    public abstract Class<? extends Activity> getGlobalActivity();

    /**
     * Picks between the tinted icon and the blinking action view in the options menu.
     */
    public abstract boolean isDarkTheme();

    @Override
    public void onResume() {
        super.onResume();

        // refresh the resume button
        updateResumeButton();

        ConnectivityManager manager = (ConnectivityManager) BaseApplication.appContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            Log.e("ActivityMain", "onResume: ConnectivityManager is null!");
        } else {
            manager.isActiveNetworkMetered();
        }

        // Re-read on every resume, so a changed system-app setting applies to the counts at once.
        final int minStatus = AppHelper.shouldAnalyseSystemApps() ? 1 : 0;

        final TextView good = findViewById(R.id.good);
        final TextView detected = findViewById(R.id.detected);
        final TextView bad = findViewById(R.id.bad);
        final TextView scheduled = findViewById(R.id.scheduled);
        final TextView unmetered = findViewById(R.id.unmetered);
        final TextView unknown = findViewById(R.id.unknown);

        // The query returns (count, value, kind) rows: kind 1 has one row per result score,
        // including a null score for packages with no result; kind 2 has value 5 for result-less
        // packages whose request status is at most 5 and value 6 for status 6 or 7; kind 3 counts
        // result-less packages with no request or a status of 8 or more.
        PackageDao dao = (PackageDao) AppComponents.getScanDatabase().getPackageDao();
        // counts per result score, pending and unmetered requests, and packages not yet requested
        RoomSQLiteQuery statsQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) AS count, results.score AS value, 1 AS kind FROM packages LEFT JOIN results ON results.packageId = packages.packageId WHERE packages.status <= ? GROUP BY results.score UNION SELECT COUNT(*) AS count, 5 AS value, 2 AS kind FROM packages LEFT JOIN requests ON requests.packageId = packages.packageId LEFT JOIN results ON results.packageId = packages.packageId WHERE results.resultId IS NULL AND packages.status <= ? AND requests.status <= 5 UNION SELECT COUNT(*) AS count, 6 AS value, 2 AS kind FROM packages LEFT JOIN requests ON requests.packageId = packages.packageId LEFT JOIN results ON results.packageId = packages.packageId WHERE results.resultId IS NULL AND packages.status <= ? AND (requests.status = 6 OR requests.status = 7 ) UNION SELECT COUNT(*) AS count, 0 AS value, 3 AS kind FROM packages LEFT JOIN results ON results.packageId = packages.packageId LEFT JOIN requests ON requests.packageId = packages.packageId WHERE results.resultId IS NULL AND (requests.requestId IS NULL OR requests.status >= 8 ) AND packages.status <= ?",
                4);
        // The same status ceiling fills all four ? marks, one per UNION branch.
        long status = minStatus;
        statsQuery.bindLong(1, status);
        statsQuery.bindLong(2, status);
        statsQuery.bindLong(3, status);
        statsQuery.bindLong(4, status);
        // Room re-runs the query whenever packages, results or requests change; sample passes on
        // only the latest row list per 200 ms window, so a burst of writes gives one UI update,
        // handed to StatsTextBinder with the six text views.
        scanSubscription = RxRoom.createFlowable(dao.database, false, new String[]{"packages", "results", "requests"}, new PackageStatsLoader(dao, statsQuery))
                .sample(200L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StatsTextBinder(this, good, detected, bad, scheduled, unmetered, unknown));

        // Computed the same way as minStatus above.
        final int analyseSystemApps = AppHelper.shouldAnalyseSystemApps() ? 1 : 0;

        View badToast = findViewById(R.id.badToast);
        final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fading);
        // A repeat count of 5 plays the fade six times in all.
        animation.setRepeatCount(5);

        ResultDao resultDao = (ResultDao) AppComponents.getScanDatabase().getStatsDao();
        // Counts results with score 3 whose package is within the status ceiling; a result with no
        // matching package has a null status and fails the filter.
        RoomSQLiteQuery badQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM results LEFT JOIN packages ON results.packageId = packages.packageId WHERE results.score = 3 AND packages.status <= ?",
                1);
        badQuery.bindLong(1, analyseSystemApps);
        // Same change-driven, 200 ms sampled pattern as the stats stream; each count goes to
        // CountAnimator along with badToast and the fade.
        toastSubscription = RxRoom.createFlowable(resultDao.db, false, new String[]{"results", "packages"}, new NullableIntQuery(resultDao, badQuery))
                .sample(200L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CountAnimator(this, badToast, animation));

        // With KEEP, work of this name that is already enqueued or running is left alone, so
        // repeated resumes add no second copy.
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(BaseApplication.components.getWorkName(),
                ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(
                        BaseApplication.components.getWorkerClass()
                ).build());

        TextView motD = findViewById(R.id.motd);
        SharedPreferences sharedPreferences = AppComponents.preferences;

        // A missing motd key shows as blank text.
        String motdString = sharedPreferences.getString("motd", "");
        motD.setText(motdString);

        // Rebuilds the options menu, rerunning onCreateOptionsMenu so its theme-dependent setup
        // follows the current isDarkTheme.
        invalidateOptionsMenu();
    }

    /**
     * Shows the resume button once the first-scan flag is stored, fading it in over one second
     * only when it is INVISIBLE so repeated calls do not restart the fade; until then it stays
     * invisible at zero alpha, so the later fade starts from transparent. Layouts without the
     * button are skipped.
     */
    public void updateResumeButton() {
        View resumeButton = findViewById(R.id.resume);
        if (resumeButton != null) {
            SharedPreferences sharedPreferences = AppComponents.preferences;
            boolean firstScanDone = sharedPreferences.getBoolean(getString(R.string.first_scan_done_key), false);

            if (firstScanDone) {
                if (resumeButton.getVisibility() == View.INVISIBLE) {
                    resumeButton.setVisibility(View.VISIBLE);
                    resumeButton.animate().alpha(1f).setDuration(1000);
                }
            } else {
                resumeButton.setAlpha(0f);
                resumeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opened by the settings menu item.
     */
    public abstract Class<? extends Activity> getSettingsActivity();

    /**
     * Restores the idle look: stops any animation on the scan image, shows it again and puts back
     * the scan label; called by ScanCompleteTask and after the end-marker delay in showProgress.
     */
    public void resetScanButton() {
        // Reset scan-button ...
        final ConstraintLayout circle = findViewById(R.id.circle);
        final ImageView scanButton = circle.findViewById(R.id.scanButton);
        final TextView scanText = circle.findViewById(R.id.scanText);

        scanButton.clearAnimation();
        scanButton.setVisibility(View.VISIBLE);

        scanText.setText(getString(R.string.main_activity_button_scan));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final Intent intent;
        switch (item.getItemId()) {
            case R.id.action_global:
                    intent = new Intent(this, getGlobalActivity());
                    startActivity(intent);
                return true;

            case R.id.action_details:
                intent = new Intent(this, DashboardActivity.class);
                intent.putExtra("filter", 0);
                startActivity(intent);
                return true;

            case R.id.action_settings:
                intent = new Intent(this, getSettingsActivity());
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disposing stops the Room streams while paused, and clearing the fields lets onResume
        // start fresh ones.
        if (scanSubscription != null) {
            if (!scanSubscription.isDisposed()) {
                scanSubscription.dispose();
            }
            scanSubscription = null;
        }
        if (toastSubscription != null) {
            if (!toastSubscription.isDisposed()) {
                toastSubscription.dispose();
            }
            toastSubscription = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Always true, so any later onCreate with this bundle skips the component refresh.
        outState.putBoolean("just_a_rotate", true);
        // The scan button stays disabled while a scan it started runs; the service connection
        // reads this to rejoin that scan's progress.
        outState.putBoolean("scan_is_running", !findViewById(R.id.button).isEnabled());
    }

    /**
     * Renders one progress triple: (0, -1, -1) is the end marker, and any other triple is a live
     * update whose second value is the total and whose third is the current count.
     */
    @SuppressWarnings("deprecation")
    public void showProgress(IntTriple progress) {
        final ConstraintLayout circle = findViewById(R.id.circle);

        int id = progress.first;

        final ProgressBar progressBar = circle.findViewById(R.id.progressBar);
        final ImageView scanButton = circle.findViewById(R.id.scanButton);
        final TextView scanText = circle.findViewById(R.id.scanText);

        // End marker: the bar animates from its current value to its maximum over one second;
        // delay holds back only the completion signal, so resetScanButton runs about two seconds
        // after the fill starts.
        if (id == 0 && progress.second == progress.third && progress.third == -1) {
            final Completable fillProgress =
                    Completable.fromAction(new Action() {
                        @Override
                        public void run() {
                            Animation animation = new ProgressAnimation(progressBar, progressBar.getProgress(), progressBar.getMax());
                            animation.setDuration(1000);
                            progressBar.startAnimation(animation);
                        }
                    }
                    ).subscribeOn(AndroidSchedulers.mainThread());
            // reset the scan button after a two-second delay
            fillProgress.delay(2L, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new CompletableObserver() {
                                @Override
                                public void onComplete() {
                                    // Reset scan-button ...
                                    resetScanButton();
                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onSubscribe(Disposable disposable) {

                                }
                            });
        } else {
            // The first live triple of a scan still finds the scan image visible, so it sets the
            // maximum from second, hides the image and switches the label; later triples skip
            // this, and the maximum stays fixed for the rest of the scan.
            if (scanButton.getVisibility() != View.GONE) {
                progressBar.setMax(progress.second);

                scanButton.clearAnimation();
                scanButton.setVisibility(View.GONE);

                scanText.setText(getString(R.string.main_activity_button_scanning));
                scanText.setSelected(true);
            }

            // Each update animates linearly over one second from the bar's current progress toward
            // third. E.g. a first triple (0, 10, 3) sets the maximum to 10 and animates toward 3.
            Animation animation = new ProgressAnimation(progressBar, progressBar.getProgress(), progress.third);
            animation.setDuration(1000);
            animation.setInterpolator(new LinearInterpolator());
            progressBar.startAnimation(animation);
        }
    }

    /**
     * The service class onCreate binds to; its binder is what bindScanService receives.
     */
    public abstract Class<? extends Service> getServiceClass();

    }
