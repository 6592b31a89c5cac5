package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.Signature;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.BaseApplication;
import app.dashboard2.AppComponents;
import app.dashboard2.SyncSettings;
import app.model.AndroidPackage;
import app.upload.model.NotificationRecord;

import com.google.gson.Gson;
import com.zenvodor.egambit.enterprise.activities.MainActivity;
import com.zenvodor.egambit.enterprise.services.ForegroundService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends InstalledAppsTest {

    /** The main screen, bound to the scan service as Android binds it. */
    private ActivityController<MainActivity> mainScreen() {
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ForegroundService.class), service.onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private MainActivity openMain() {
        return mainScreen().get();
    }

    private Notification notification(int id) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The package names one apk/query call asked about. */
    private String asked(int call) throws Exception {
        JSONObject hashes = new JSONObject(backend.calls("apk/query").get(call).body).getJSONObject("hashs");
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = hashes.keys(); it.hasNext(); ) {
            names.add(hashes.getJSONObject(it.next()).getString("package"));
        }
        Collections.sort(names);
        return String.join(" ", names);
    }

    private String text(MainActivity main, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            out.append(((TextView) main.findViewById(id)).getText()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void scanButtonSendsTheAppsStoresVerdictsCountsAndNotifies() throws Exception {
        enrol();
        AppComponents.preferences.edit().putString("motd", "Patch day").commit();
        AndroidPackage bad = install("com.example.bad", 0);
        AndroidPackage good = install("com.example.good", 0);
        AndroidPackage later = install("com.example.later", 0);
        shadowOf(shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(later.name).signingInfo)
                .setSignatures(new Signature[]{new Signature(certificate().getEncoded()), new Signature("0102")});
        install("com.example.unknown", 0);
        MainActivity main = openMain();
        assertEquals("Patch day", text(main, R.id.motd));
        await("the refresh on opening", () -> backend.calls("apk/query").size() == 1);
        backend.setVerdict(bad.hash, 3, 1, 0);
        backend.setVerdict(good.hash, 1, 3, 0);
        backend.setVerdict(later.hash, 0, 0, 4);

        main.findViewById(R.id.button).performClick();
        await("the scan-finished notification", () -> notification(1338) != null);
        assertEquals("com.example.bad com.example.good com.example.later com.example.unknown", asked(1));
        JSONObject sent = new JSONObject(backend.calls("apk/query").get(1).body).getJSONObject("hashs")
                .getJSONObject(hex("SHA-256", "com.example.good".getBytes()));
        assertEquals(hex("SHA-1", certificate().getEncoded()), sent.getJSONArray("fingerprints").getString(0));
        // Signed by two signers: each signer's fingerprint is sent
        assertEquals(hex("SHA-1", new byte[]{1, 2}), new JSONObject(backend.calls("apk/query").get(1).body)
                .getJSONObject("hashs").getJSONObject(later.hash).getJSONArray("fingerprints").getString(1));
        assertEquals("com.example.bad,3,1;com.example.good,1,3;",
                rows("SELECT name, score, rating FROM results JOIN packages USING (packageId) ORDER BY name"));
        assertEquals("com.example.later,3,5;", rows("SELECT name, endpoint, requests.status FROM requests JOIN packages USING (packageId)"));
        await("the threat notification", () -> notification(1339) != null);
        assertEquals("com.example.bad", notification(1339).extras.getString(Notification.EXTRA_TEXT));
        await("the counters", () -> text(main, R.id.good, R.id.detected, R.id.bad, R.id.scheduled, R.id.unmetered, R.id.unknown)
                .equals("1 0 1 1 0 1"));
    }

    @Test
    public void aScanRunningWhileTheScreenIsRecreatedEndsOnTheNewScreen() throws Exception {
        enrol();
        // Left unanswered, the app fails the scan: its end is the last progress the service shows.
        backend.leaveUnanswered(install("com.example.app", 0).hash);
        // As on Android, unbinding the old screen does not disconnect it: its scan goes on.
        shadowOf((Application) context).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<MainActivity> screen = mainScreen();
        await("the refresh on opening", () -> backend.calls("apk/query").size() == 1);
        screen.get().findViewById(R.id.button).performClick();
        screen.recreate();
        ProgressBar bar = screen.get().findViewById(R.id.progressBar);
        await("the bar filled at the end of the scan", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return bar.getProgress() == bar.getMax();
        });
    }

    @Test
    public void scanButtonWaitsForTheServiceBinding() throws Exception {
        enrol();
        shadowOf((Application) context).declareComponentUnbindable(new ComponentName(context, ForegroundService.class));
        View button = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.button);
        button.performClick();
        assertTrue(button.isEnabled());
    }

    /** The main screen's options menu, as the activity builds it. */
    private Menu menu() {
        MainActivity main = openMain();
        Menu menu = new PopupMenu(main, main.findViewById(R.id.button)).getMenu();
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void mainMenuShowsAlertsOnlyWhileTheInboxHoldsSome() throws Exception {
        enrol();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.action_details).isVisible());
        assertFalse(menu.findItem(R.id.action_notifications).isVisible());
        AppComponents.preferences.edit().putString("XDR_NOTIFICATIONS",
                new Gson().toJson(Collections.singletonList(new NotificationRecord("A", "a", "a")))).commit();
        menu = menu();
        assertTrue(menu.findItem(R.id.action_details).isVisible() && menu.findItem(R.id.action_notifications).isVisible());
    }

    @Test
    public void scanSendsOnlyAppsWithoutAFreshVerdictOrALiveRequest() throws Exception {
        enrol();
        long now = System.currentTimeMillis();
        long old = now - 31 * 60000;
        install("none", 0);
        sql("INSERT INTO results (packageId, timestamp, score, rating) VALUES (?, ?, 1, 3)", install("judged", 0).id, now);
        sql("INSERT INTO results (packageId, timestamp, score, rating) VALUES (?, ?, 1, 3)", install("judged.long.ago", 0).id, now - 86400001);
        sql("INSERT INTO requests (packageId, endpoint, status, timestamp, priority) VALUES (?, 3, 1, ?, 1)", install("asked", 0).id, now);
        sql("INSERT INTO requests (packageId, endpoint, status, timestamp, priority) VALUES (?, 3, 1, ?, 1)", install("asked.long.ago", 0).id, old);
        sql("INSERT INTO requests (packageId, endpoint, status, timestamp, priority) VALUES (?, 4, 6, ?, 1)", install("waiting.wifi", 0).id, old);
        sql("INSERT INTO requests (packageId, endpoint, status, timestamp, priority) VALUES (?, 4, 9, ?, 1)", install("failed", 0).id, now);
        install("system", 1);
        MainActivity main = openMain();
        await("the refresh on opening", () -> backend.calls("apk/query").size() == 1);

        main.findViewById(R.id.button).performClick();
        await("the scan", () -> backend.calls("apk/query").size() == 2);
        assertEquals("asked.long.ago failed judged.long.ago none", asked(1));
    }

    @Test
    public void scanSaysUpToDateWhenNothingIsDueAndUnreachableWhenTheServerIsDown() throws Exception {
        enrol();
        MainActivity main = openMain();
        View button = main.findViewById(R.id.button);
        button.performClick();
        await("the up-to-date toast", () -> ShadowToast.showedToast(context.getString(R.string.main_activity_scan_uptodate)));
        install("com.example.app", 0);
        backend.stop();
        await("the button", button::isEnabled);
        button.performClick();
        await("the unreachable toast", () -> ShadowToast.showedToast(context.getString(R.string.package_activity_network_unreachable)));
    }

    @Test
    public void verdictsStoreScoresAboveZeroAndARequestPerAction() throws Exception {
        enrol();
        List<AndroidPackage> batch = new ArrayList<>();
        int[][] verdicts = {{0, 0, 0}, {1, 2, 1}, {2, 1, 2}, {0, 0, 3}, {0, 0, 4}};
        for (int[] v : verdicts) {
            AndroidPackage pkg = install("a" + v[2], 0);
            backend.setVerdict(pkg.hash, v[0], v[1], v[2]);
            batch.add(pkg);
        }
        assertNull(BaseApplication.components.scanPackageList(batch, null).blockingGet());
        assertEquals("a1,1,2;a2,2,1;", rows("SELECT name, score, rating FROM results JOIN packages USING (packageId) ORDER BY name"));
        // endpoint 1 analysis, 4 upload, 2 rescan, 3 query later; priority 1 with a result, else 3
        assertEquals("a1,1,4,1;a2,4,1,1;a3,2,4,1;a4,3,5,3;",
                rows("SELECT name, endpoint, requests.status, priority FROM requests JOIN packages USING (packageId) ORDER BY name"));

        AndroidPackage quiet = install("quiet", 0);
        backend.setVerdict(quiet.hash, 3, 0, 0);
        SyncSettings.preferences.edit().putBoolean("notify_threats", false).commit();
        try {
            assertNull(BaseApplication.components.scanPackageList(Arrays.asList(quiet), null).blockingGet());
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertNull(notification(1339));
        } finally {
            SyncSettings.preferences.edit().remove("notify_threats").commit();
        }
    }

    @Test
    public void anUnknownActionOrAnUnansweredHashFailsTheWholeBatch() throws Exception {
        enrol();
        AndroidPackage fine = install("fine", 0);
        AndroidPackage odd = install("odd", 0);
        backend.setVerdict(fine.hash, 1, 3, 0);
        backend.setVerdict(odd.hash, 1, 3, 5);
        List<AndroidPackage> batch = Arrays.asList(fine, odd);
        assertNotNull(BaseApplication.components.scanPackageList(batch, null).blockingGet());
        backend.setVerdict(odd.hash, 1, 3, 0);
        backend.leaveUnanswered(odd.hash);
        assertNotNull(BaseApplication.components.scanPackageList(batch, null).blockingGet());
        assertEquals("", rows("SELECT * FROM results") + rows("SELECT * FROM requests"));
    }
}
