package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.dashboard2.AppComponents;
import app.device.agent.DeviceAgent;

import com.zenvodor.egambit.enterprise.activities.MDMConfigActivity;
import com.zenvodor.egambit.enterprise.activities.SilentRefreshActivity;
import com.zenvodor.egambit.enterprise.activities.SplashActivity;
import com.zenvodor.egambit.enterprise.services.AutomaticConfigurationService;
import com.zenvodor.egambit.enterprise.services.ForegroundService;

import java.net.ServerSocket;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class MdmEnrolmentTest extends AppTest {

    /** Android's part: the service the app asked for is created and started with its intent. */
    private void runStartedService() {
        Intent intent = shadowOf((Application) context).getNextStartedService();
        assertEquals(AutomaticConfigurationService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(AutomaticConfigurationService.class, intent).create().startCommand(0, 1);
    }

    /**
     * After enrolment: Android creates the started ForegroundService and the first full analysis
     * binds it. That analysis is another job: its binding is refused, and awaited so that nothing
     * of it outlives the test.
     */
    private void settleFirstAnalysis() throws Exception {
        ShadowApplication app = shadowOf((Application) context);
        app.declareComponentUnbindable(new ComponentName(context, ForegroundService.class));
        await("ForegroundService start", () -> app.peekNextStartedService() != null);
        assertEquals(ForegroundService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class).create();
        await("full analysis binding", () -> !app.getBoundServiceConnections().isEmpty());
        service.destroy();
    }

    private WorkInfo mdmWorker() {
        try {
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork("mdm_enroll_wkr").get().get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Intent extras(String mdmKey) {
        return new Intent().putExtra("email", "user@example.com").putExtra("mdmkey", mdmKey)
                .putExtra("server", backend.baseUrl()).putExtra("groupname", "Sales").putExtra("groupid", 7L);
    }

    @Test
    public void managedConfigEnrolsWithTheGivenServer() throws Exception {
        backend.acceptMdmKey("key-1");
        ActivityController<MDMConfigActivity> screen = Robolectric.buildActivity(MDMConfigActivity.class, extras("key-1")).setup();
        runStartedService();
        await("enrolment", screen.get()::isFinishing);
        settleFirstAnalysis();
        screen.pause();

        JSONObject sent = new JSONObject(backend.calls("enroll/mdm").get(0).body);
        assertEquals("key-1", sent.getString("mdmKey"));
        assertEquals("Sales", sent.getString("groupName"));
        assertEquals(7, sent.getLong("groupId"));
        assertTrue(sent.has("hardwareid") && sent.getString("publickey").length() > 300);
        assertEquals(backend.device(sent.getString("uid")).token, AppComponents.preferences.getString("application_token", ""));
        assertEquals(backend.baseUrl(), AppComponents.preferences.getString("server_address", ""));
        assertTrue(DeviceAgent.getInstance().isEnrolled());
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("retrieve_params_wkr").get().isEmpty());
        assertEquals(SplashActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A managed device's launcher: app restrictions, SilentRefreshActivity, then the worker. */
    @Test
    public void workerEnrolsFromAppRestrictions() throws Exception {
        backend.acceptMdmKey("key-1");
        // The restrictions as an MDM hands them, typed as the app's schema declares each one.
        RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle values = extras("key-1").getExtras();
        Bundle restrictions = new Bundle();
        for (RestrictionEntry entry : manager.getManifestRestrictions(context.getPackageName())) {
            String value = String.valueOf(values.get(entry.getKey()));
            if (entry.getType() == RestrictionEntry.TYPE_INTEGER) {
                restrictions.putInt(entry.getKey(), Integer.parseInt(value));
            } else {
                restrictions.putString(entry.getKey(), value);
            }
        }
        shadowOf(manager).setApplicationRestrictions(restrictions);
        Robolectric.buildActivity(SilentRefreshActivity.class).setup();
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(mdmWorker().getId());
        runStartedService();
        await("worker success", () -> mdmWorker().getState() == WorkInfo.State.SUCCEEDED);
        settleFirstAnalysis();
        assertTrue(DeviceAgent.getInstance().isLoggedIn());
        assertEquals(7, new JSONObject(backend.calls("enroll/mdm").get(0).body).getLong("groupId"));
    }

    /**
     * A key the server refuses (403) falls back to the e-mail path, which the licence check ends:
     * the worker retries, nothing is saved and the worker no longer listens for a result. (The app
     * runs as a foreground service here.)
     */
    @Test
    public void refusedKeyMakesTheWorkerRetry() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        Robolectric.buildActivity(SilentRefreshActivity.class, extras("unknown-key")).setup();
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(mdmWorker().getId());
        runStartedService();
        await("worker retry", () -> mdmWorker().getRunAttemptCount() == 1 && mdmWorker().getState() == WorkInfo.State.ENQUEUED);
        assertEquals(1, backend.calls("enroll/mdm").size());
        assertTrue(dns.queries().toString().contains("_zenvodor-mobe._tcp.example.com"));
        assertFalse(DeviceAgent.getInstance().isLoggedIn());
        assertFalse(LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("configurationTerminated")));
    }

    /** A missing key returns to sign-in silently; a server that cannot be reached says why. */
    @Test
    public void failedConfigurationReturnsToSignIn() throws Exception {
        ActivityController<MDMConfigActivity> screen = Robolectric.buildActivity(MDMConfigActivity.class, extras("")).setup();
        runStartedService();
        assertTrue(screen.get().isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowToast.getLatestToast());
        screen.pause();

        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Intent unreachable = extras("key-1").putExtra("server", "http://127.0.0.1:" + closed.getLocalPort() + "/v2/android/");
        ActivityController<MDMConfigActivity> retry = Robolectric.buildActivity(MDMConfigActivity.class, unreachable).setup();
        runStartedService();
        await("failure", retry.get()::isFinishing);
        retry.pause();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Automatic configuration failed: Failed to connect"));
        assertTrue(backend.calls("enroll/mdm").isEmpty());
    }
}
