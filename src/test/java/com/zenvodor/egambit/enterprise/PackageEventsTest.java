package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import app.dashboard.PackageInspector;
import app.device.agent.PolicySettings;

import com.zenvodor.egambit.enterprise.services.ForegroundService;
import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class PackageEventsTest extends PipelineCase {

    /**
     * Delivers a package broadcast as Android does. Robolectric registers manifest receivers by
     * action only, dropping their package data scheme, so those the package manager resolves for
     * the intent are handed it directly.
     */
    private void broadcast(String action, String name) throws Exception {
        Intent intent = new Intent(action, Uri.parse("package:" + name));
        context.sendBroadcast(intent);
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(context, intent);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addedPackageIsStoredAndScannedAndItsReplacedVersionReported() throws Exception {
        enrol();
        long old = storePackage("com.example.app", "oldhash", 0);
        Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        install("com.example.app", 3000);
        String sha = new PackageInspector("com.example.app").sha256;

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.app");
        release("package_added_wkr");

        await("apk/query", () -> backend.calls("apk/query").size() == 1);
        JSONObject query = new JSONObject(backend.calls("apk/query").get(0).body).getJSONObject("hashs");
        assertEquals("[" + sha + "]", query.names().toString().replace("\"", ""));
        assertEquals("com.example.app", query.getJSONObject(sha).getString("package"));
        assertEquals("0", sql("SELECT status FROM packages WHERE hash = ?", sha));
        assertEquals("999", sql("SELECT status FROM packages WHERE packageId = ?", old));
        await("removal request", () -> sql("SELECT endpoint || '/' || status FROM requests WHERE packageId = ?", old).equals("5/11"));
        await("work done", () -> works("package_added_wkr").get(0).getState().isFinished());
        assertEquals("SUCCEEDED", works("package_added_wkr").get(0).getState().name());
    }

    @Test
    public void aPackageAddedWhileAnotherWaitsForTheNetworkIsHandledAfterIt() throws Exception {
        enrol();
        Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        install("com.example.first", 3000);
        install("com.example.second", 3000);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.first");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.second");
        release("package_added_wkr");
        await("first scanned", () -> backend.calls("apk/query").size() == 1);
        release("package_added_wkr");
        await("second scanned", () -> backend.calls("apk/query").size() == 2);
        assertEquals("com.example.first com.example.second", sql("SELECT name FROM packages WHERE name LIKE 'com.example.%' ORDER BY name"));
    }

    @Test
    public void whitelistedAddedPackageIsNotScanned() throws Exception {
        enrol();
        PolicySettings.PREFS.edit().putBoolean("whitelist_allowed", true)
                .putStringSet("whitelist_string_set", Set.of("com.example.*")).commit();
        Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        install("com.example.app", 3000);

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.app");
        release("package_added_wkr");

        await("work done", () -> works("package_added_wkr").get(0).getState().isFinished());
        assertEquals("SUCCEEDED", works("package_added_wkr").get(0).getState().name());
        assertEquals(0, backend.calls("apk/query").size());

        // The wildcard covers its own namespace only.
        install("com.exampleshop", 3000);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.exampleshop");
        release("package_added_wkr");
        await("another namespace scanned", () -> backend.calls("apk/query").size() == 1);
    }

    @Test
    public void removedPackageIsReportedAsUninstalledAndForgotten() throws Exception {
        enrol();
        long pkg = storePackage("com.example.gone", "gonehash", 0);
        long kept = storePackage("com.example.kept", "kepthash", 0);

        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.gone");
        await("removal request", () -> sql("SELECT status FROM requests WHERE packageId = ?", pkg).equals("11"));
        run(BackgroundWorker.class);
        release("package_removed_wkr");

        await("apk/uninstalled", () -> backend.calls("apk/uninstalled").size() == 1);
        assertEquals("{\"hashs\":{\"gonehash\":{}}}", backend.calls("apk/uninstalled").get(0).body);
        await("forgotten", () -> sql("SELECT packageId FROM packages").equals("" + kept));
        await("request dropped", () -> sql("SELECT count(*) FROM requests").equals("0"));
    }
}
