package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;

import app.device.agent.PolicySettings;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendStandIn;

public class DeviceAdminTest extends WorkTest {

    /** The system tells the app's admin receiver about an event. */
    private void event(String action) {
        context.sendBroadcast(new Intent(action).setComponent(admin).putExtra(Intent.EXTRA_USER, Process.myUserHandle()));
        ShadowLooper.idleMainLooper();
    }

    /** The system's count of failed unlock attempts, as the policy manager service keeps it. */
    private void failedAttempts(int count) {
        Object service = ReflectionHelpers.getField(dpm, "mService");
        ReflectionHelpers.setField(dpm, "mService", Proxy.newProxyInstance(IDevicePolicyManager.class.getClassLoader(),
                new Class<?>[]{IDevicePolicyManager.class},
                (p, m, a) -> m.getName().equals("getCurrentFailedPasswordAttempts") ? count : m.invoke(service, a)));
    }

    @Test
    public void enablingTheAdminReappliesTheAskedPasswordPolicy() throws Exception {
        enrol();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("last_asked_passwordpolicy", "{\"quality\":131072,\"length\":6}")
                .putLong("last_asked_passwordpolicy_command", 42).commit();
        dpmShadow.setActiveAdmin(admin);
        event(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        run("command_result_wkr");
        assertEquals("42", backend.calls("command/success").get(0).query.get("commandid"));
        assertEquals(1, work("check_requirements_wkr").size());
        assertEquals(1, work("retrieve_params_wkr").size());
    }

    @Test
    public void disablingTheAdminAsksForItAgain() throws Exception {
        PolicySettings.PREFS.edit().putBoolean("admin_asked", true).commit();
        event(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertFalse(PolicySettings.PREFS.getBoolean("admin_asked", true));
        assertEquals(1, work("check_requirements_wkr").size());
        assertEquals(1, work("retrieve_params_wkr").size());
    }

    @Test
    public void passwordChangeIsReportedWithThePolicyInForce() throws Exception {
        enrol();
        dpmShadow.setActiveAdmin(admin);
        dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        dpm.setPasswordMinimumLength(admin, 6);
        event(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED);
        run("login_wkr");
        JSONObject policy = new JSONObject(backend.calls("password/changed").get(0).body);
        assertEquals(6, policy.getInt("length"));
        assertEquals(1, work("retrieve_params_wkr").size());
    }

    @Test
    public void failedUnlocksAreReportedAtTheThresholdsAndWipeAtTheLimit() throws Exception {
        clock();
        enrol();
        dpmShadow.setActiveAdmin(admin);
        dpmShadow.grantPolicy(admin, 4);
        PolicySettings.PREFS.edit().putInt("notify_bruteforce_over", 3).putInt("notify_bruteforce_every", 2)
                .putInt("fail_wipe", 5).commit();
        // An unmet requirement keeps a check queued 15 minutes ahead; no report waits on it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_asked_passwordpolicy", "{quality:65536}").commit();
        event(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING);
        await("the recheck", () -> inBackground(() -> work("check_requirements_wkr")).stream().anyMatch(w -> w.getInitialDelayMillis() > 0));
        for (int count = 1; count <= 6; count++) {
            failedAttempts(count);
            event(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        }
        run("login_wkr");
        List<String> reported = new ArrayList<>();
        for (BackendStandIn.Call call : backend.calls("password/fail")) {
            reported.add(call.query.get("attempts"));
        }
        assertEquals(List.of("3", "4", "6"), reported);
        assertEquals(2, dpmShadow.getWipeCalledTimes());
        event(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED);
        run("login_wkr");
        assertEquals("6", backend.calls("password/success").get(0).query.get("attempts"));
        event(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED);
        run("login_wkr");
        assertEquals(1, backend.calls("password/success").size());
    }

    @Test
    public void expiringPasswordChecksTheRequirements() throws Exception {
        event(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING);
        assertEquals(1, work("check_requirements_wkr").size());
    }
}
