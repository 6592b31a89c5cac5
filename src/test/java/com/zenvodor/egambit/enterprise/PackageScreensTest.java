package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardEntry;
import app.model.AndroidPackage;
import app.ui.ExpandableCardView;

import com.zenvodor.egambit.common.activities.DashboardActivity;
import com.zenvodor.egambit.common.activities.PackageActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class PackageScreensTest extends InstalledAppsTest {

    private void judged(String name, int score) throws Exception {
        sql("INSERT INTO results (packageId, timestamp, score, rating) VALUES (?, ?, ?, 1)", install(name, 0).id, System.currentTimeMillis(), score);
    }

    private DashboardActivity dashboard(int filter, int extra) throws Exception {
        Intent intent = new Intent(context, DashboardActivity.class).putExtra("filter", filter).putExtra("extra", extra);
        DashboardActivity list = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        await("the list", () -> list.adapter.entries != null);
        return list;
    }

    @Test
    public void eachFilterListsItsApps() throws Exception {
        judged("good", 1);
        judged("detected", 2);
        judged("bad", 3);
        sql("INSERT INTO requests (packageId, endpoint, status, timestamp, priority) VALUES (?, 3, 5, 0, 3)", install("scheduled", 0).id);
        sql("INSERT INTO requests (packageId, endpoint, status, timestamp, priority) VALUES (?, 4, 6, 0, 3)", install("wifi", 0).id);
        install("unknown", 0);
        install("system", 1);
        String[] lists = {"0 0 bad detected good scheduled unknown wifi", "1 1 good", "1 2 detected", "1 3 bad", "2 5 scheduled", "2 6 wifi", "3 0 unknown"};
        DashboardActivity list = null;
        for (String expected : lists) {
            list = dashboard(expected.charAt(0) - '0', expected.charAt(2) - '0');
            StringBuilder shown = new StringBuilder(expected.substring(0, 3));
            for (DashboardEntry entry : list.adapter.entries) {
                shown.append(' ').append(entry.packageInfo.name);
            }
            assertEquals(expected, shown.toString());
        }
        shadowOf(list).clickMenuItem(R.id.action_info);
        ShadowLooper.idleMainLooper();
        assertTrue(Start.screen(list).contains(context.getString(R.string.dashboard_warning_system_app)));
    }

    @Test
    public void aRowOpensItsDetailsWhichRefreshOpenAppInfoAndCloseOnceUninstalled() throws Exception {
        enrol();
        AndroidPackage cam = install("com.example.dashcam", 0, "android.permission.CAMERA", "com.example.dashcam.OWN");
        shadowOf(shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(cam.name).signingInfo)
                .setSignatures(new Signature[]{new Signature(certificate().getEncoded()), new Signature("0102")});
        sql("INSERT INTO results (packageId, timestamp, score, rating) VALUES (?, ?, 3, 1)", cam.id, System.currentTimeMillis());
        PermissionInfo camera = new PermissionInfo();
        camera.name = "android.permission.CAMERA";
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(context.getPackageManager()).addPermissionInfo(camera);
        DashboardActivity list = dashboard(1, 3);
        RecyclerView rows = list.findViewById(R.id.recycler);
        await("the row", () -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();

        PackageActivity details = Robolectric.buildActivity(PackageActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        for (int card : new int[]{PackageActivity.adviceViewId, PackageActivity.permissionsViewId, PackageActivity.advancedViewId}) {
            ExpandableCardView view = details.findViewById(card);
            await("the cards", () -> view.getVisibility() == View.VISIBLE);
            if (card != PackageActivity.adviceViewId) {
                view.titleBar.performClick();
            }
        }
        String screen = Start.screen(details);
        for (String shown : new String[]{"Dangerous", "Camera", "CAMERA", "App-specific", "com.example.dashcam.OWN", "SHA-256: " + cam.hash,
                "SHA-1: " + hex("SHA-1", "com.example.dashcam".getBytes()),
                "Installed from: Unknown source", certificate().getIssuerX500Principal().getName()}) {
            assertTrue(shown + " in " + screen, screen.contains(shown));
        }

        shadowOf(details).clickMenuItem(R.id.action_details);
        Intent appInfo = shadowOf(details).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:com.example.dashcam", appInfo.getDataString());

        backend.setVerdict(cam.hash, 1, 3, 0);
        Thread.sleep(1100);
        shadowOf(details).clickMenuItem(R.id.action_update);
        shadowOf(details).clickMenuItem(R.id.action_update);
        await("the reopened screen", details::isFinishing);
        assertEquals(1, backend.calls("apk/query").size());
        Intent reopened = shadowOf(details).getNextStartedActivity();
        assertEquals(1, ((DashboardEntry) reopened.getParcelableExtra("resume")).scanRecord.score);

        // Removed while its details load: they are still built, then the screen closes.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        try {
            ActivityController<PackageActivity> again = Robolectric.buildActivity(PackageActivity.class, reopened).setup().pause();
            shadowOf(context.getPackageManager()).removePackage("com.example.dashcam");
            io.triggerActions();
            assertTrue(again.resume().get().isFinishing());
        } finally {
            RxJavaPlugins.reset();
        }
    }
}
