package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import androidx.work.ListenableWorker;
import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.common.util.concurrent.ListenableFuture;
import com.zenvodor.egambit.enterprise.workers.CertPinningWorker;
import com.zenvodor.egambit.enterprise.workers.RetrieveParamsWorker;
import com.zenvodor.egambit.enterprise.workers.SendParamsWorker;

import app.dashboard2.AppComponents;
import app.dashboard2.SyncSettings;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.policy.EnumPolicy.SendMode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/** Policy sync (params), the device report (deviceinfo) and the cert-chain report. */
public class PolicyTest extends AppTest {

    /** Runs a worker as WorkManager does, off the main thread, and returns its result. */
    static Result run(AppTest test, Class<? extends ListenableWorker> worker) throws Exception {
        CompletableFuture<ListenableFuture<Result>> started = CompletableFuture.supplyAsync(
                () -> TestListenableWorkerBuilder.from(test.context, worker).build().startWork(), Executors.newSingleThreadExecutor());
        test.await(worker.getSimpleName(), () -> started.isDone() && started.join().isDone());
        return started.join().get();
    }

    @Test
    public void retrieveParamsSavesPolicyNotifiesAndChecksRequirements() throws Exception {
        enrol();
        backend.setPolicy(new JSONObject("{ask_admin:{value:true,force:true},metered_policy:{value:2,force:true},"
                + "notify_bruteforce_over:3,whitelist_allowed:true,metered_small:1000}"));
        assertEquals(Result.success(), run(this, RetrieveParamsWorker.class));
        assertTrue(new JSONObject(backend.calls("params").get(0).body).has("hardwareid"));
        ShadowNotificationManager notices = shadowOf(context.getSystemService(NotificationManager.class));
        await("config updated", () -> notices.getNotification(null, 1342) != null);
        await("requirement check", () -> notices.getNotification("agent_not_deviceadmin", 1341) != null);
        PolicySettings saved = new PolicySettings();
        assertTrue(saved.askAdmin.value && saved.askAdmin.forced);
        assertEquals(SendMode.SEND_ALL, saved.meteredPolicy.mode);
        assertEquals(3, saved.bruteforceOver);
        assertTrue(saved.whitelistAllowed);
        assertEquals(1000, saved.meteredSmall);
    }

    @Test
    public void serverPolicyReplacesLocalChoiceOnlyWhenForcedAndFallsBackToDefaults() throws Exception {
        enrol();
        PolicySettings.PREFS.edit().putBoolean("notify_threats", false).putBoolean("analyse_system_apps", false).commit();
        backend.setPolicy(new JSONObject("{notify_threats:{value:true,force:false},analyse_system_apps:{value:true,force:true},"
                + "unmetered_policy:{value:7,force:false},ask_admin:{value:'yes',force:true}}"));
        assertEquals(Result.success(), run(this, RetrieveParamsWorker.class));
        PolicySettings saved = new PolicySettings();
        assertFalse(saved.notifyThreats.value);
        assertTrue(saved.analyseSystemApps.value && saved.analyseSystemApps.forced);
        assertEquals(SendMode.SEND_NONE, saved.unmeteredPolicy.mode);
        assertTrue(saved.askAdmin.value && !saved.askAdmin.forced);
        assertEquals(SendMode.SEND_SMALL, saved.meteredPolicy.mode);
        assertEquals(SyncSettings.DEFAULT_SMALL_METERED, saved.meteredSmall);
        assertEquals(5, saved.bruteforceOver);
    }

    @Test
    public void paramsWorkersRetryWhenNotEnrolledOrNotFound() throws Exception {
        assertEquals(Result.retry(), run(this, RetrieveParamsWorker.class));
        assertEquals(Result.retry(), run(this, SendParamsWorker.class));
        String uid = enrol();
        DeviceAgent.getInstance().saveSettings(uid, null, backend.device(uid).token, backend.baseUrl() + "gone/");
        assertEquals(Result.retry(), run(this, RetrieveParamsWorker.class));
        assertEquals(Result.retry(), run(this, SendParamsWorker.class));
    }

    @Test
    public void sendParamsPostsDeviceReport() throws Exception {
        enrol();
        AppComponents.preferences.edit().putString("firebaseToken", "push-token").commit();
        assertEquals(Result.success(), run(this, SendParamsWorker.class));
        JSONObject report = new JSONObject(backend.calls("deviceinfo").get(0).body);
        assertEquals("push-token", report.getString("devicetoken"));
        for (String key : "hardwareid model rooted isdeviceadmin passwordpolicy wifi bluetoothdevices type".split(" ")) {
            assertTrue(key, report.has(key));
        }
    }

    @Test
    public void certPinningReportsListedDomainsSkipsUnreachableOnesAndRejectsMalformedList() throws Exception {
        assertEquals(Result.failure(), run(this, CertPinningWorker.class));
        enrol();
        assertEquals(Result.success(), run(this, CertPinningWorker.class));
        await("chain report", () -> backend.calls("deviceinfo").size() == 1);
        JSONObject report = new JSONObject(backend.calls("deviceinfo").get(0).body);
        assertEquals(0, report.getJSONObject("networkprotection").length());
        backend.setCertPinning(new JSONObject("{domains:{'127.0.0.1:1':[]}}"));
        assertEquals(Result.success(), run(this, CertPinningWorker.class));
        backend.setCertPinning(new JSONObject("{domains:{'a.example':'not a chain'}}"));
        assertEquals(Result.failure(), run(this, CertPinningWorker.class));
    }
}
