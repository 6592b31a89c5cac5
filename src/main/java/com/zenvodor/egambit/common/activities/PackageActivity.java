/*
 * Builds the detail screen for one installed package from a DashboardEntry passed in the "resume"
 * intent extra. onCreate colors the header and star bar from the entry's package status, scan
 * record and network request, then adds three expandable cards whose bodies are built on an IO
 * thread by Rx Singles and attached on the main thread. refreshScan re-submits the package for
 * scanning, reloads its joined row from the Room database and restarts this activity with the
 * fresh entry. Static helpers chain D-pad focus between the generated views and read the bundled
 * Permissions.json that places permissions without a platform group.
 */
package com.zenvodor.egambit.common.activities;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import app.core.BaseApplication;
import app.dashboard.ApkInfo;
import app.dashboard.DashboardEntry;
import app.model.AndroidPackage;
import app.dashboard2.AppComponents;
import app.dashboard2.RequestedPermission;
import app.core.ui.FocusHighlightListener;
import app.core.ui.MenuItemVisibilityConsumer;
import app.ui.ExpandableCardView;
import app.ui.PermissionGroupView;
import app.packages.dao.PackageDao;
import app.packages.dao.PackageDetailsLoader;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenvodor.egambit.common.views.StarLayoutView;
import com.zenvodor.egambit.enterprise.R;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Shows the details of an installed application:
//  (1) its background color follows the scan state recorded for the application
//  (2) a star bar reflects the recorded scan rating
//  (3) expandable cards show advice about the application, its permissions and extra details
//  such as size, hashes and its certificate.
public class PackageActivity extends AppCompatActivity {

    /**
     * Generated once when the class loads, so these IDs are the same for every instance; the
     * advanced ID is also the D-pad down target of the details floating button in onCreate.
     */
    public static int adviceViewId = View.generateViewId();
    public static int permissionsViewId = View.generateViewId();
    public static int advancedViewId = View.generateViewId();
    public static String TAG = "PackageActivity";
    /**
     * Time of the last accepted refresh; refreshScan ignores calls made within 8000 ms of it, and
     * onCreate backdates it by seven seconds.
     */
    public Calendar lastRefresh;
    /**
     * Read by the advice card's key listener, which expands or collapses it on D-pad up or down;
     * null-checked there because a layout may lack the app bar.
     */
    public AppBarLayout appBarLayout;
    /**
     * The entry shown on screen, read from the intent in onCreate and replaced by refreshScan just
     * before the activity restarts.
     */
    public DashboardEntry scanResult;
    /**
     * Set in onCreate before any card is added; the permissions and advanced cards read its
     * targetSdkVersion, flags and package name on their background threads.
     */
    public ApplicationInfo appInfo;

    /**
     * Adds the advice card as a hidden shell at once, then fills it asynchronously with the label
     * for the recorded score; scanResult.scanRecord must be present.
     */
    public final void addAdviceCard(final LinearLayout linearLayout) {
        //-----------------------------------------------------------
        //Extracting the last time where the package was scanned.

        long timeInMilliseconds = scanResult.scanRecord.timestamp;
        // The scan timestamp is in epoch milliseconds, so it can go straight into Date.
        Date resultDate = new Date(timeInMilliseconds);

        // Formatted in the device's default time zone, for example "2020-01-31 14:05:09" inside
        // the title's parentheses.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String updateTime = sdf.format(resultDate);

        //-----------------------------------------------------------
        //Using the package time stamp to set the title name and assigning id to it.

        String title = String.format("%s (%s)", getString(R.string.package_activity_advice), updateTime);

        // The fixed ID lets other views target this card for focus.
        final ExpandableCardView card = new ExpandableCardView(this, title);
        card.setId(adviceViewId);
        linearLayout.addView(card);
        // Stays hidden until onSuccess below delivers a body, so an empty card is never drawn.
        card.setVisibility(View.GONE);

        // D-pad up and down are forwarded to the app bar; other keys are ignored.
        card.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (appBarLayout != null)
                        appBarLayout.setExpanded(true, true);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (appBarLayout != null)
                        appBarLayout.setExpanded(false, true);
                }
                // Returning false leaves the key unconsumed, so normal focus movement still
                // happens after the app bar changes.
                return false;
            }
        });

        // Only a string lookup happens off the main thread; the result is delivered on the main
        // thread, where the card is changed.
        new Single<TextView>() {
            @Override
            public void subscribeActual(SingleObserver<? super TextView> observer) {
                TextView tv = new TextView(PackageActivity.this);
                int labelId;
                // Only states 1, 2 and 3 have a label. The default returns without calling
                // observer.onSuccess, so the subscriber never gets a view.
                switch (scanResult.scanRecord.score) {
                    case 1:
                        labelId = R.string.package_activity_good;
                        break;
                    case 2:
                        labelId = R.string.package_activity_detected;
                        break;
                    case 3:
                        labelId = R.string.package_activity_bad;
                        break;
                    default:
                        return;
                }
                tv.setText(getString(labelId));
                observer.onSuccess(tv);
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<TextView>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(TextView textView) {
                        // Runs on the main thread because of observeOn, so the card's views can be
                        // changed here.
                        card.setBodyView(textView);
                        card.setVisibility(View.VISIBLE);
                        // Simulates a tap on the card's title bar so the advice card acts as if
                        // the user had clicked it once it appears.
                        card.titleBar.callOnClick();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure leaves the card hidden, since only onSuccess makes it visible.
                        Log.e(PackageActivity.TAG, "buildAdviceCardView onError: " + e);
                    }

                });
    }

    /**
     * Adds the permissions card hidden, then on an IO thread sorts the package's requested
     * permissions into group buckets; on the main thread it renders one PermissionGroupView per
     * non-empty bucket in a fixed order.
     */
    public final void addPermissionsCard(LinearLayout linearLayout) {
        final ExpandableCardView card = new ExpandableCardView(this, getString(R.string.package_activity_permissions));
        card.setId(permissionsViewId);
        card.setVisibility(View.GONE);
        linearLayout.addView(card);

        // Emits a map from group name to requested permissions; every bucket exists before any
        // lookup, so a lookup misses only for a group name outside the known set.
        new Single<HashMap<String, List<RequestedPermission>>>() {
            @Override
            public void subscribeActual(SingleObserver<? super HashMap<String, List<RequestedPermission>>> observer) {
                int sdkVersion = Build.VERSION.SDK_INT;
                PackageManager packageManager = PackageActivity.this.getPackageManager();
                HashMap<String, List<RequestedPermission>> permissionsByGroup = new HashMap<>();
                // Pre-creating a list per known group means a permission whose group is not in
                // this set gets a null list, throws NullPointerException on add and goes through
                // the fallback below.
                for (String group : PackageActivity.this.getPermissionGroups()) {
                    permissionsByGroup.put(group, new ArrayList<>());
                }
                // "others" collects unplaced permissions whose names start with
                // "android.permission".
                permissionsByGroup.put("others", new ArrayList<>());
                // HashMap allows a null key; this bucket collects unplaced permissions with any
                // other name prefix.
                permissionsByGroup.put(null, new ArrayList<>());
                PackageInfo packageInfo;
                try {
                    // Looks the package up again by name with GET_PERMISSIONS, since the stored
                    // entry does not carry its requested permissions.
                    packageInfo = packageManager.getPackageInfo(scanResult.packageInfo.name, PackageManager.GET_PERMISSIONS);
                } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                    // If the package has been removed, the still-empty buckets are emitted, so the
                    // card shows the empty-set sign instead of failing.
                    observer.onSuccess(permissionsByGroup);
                    return;
                }

                // The two arrays run in parallel: requestedPermissionsFlags[i] holds the grant
                // bits for requestedPermissions[i].
                String[] permissionsArray = packageInfo.requestedPermissions;
                int[] permissionsFlagArray = packageInfo.requestedPermissionsFlags;
                int targetSdkVersion = appInfo.targetSdkVersion;

                // A package that requests nothing has a null array; the empty buckets are then
                // emitted as they are.
                if (permissionsArray != null) {
                    JSONObject permissionsJson;
                    try {
                        // Only the first object of the asset's top-level array is used as the
                        // name-to-group map; a parse failure leaves an empty map, so every
                        // ungrouped permission then throws on getString and takes the fallback
                        // path.
                        permissionsJson = new JSONArray(loadPermissionsJson(PackageActivity.this)).getJSONObject(0);
                    } catch (JSONException jsonException) {
                        permissionsJson = new JSONObject();
                    }
                    // Each requested permission ends in exactly one bucket unless the fallback
                    // itself throws NullPointerException, in which case it is dropped silently.
                    for (int i = 0; i < permissionsArray.length; i++) {
                        try {
                            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionsArray[i], PackageManager.GET_META_DATA);
                            int permissionProtectionLevel;
                            // From P the base protection comes from getProtection(); before that
                            // the deprecated field also holds flag bits, which the mask strips to
                            // leave only the base level.
                            if (sdkVersion >= Build.VERSION_CODES.P) {
                                permissionProtectionLevel = permissionInfo.getProtection();
                            } else {
                                permissionProtectionLevel = permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                            }
                            String groupName = permissionInfo.group;
                            List<RequestedPermission> groupList;
                            if (groupName == null) {
                                // Permissions without a platform group are mapped through Permissions.json
                                groupList = permissionsByGroup.get(permissionsJson.getString(permissionsArray[i]));
                            } else {
                                // A platform group outside the eleven listed returns null here, so
                                // the add below throws and the permission is moved to "others" or
                                // the null bucket.
                                groupList = permissionsByGroup.get(groupName);
                            }
                            // Normal-protection permissions count as granted whatever the flags
                            // say; any other level needs the REQUESTED_PERMISSION_GRANTED bit, so
                            // a dangerous permission with flags 0 reads as not granted.
                            boolean granted = permissionProtectionLevel == PermissionInfo.PROTECTION_NORMAL
                                    || (permissionsFlagArray[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                            // The app's target SDK goes with every entry so the row view can take
                            // it into account.
                            groupList.add(new RequestedPermission(permissionsArray[i], granted, permissionProtectionLevel, targetSdkVersion));
                        } catch (NullPointerException | PackageManager.NameNotFoundException | JSONException error) {
                            // Unknown, unmapped or ungrouped permissions go to "others" or to the unnamed group
                            int permissionProtectionLevel = -1;
                            // Defaults for the fallback are level -1 and not granted; only the
                            // version lists below change them.
                            boolean granted = false;
                            // Only unknown-permission errors get the per-version fixups;
                            // null-group and JSON errors keep level -1.
                            if (error instanceof PackageManager.NameNotFoundException) {
                                // Permissions this platform version does not define are shown as normal ones
                                if (sdkVersion < Build.VERSION_CODES.O) {
                                    switch (permissionsArray[i]) {
                                        case "android.permission.REQUEST_COMPANION_USE_DATA_IN_BACKGROUND":
                                        case "android.permission.REQUEST_COMPANION_RUN_IN_BACKGROUND":
                                        case "android.permission.MANAGE_OWN_CALLS":
                                        case "android.permission.REQUEST_DELETE_PACKAGES":
                                            granted = true;
                                            permissionProtectionLevel = 0;
                                            break;
                                    }
                                }
                                if (sdkVersion < Build.VERSION_CODES.P) {
                                    switch (permissionsArray[i]) {
                                        case "android.permission.NFC_TRANSACTION_EVENT":
                                        case "android.permission.FOREGROUND_SERVICE":
                                        case "android.permission.USE_FINGERPRINT":
                                        case "android.permission.USE_BIOMETRIC":
                                            granted = true;
                                            permissionProtectionLevel = 0;
                                            break;
                                    }
                                }
                            }
                            // Even in the fallback the real grant flag is ORed in, so a permission
                            // the platform flagged as granted still shows as granted.
                            try {
                                // Prefix test on the raw name, so "android.permission.X" goes to
                                // "others" and a custom name such as "com.example.perm.X" goes to
                                // the null bucket.
                                if (permissionsArray[i].startsWith("android.permission")) {
                                    permissionsByGroup.get("others").add(new RequestedPermission(permissionsArray[i], (granted || ((permissionsFlagArray[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)), permissionProtectionLevel, targetSdkVersion));
                                } else {
                                    permissionsByGroup.get(null).add(new RequestedPermission(permissionsArray[i], (granted || ((permissionsFlagArray[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)), permissionProtectionLevel, targetSdkVersion));
                                }
                            } catch (NullPointerException ignored) {
                            }
                        }
                    }
                }
                // Emits after the loop in every path that reaches the end, including when the
                // package requested nothing.
                observer.onSuccess(permissionsByGroup);
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<HashMap<String, List<RequestedPermission>>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(HashMap<String, List<RequestedPermission>> packageMapped) {
                        // Body container built fresh on the main thread and later handed to the
                        // card.
                        LinearLayout linearLayout = new LinearLayout(PackageActivity.this);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        boolean permissionsFound = false;
                        // getPermissionGroups returns a new ArrayList on each call, so appending
                        // "others" and null here does not touch any shared list.
                        ArrayList<String> permissions = (ArrayList<String>) PackageActivity.this.getPermissionGroups();
                        permissions.add("others");
                        permissions.add(null);
                        // Renders the listed groups in list order, then "others", then the unnamed
                        // group, so the display order never depends on HashMap iteration order.
                        for (String group : permissions) {
                            List<RequestedPermission> groupList = packageMapped.get(group);
                            // A null here means no bucket was ever created for the group; it is
                            // skipped without removal.
                            if (groupList == null) continue;
                            if (!groupList.isEmpty()) {
                                if (!permissionsFound) permissionsFound = true;
                                linearLayout.addView(new PermissionGroupView(PackageActivity.this, group, groupList));
                            }
                            // Each rendered key is removed so the following loop sees only keys
                            // outside the ordered list.
                            packageMapped.remove(group);
                        }
                        // Any remaining keys are rendered in map order after the ordered groups.
                        if (!packageMapped.isEmpty()) {
                            for (Map.Entry<String, List<RequestedPermission>> e : packageMapped.entrySet()) {
                                String group = e.getKey();
                                List<RequestedPermission> groupList = e.getValue();
                                if (!groupList.isEmpty()) {
                                    if (!permissionsFound) permissionsFound = true;
                                    linearLayout.addView(new PermissionGroupView(PackageActivity.this, group, groupList));
                                }
                            }
                        }
                        // When every bucket is empty, an empty-set sign stands in for the list so
                        // the card still has a body.
                        if (!permissionsFound) {
                            TextView nonePermissionsFound = new TextView(BaseApplication.appContext);
                            nonePermissionsFound.setText("\u2205");
                            linearLayout.addView(nonePermissionsFound);
                        }

                        // Every child, including the empty-set sign, becomes focusable with the
                        // highlight listener so D-pad users can step through the groups.
                        for (int i = 0; i < linearLayout.getChildCount(); i++) {
                            View permissionsView = linearLayout.getChildAt(i);
                            permissionsView.setFocusable(true);
                            permissionsView.setOnFocusChangeListener(new FocusHighlightListener(PackageActivity.this));
                        }

                        // The container itself is not focusable, so focus lands directly on its
                        // rows.
                        linearLayout.setFocusable(false);
                        card.setBodyView(linearLayout);
                        card.setVisibility(View.VISIBLE);
                    }


                    @Override
                    public void onError(Throwable e) {
                        Log.e(PackageActivity.TAG, "buildPermissionCardView onError: " + e);
                    }

                });

    }

    /**
     * Opens the system App info screen for the package shown, using a "package:" URI built from
     * its name.
     */
    public final void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", scanResult.packageInfo.name, null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Re-scans the shown package at most once per 8000 ms; on success it reloads the package row
     * with its joined scan result and request, then reopens this activity with the new entry and
     * finishes the current one.
     */
    public final void refreshScan() {

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(new Date());
        // Example: created at t=0, so lastRefresh is -7000; a tap at t=500 gives 7500 and is
        // ignored, a tap at t=1500 gives 8500 and runs.
        if (nowCal.getTimeInMillis() - lastRefresh.getTimeInMillis() > 8000) {
            // lastRefresh is updated before the work starts, so taps made while a scan is running
            // are also throttled.
            nowCal = Calendar.getInstance();
            nowCal.setTime(new Date());
            lastRefresh = nowCal;
            AppComponents preferences = BaseApplication.components;
            long packageId = scanResult.packageInfo.id;
            ArrayList list = new ArrayList();
            list.add(scanResult.packageInfo);
            // Submits a one-item list; the Completable finishes when the submission does, and the
            // action given is empty.
            Completable submitCompletable = preferences.scanPackageList(list, new Action() {
                @Override
                public void run() {
                }
            });
            // The query must be bound and used after the submit completes, which andThen ensures,
            // so the reload reads the stored outcome of this scan.
            PackageDao packageDao = (PackageDao) AppComponents.getScanDatabase().getPackageDao();
            // Left joins keep the package row even when it has no result or request yet; the
            // aliased column names must match what PackageDetailsLoader reads to build the
            // DashboardEntry.
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE packages.packageId = ? ",
                    1);
            // Binds the package's database id to the single placeholder.
            query.bindLong(1, packageId);
            // Order is submit, then query, then restart; a failure at any step skips the later
            // steps and reaches onError.
            submitCompletable
                    .andThen(RxRoom.createSingle(new PackageDetailsLoader(packageDao, query)))
                    .flatMapCompletable(new Function() {

                        @Override
                        public Object apply(Object o) {
                            // The loader's single row becomes the new entry; it is also passed as
                            // a Parcelable extra below.
                            DashboardEntry dashboardEntry = (DashboardEntry) o;
                            PackageActivity.this.scanResult = dashboardEntry;
                            Context ctx = BaseApplication.appContext.getApplicationContext();
                            Intent resumeIntent = new Intent(ctx, PackageActivity.class);
                            // Uses the "resume" key that onCreate reads, so the new instance
                            // renders the refreshed entry.
                            resumeIntent.putExtra("resume", dashboardEntry);
                            // NEW_TASK is required because the application context, not an
                            // activity, starts the intent; NO_ANIMATION makes the restart look
                            // like an in-place refresh.
                            resumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            resumeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            ctx.startActivity(resumeIntent);
                            // Finishing after the start replaces this screen rather than stacking
                            // a second copy.
                            PackageActivity.this.finish();
                            // An already-completed Completable so the chain's onComplete follows
                            // right after the restart.
                            return Completable.complete();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Every failure, whether in the submit, the query or the restart, is
                            // reported with the same network-unreachable toast.
                            Toast.makeText(BaseApplication.appContext,
                                    PackageActivity.this.getString(R.string.package_activity_network_unreachable),
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }
                    });
        }
    }


    /**
     * Reads the entry, styles the header, fills package name, icon and version, adds the three
     * cards and wires either the toolbar or the floating buttons; it finishes early when the
     * extras, the entry or the installed package is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(new Date());
        // Backdating by seven seconds lets the first refresh through about one second after the
        // screen opens, instead of eight.
        nowCal.add(Calendar.SECOND, -7);
        lastRefresh = nowCal;
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below; the layout may or may not contain a
        // toolbar, and without one the floating buttons are used.
        setContentView(R.layout.activity_scrolling);
        final TextView titleTextView;
        final Toolbar toolbarDetails = findViewById(R.id.toolbar);
        //searching for the right bar
        if (toolbarDetails != null) {
            toolbarDetails.setTitle(getString(R.string.package_activity_title));
            setSupportActionBar(toolbarDetails);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Assigned here for the toolbar layout, and again at the end of onCreate so a layout
            // without a toolbar also gets it.
            appBarLayout = findViewById(R.id.app_bar);
            try {
                // Reaches the toolbar's private title view by reflection to make a long title
                // scroll as a marquee; if the field is missing or inaccessible, the title keeps
                // its default look.
                Field f = toolbarDetails.getClass().getDeclaredField("mTitleTextView");
                f.setAccessible(true);
                titleTextView = (TextView) f.get(toolbarDetails);
                titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                titleTextView.setFocusable(true);
                titleTextView.setFocusableInTouchMode(true);
                titleTextView.requestFocus();
                titleTextView.setSingleLine(true);
                titleTextView.setSelected(true);
                // A repeat limit of -1 makes the marquee repeat without end; it scrolls only while
                // the view is selected, which the line above ensures.
                titleTextView.setMarqueeRepeatLimit(-1);
            } catch (NoSuchFieldException | IllegalAccessException exception) {
            }
        }

        //taking Scan result to parse information about installed packages

        Bundle intentBundle = getIntent().getExtras();
        // Kept through the branches below so the floating buttons can be tinted with the same
        // color as the header.
        int statusBackgroundColor = R.color.colorStatusUnknownBackground;
        int statusIconColor;
        // With no extras at all the activity finishes in the else branch and the header stays
        // unstyled.
        if (intentBundle != null) {

            // The caller must put the DashboardEntry under "resume"; refreshScan uses the same
            // key.
            scanResult = intentBundle.getParcelable("resume");

            //-----------------------------------------------------------
            // Quick validation
            if (scanResult == null) {
                finish();
                return;
            }
            // The package status decides first; only when it is neither 2 nor 3 are the scan
            // record and the network request consulted.
            AndroidPackage androidPackage = scanResult.packageInfo;
            RelativeLayout packageBoardLayout = findViewById(R.id.packageBoard);
            ImageView packageStatus = findViewById(R.id.packageStatus);
            // Statuses 2 and 3 show a tinted star icon and the "later" background whatever the
            // scan record says.
            if (androidPackage.status == 2 ||
                    androidPackage.status == 3) {
                statusIconColor = R.color.colorStatusLaterPackage;
                final Drawable starTheme = getDrawable(R.drawable.ic_star_black_24dp);
                starTheme.setColorFilter(getResources().getColor(statusIconColor, null), PorterDuff.Mode.SRC_IN);
                packageStatus.setImageDrawable(starTheme);

                statusBackgroundColor = R.color.colorStatusLaterBackground;
                packageBoardLayout.setBackgroundColor(getResources().getColor(statusBackgroundColor, null));
            } else {
                // For other statuses the entry supplies the icon itself.
                packageStatus.setImageDrawable(scanResult.getIcon(false));

                // A record id of -1 means no scan result is stored, so the rating stars are hidden
                // and the color comes from the network request.
                if (scanResult.scanRecord.id == -1) {
                    findViewById(R.id.starLayout).setVisibility(View.GONE);
                    // A request id of -1 means no request row exists; the background then falls to
                    // unknown.
                    if (scanResult.networkRequest.requestId != -1) {
                        int requestStatus = scanResult.networkRequest.status;
                        // Request statuses 8 and 9 get the unknown background, and any other
                        // status of an existing request gets the "later" one.
                        switch (requestStatus) {
                            case 8:
                            case 9:
                                statusBackgroundColor = R.color.colorStatusUnknownBackground;
                                packageBoardLayout.setBackgroundColor(getResources().getColor(statusBackgroundColor, null));
                                break;
                            default:
                                statusBackgroundColor = R.color.colorStatusLaterBackground;
                                packageBoardLayout.setBackgroundColor(getResources().getColor(statusBackgroundColor, null));
                                break;
                        }
                    } else {
                        statusBackgroundColor = R.color.colorStatusUnknownBackground;
                        packageBoardLayout.setBackgroundColor(getResources().getColor(statusBackgroundColor, null));
                    }
                } else {
                    // All three stars share one drawable chosen by score: thumbs up for score 1
                    // and thumbs down otherwise.
                    final StarLayoutView starLayoutView = findViewById(R.id.starLayout);
                    final int scanState = scanResult.scanRecord.score;
                    final int priority = scanResult.scanRecord.rating;
                    Drawable starTheme;
                    switch (scanState) {
                        case 1:
                            starTheme = starLayoutView.getContext().getDrawable(R.drawable.ic_thumb_up_black_24dp);
                            break;
                        case 2:
                            // Score 2 hides the stars; the score switch below hides the same view
                            // again.
                            starLayoutView.setVisibility(View.GONE);
                            starTheme = starLayoutView.getContext().getDrawable(R.drawable.ic_thumb_down_black_24dp);
                            break;
                        default:
                            starTheme = starLayoutView.getContext().getDrawable(R.drawable.ic_thumb_down_black_24dp);
                            break;
                    }
                    // Every star starts at alpha 0.3, the "lit" value; the rating switch then dims
                    // some to 0.1.
                    starLayoutView.star1.setImageDrawable(starTheme);
                    starLayoutView.star1.setAlpha(0.3F);
                    starLayoutView.star2.setImageDrawable(starTheme);
                    starLayoutView.star2.setAlpha(0.3F);
                    starLayoutView.star3.setImageDrawable(starTheme);
                    starLayoutView.star3.setAlpha(0.3F);
                    // Rating 1 leaves one star lit, 2 leaves two, 3 leaves all three; -1 also
                    // keeps all three lit, and any other value dims all three.
                    switch (priority) {
                        case -1:
                        case 3:
                            break;
                        case 1:
                            starLayoutView.star2.setAlpha(0.1F);
                            starLayoutView.star3.setAlpha(0.1F);
                            break;
                        case 2:
                            starLayoutView.star3.setAlpha(0.1F);
                            break;
                        default:
                            starLayoutView.star1.setAlpha(0.1F);
                            starLayoutView.star2.setAlpha(0.1F);
                            starLayoutView.star3.setAlpha(0.1F);
                            break;
                    }
                    // Score 1 maps to the safe background, 2 to warning, 3 to dangerous; any other
                    // score keeps the unknown color only for the buttons and leaves the header
                    // background unset.
                    switch (scanResult.scanRecord.score) {
                        case 1:
                            statusBackgroundColor = R.color.colorStatusSafeBackground;
                            packageBoardLayout.setBackgroundColor(getResources().getColor(statusBackgroundColor, null));
                            break;
                        case 2:
                            statusBackgroundColor = R.color.colorStatusWarningBackground;
                            packageBoardLayout.setBackgroundColor(getResources().getColor(statusBackgroundColor, null));
                            findViewById(R.id.starLayout).setVisibility(View.GONE);
                            break;
                        case 3:
                            statusBackgroundColor = R.color.colorStatusDangerousBackground;
                            packageBoardLayout.setBackgroundColor(getResources().getColor(statusBackgroundColor, null));
                            break;
                        default:
                            statusBackgroundColor = R.color.colorStatusUnknownBackground;
                            break;
                    }
                }
            }

            // Name, icon and version come from the live PackageManager, not from the stored entry,
            // so this part fails if the package is gone.
            PackageManager packageInfoManager = getPackageManager();
            PackageInfo packageInfo = null;
            try {
                // appInfo must be assigned before the cards are added, since their background work
                // reads it.
                appInfo = packageInfoManager.getApplicationInfo(androidPackage.name, PackageManager.GET_META_DATA);
                ImageView icon = findViewById(R.id.packageIcon);
                icon.setImageDrawable(packageInfoManager.getApplicationIcon(appInfo));
                TextView label = findViewById(R.id.packageName);
                label.setText(androidPackage.label);
                TextView vendor = findViewById(R.id.packageVendor);
                vendor.setText(androidPackage.name);
                TextView versionCode = findViewById(R.id.packageVersion);
                packageInfo = packageInfoManager.getPackageInfo(androidPackage.name, PackageManager.GET_META_DATA);
                // versionName may be null, which setText shows as empty text.
                versionCode.setText(packageInfo.versionName);
                //Descriptions panels.
                LinearLayout linearLayout = findViewById(R.id.linearLayout);
                // Animates size changes of the container so the cards grow smoothly when they
                // expand or when their bodies arrive.
                linearLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                // The cards are added in this order and each fills in asynchronously, so the
                // visual order is fixed even though the bodies can arrive in any order.
                addAdviceCard(linearLayout);
                addPermissionsCard(linearLayout);
                addAdvancedCard(linearLayout, androidPackage.hash);
            } catch (PackageManager.NameNotFoundException e) {
                // not found
                finish();
            }

        } else {
            // No extras means nothing to show; the color is still set for the floating button tint
            // below.
            finish();
            statusBackgroundColor = R.color.colorStatusUnknownBackground;
        }
        // Floating buttons take over the toolbar actions when there is no toolbar
        final FloatingActionButton fabBtn = findViewById(R.id.floatingActionButtonDetails);
        final FloatingActionButton fabRefreshBtn = findViewById(R.id.floatingActionButtonRefresh);
        // The floating buttons replace the toolbar actions only when the layout has no toolbar but
        // both buttons exist.
        if (toolbarDetails == null && fabBtn != null && fabRefreshBtn != null) {
            // The settings button opens App info just like the details menu action.
            fabBtn.setVisibility(View.VISIBLE);
            //Tinting the buttons with the package status background color
            fabBtn.setSupportBackgroundTintList(getColorStateList(statusBackgroundColor));
            fabBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAppSettings();
                }
            });
            // D-pad down from the settings button goes straight to the advanced card.
            fabBtn.setNextFocusDownId(advancedViewId);

            fabRefreshBtn.setVisibility(View.VISIBLE);
            // Both buttons are tinted with the header color so they match the package's state.
            fabRefreshBtn.setSupportBackgroundTintList(getColorStateList(statusBackgroundColor));
            fabRefreshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshScan();
                }
            });
        }
        // Assigned unconditionally so the advice card's key listener has the app bar even when the
        // toolbar branch did not run.
        appBarLayout = findViewById(R.id.app_bar);
    }

    /**
     * Returns a new mutable ArrayList on each call; callers append to it, so the eleven listed
     * groups also fix the order in which the permissions card shows them.
     */
    public final List<String> getPermissionGroups() {
        ArrayList permissions = new ArrayList();

        permissions.add("android.permission-group.CALENDAR");
        permissions.add("android.permission-group.CAMERA");
        permissions.add("android.permission-group.CONTACTS");
        permissions.add("android.permission-group.DEVICE");
        permissions.add("android.permission-group.LOCATION");
        permissions.add("android.permission-group.MICROPHONE");
        permissions.add("android.permission-group.NETWORK");
        permissions.add("android.permission-group.PHONE");
        permissions.add("android.permission-group.SENSORS");
        permissions.add("android.permission-group.SMS");
        permissions.add("android.permission-group.STORAGE");
        return permissions;

    }

    /**
     * Checks on every resume that the package is still installed and finishes the screen if it is
     * not.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Only the exception matters here; the returned info is discarded.
            AppComponents.packageManager.getApplicationInfo(scanResult.packageInfo.name, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_package, menu);
        // Position-based: the first item of menu_package is the favorite item and the second the
        // details item.
        MenuItem favoriteMenuItem = menu.getItem(0);
        // The favorite item starts hidden and disabled, and its icon is tinted white.
        favoriteMenuItem.setVisible(false)
                .setEnabled(false)
                .getIcon().setColorFilter(getResources().getColor(R.color.colorWhite, null), PorterDuff.Mode.SRC_IN);

        // Emits once, two seconds later, on the main thread, and hands the item to
        // MenuItemVisibilityConsumer; the subscription is not kept or disposed.
        Observable.timer(2L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).doOnNext(
                new MenuItemVisibilityConsumer(favoriteMenuItem)
        ).subscribe();

        // The details icon is tinted white to match the favorite item.
        MenuItem detailsMenuItem = menu.getItem(1);
        detailsMenuItem.getIcon().setColorFilter(getResources().getColor(R.color.colorWhite, null), PorterDuff.Mode.SRC_IN);

        // Animated details action for packages rated dangerous.

        if (scanResult.scanRecord.id != -1 && scanResult.scanRecord.score == 3) {
            // Packages with a stored scan record and score 3 get a custom action view with an
            // endless fading animation in place of the plain details icon.
            View actionView = getLayoutInflater().inflate(R.layout.menu_item_layout_details, null);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Uri uri = Uri.fromParts("package", scanResult.packageInfo.name, null);
                    intent.setData(uri);
                    PackageActivity.this.startActivity(intent);
                }
            });
            // Once an action view is set, taps reach the view's own click listener, which is why
            // it repeats the App info intent with no transition animation.
            detailsMenuItem.setActionView(actionView);
            Animation rotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fading);
            rotation.setRepeatCount(Animation.INFINITE);
            // Repeats without end for as long as the view is shown.
            menu.getItem(1).getActionView().startAnimation(rotation);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home finishes, update triggers the throttled refresh, and details opens App info.
        final int id = menuItem.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_update) {
            refreshScan();
            return true;
        } else if (id == R.id.action_details) {
            // Unlike the other two actions, details does not return true and falls through to the
            // superclass result.
            openAppSettings();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Adds the advanced card hidden, builds its body on an IO thread and shows it on the main
     * thread; hash is printed as the SHA-256 line and used in the VirusTotal link.
     */
    public final void addAdvancedCard(final LinearLayout linearLayout, final String hash) {
        final ExpandableCardView advancedCardView = new ExpandableCardView(this, getString(R.string.package_activity_advanced));
        advancedCardView.setId(advancedViewId);
        advancedCardView.setVisibility(View.GONE);
        linearLayout.addView(advancedCardView);

        // Builds every row and also reads ApkInfo and the signing certificate on the IO thread, so
        // none of that work blocks the UI.
        new Single<LinearLayout>() {
            @Override
            public void subscribeActual(SingleObserver<? super LinearLayout> observer) {
                int sdkVersion = Build.VERSION.SDK_INT;
                LinearLayout bodyLayout = new LinearLayout(PackageActivity.this);
                bodyLayout.setOrientation(LinearLayout.VERTICAL);

                // The VirusTotal link is shown only when a scan record exists and the package
                // shown is not this application itself.
                boolean fromVirusTotal = scanResult.scanRecord.id != -1 && !PackageActivity.this.getApplicationContext().getPackageName().equals(scanResult.packageInfo.name);
                TextView vtLink = null;

                if (fromVirusTotal) {
                    // Builds the VirusTotal detection page link from the hash, then wraps it in an
                    // HTML anchor after a localized label.
                    String urlVirusTotal = String.format("https://www.virustotal.com/#/file/%s/detection", hash);
                    String vtLinkHtml = String.format("%s: <a href=\"%s\">%s</a> ", getString(R.string.action_more_details), urlVirusTotal, getString(R.string.package_activity_vt));
                    vtLink = new TextView(PackageActivity.this);
                    makeFocusable(PackageActivity.this, vtLink);
                    vtLink.setText((sdkVersion >= Build.VERSION_CODES.N) ? Html.fromHtml(vtLinkHtml, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(vtLinkHtml));
                    vtLink.setMovementMethod(LinkMovementMethod.getInstance());
                    // add vtLink
                    bodyLayout.addView(vtLink);
                }
                AndroidPackage androidPackage = scanResult.packageInfo;

                // Installer, size and the SHA-1 and MD5 hashes come from this object built for the
                // package name.
                ApkInfo apkInfo = new ApkInfo(androidPackage.name, BaseApplication.appContext);

                TextView storeTextView = new TextView(PackageActivity.this);
                makeFocusable(PackageActivity.this, storeTextView);
                storeTextView.setText(String.format("%s %s", getString(R.string.package_activity_store), apkInfo.installer));
                bodyLayout.addView(storeTextView);
                // vtLink is null when no link was added, so the focus chain then starts at the
                // store row.
                if (vtLink != null) {
                    linkFocus(PackageActivity.this, vtLink, storeTextView);
                }

                TextView size = new TextView(PackageActivity.this);
                makeFocusable(PackageActivity.this, size);
                // Rounds to at most two decimals and drops trailing zeros, so 3.14159 prints
                // "3.14" and 2.0 prints "2".
                DecimalFormat format = new DecimalFormat("#.##");
                String sizeStr = format.format(apkInfo.sizeMb);
                size.setText(String.format("%s %s %s", getString(R.string.package_activity_size), sizeStr, getString(R.string.package_activity_size_unit)));
                bodyLayout.addView(size);
                linkFocus(PackageActivity.this, storeTextView, size);
                //Adding a separator between panels
                bodyLayout.addView(createDashView(PackageActivity.this, PackageActivity.this));

                TextView sdkView = new TextView(PackageActivity.this);
                makeFocusable(PackageActivity.this, sdkView);
                // Shows the target SDK, not the minimum SDK.
                sdkView.setText(String.format("%s %s", "SDK", appInfo.targetSdkVersion));
                bodyLayout.addView(sdkView);
                linkFocus(PackageActivity.this, size, sdkView);

                // Each hash row is cut to one ellipsized line, yet stays selectable so the whole
                // value can be copied.
                TextView sha256 = new TextView(PackageActivity.this);
                makeFocusable(PackageActivity.this, sha256);
                sha256.setText(String.format("%s %s", getString(R.string.package_activity_sha256), hash));
                sha256.setEllipsize(TextUtils.TruncateAt.END);
                sha256.setMaxLines(1);
                sha256.setSingleLine();
                sha256.setTextIsSelectable(true);
                bodyLayout.addView(sha256);
                linkFocus(PackageActivity.this, sdkView, sha256);

                TextView sha1View = new TextView(PackageActivity.this);
                makeFocusable(PackageActivity.this, sha1View);

                sha1View.setText(String.format("%s %s", getString(R.string.package_activity_sha1), apkInfo.sha1));
                sha1View.setEllipsize(TextUtils.TruncateAt.END);
                sha1View.setMaxLines(1);
                sha1View.setSingleLine();
                sha1View.setTextIsSelectable(true);
                bodyLayout.addView(sha1View);
                linkFocus(PackageActivity.this, sha256, sha1View);

                TextView md5View = new TextView(PackageActivity.this);
                makeFocusable(PackageActivity.this, md5View);
                md5View.setText(String.format("%s %s", getString(R.string.package_activity_md5), apkInfo.md5));
                md5View.setEllipsize(TextUtils.TruncateAt.END);
                md5View.setMaxLines(1);
                md5View.setSingleLine();
                md5View.setTextIsSelectable(true);
                bodyLayout.addView(md5View);
                linkFocus(PackageActivity.this, sha1View, md5View);

                // Shows the first signing certificate's validity and issuer, "Error" if the
                // package is gone, or empty text if the certificate cannot be parsed.
                TextView certificateView = new TextView(PackageActivity.this);
                try {
                    StringBuilder sb = new StringBuilder();
                    Signature[] signatures;
                    // From P the signing-certificate history is read, or the signers of a package
                    // signed by several (it has no history). Earlier versions use the signatures
                    // field. Either way, only the first entry is examined below.
                    if (sdkVersion >= Build.VERSION_CODES.P) {
                        // Re-queries the package with GET_SIGNING_CERTIFICATES, since appInfo
                        // carries no signing data.
                        SigningInfo signingInfo = AppComponents.packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                        signatures = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
                    } else {
                        signatures = AppComponents.packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_SIGNATURES).signatures;
                    }
                    // A separator and the details are added only when at least one signature
                    // exists; otherwise the row has empty text.
                    if (signatures.length > 0) {
                        bodyLayout.addView(createDashView(PackageActivity.this, PackageActivity.this));
                        Signature signature = signatures[0];
                        byte[] cert = signature.toByteArray();
                        InputStream input = new ByteArrayInputStream(cert);
                        try {
                            // Parses the raw signature bytes as an X.509 certificate; a parse
                            // failure skips everything after it and leaves the builder empty.
                            CertificateFactory cf = CertificateFactory.getInstance("X509");

                            X509Certificate certificate = (X509Certificate) cf.generateCertificate(input);
                            String issuerName = certificate.getIssuerX500Principal().getName();
                            Date notBefore = certificate.getNotBefore();
                            Date notAfter = certificate.getNotAfter();

                            // Compared with the device clock: before notBefore is reported as not
                            // yet valid, after notAfter as expired, and anything between as valid.
                            Date today = new Date();
                            if (today.before(notBefore)) {
                                sb.append("Certificate is NOT valid before: ").append(DateFormat.getDateFormat(PackageActivity.this).format(notBefore));
                            } else if (today.after(notAfter)) {
                                sb.append("Certificate is NO LONGER valid since: ").append(DateFormat.getDateFormat(PackageActivity.this).format(notAfter));
                            } else {
                                sb.append("Certificate is valid");
                            }
                            sb.append("\n");
                            sb.append(issuerName);

                        } catch (CertificateException ignored) {
                        }
                    }
                    // Set whether or not the parse succeeded, so an unparsable certificate leaves
                    // an empty row in the layout.
                    certificateView.setText(sb.toString());
                    certificateView.setTextIsSelectable(true);
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Reached only when the package vanished between the earlier lookups and this
                    // one.
                    certificateView.setText("Error");
                }
                makeFocusable(PackageActivity.this, certificateView);
                bodyLayout.addView(certificateView);
                linkFocus(PackageActivity.this, md5View, certificateView);

                // Tests the FLAG_DEBUGGABLE bit in the application flags; only debuggable packages
                // get the extra row.
                boolean debuggable = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                if (debuggable) {
                    bodyLayout.addView(createDashView(PackageActivity.this, PackageActivity.this));
                    TextView debugView = new TextView(PackageActivity.this);
                    debugView.setText("Debuggable");
                    bodyLayout.addView(debugView);
                    linkFocus(PackageActivity.this, certificateView, debugView);
                }

                // Makes every child focusable, including the separators and the debug row, which
                // were not made focusable where they were created.
                for (int i = 0; i < bodyLayout.getChildCount(); i++) {
                    View v = bodyLayout.getChildAt(i);
                    makeFocusable(PackageActivity.this, v);
                }

                // The container is not focusable, so focus lands on the rows themselves.
                bodyLayout.setFocusable(false);
                // The body is delivered as one finished layout, so the card shows it all at once.
                observer.onSuccess(bodyLayout);
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<LinearLayout>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(LinearLayout bodyLayout) {
                        // Runs on the main thread via observeOn, where the view tree can be
                        // changed.
                        advancedCardView.setBodyView(bodyLayout);
                        advancedCardView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(PackageActivity.TAG, "buildAdvancedCardView onError: " + e);
                    }
                });
    }

    /**
     * Links two views for D-pad navigation so down from the first goes to the second and up from
     * the second goes back.
     */
    public static void linkFocus(PackageActivity packageActivity, View from, View to) {
        // A view needs an ID to be a focus target, so one is generated if missing; the generation
        // runs while holding the activity's monitor.
        if (from.getId() == View.NO_ID) {
            synchronized (packageActivity) {
                from.setId(View.generateViewId());
            }
        }
        if (to.getId() == View.NO_ID) {
            synchronized (packageActivity) {
                to.setId(View.generateViewId());
            }
        }
        // Called pairwise along the rows, which builds a chain in both directions.
        from.setNextFocusDownId(to.getId());
        to.setNextFocusUpId(from.getId());
    }

    /**
     * A plain "--" text row used as a separator between sections.
     */
    public static View createDashView(PackageActivity packageActivity, Context context) {
        TextView dashView = new TextView(context);
        dashView.setText("--");
        return dashView;
    }

    /**
     * Reads the Permissions.json asset as UTF-8 and returns it, or null if the asset cannot be
     * opened or read.
     */
    public static String loadPermissionsJson(PackageActivity packageActivity) {
        String json;
        try {
            InputStream inputStream = packageActivity.getAssets().open("Permissions.json");
            // The buffer is sized from available(), and a single read is made into it.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int read = inputStream.read(buffer);
            // A short read is only logged; the string is still built from the whole buffer,
            // including any bytes not filled.
            if (read != size) {
                Log.e(TAG, "loadJSONFromAsset: Size was " + size + " but only " + read + " read.");
            }
            inputStream.close();
            // Decodes the buffer as UTF-8.
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            json = null;
        }
        // Returned to addPermissionsCard, which parses it as an array and uses its first object.
        return json;
    }

    /**
     * Shared by the advanced card rows: makes a view focusable and adds the focus highlight
     * listener.
     */
    public static void makeFocusable(PackageActivity packageActivity, View v) {
        v.setFocusable(true);
        v.setOnFocusChangeListener(new FocusHighlightListener(packageActivity));
    }
}
