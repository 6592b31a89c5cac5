package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker.Result;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;
import com.zenvodor.egambit.enterprise.services.DNSService;
import com.zenvodor.egambit.enterprise.workers.CheckRequirementsWorker;

import app.device.agent.PolicySettings;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowVpnService;

/** CheckRequirementsWorker: which unmet requirement raises which notification, and the recheck. */
public class RequirementsTest extends AppTest {

    private Result check() throws Exception {
        return PolicyTest.run(this, CheckRequirementsWorker.class);
    }

    /** The title and text of the notification posted under this tag, "-" when there is none. */
    private String notice(String tag) {
        NotificationManager notices = context.getSystemService(NotificationManager.class);
        Notification n = shadowOf(notices).getNotification(tag, 1341);
        notices.cancelAll();
        return n == null ? "-" : n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT);
    }

    private String text(int id) {
        return context.getString(id);
    }

    /**
     * Queued as the app queues it (UpdatePasswordPolicyCommand, DeviceAdminReceiver): a notice is
     * checked again 15 minutes later.
     */
    @Test
    public void aNoticeIsCheckedAgainFifteenMinutesLater() throws Exception {
        PolicySettings.PREFS.edit().putBoolean("ask_admin_force", true).commit();
        WorkManager.getInstance(context).enqueueUniqueWork("check_requirements_wkr", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(CheckRequirementsWorker.class).setConstraints(Constraints.NONE).build());
        for (int run = 0; run < 2; run++) {
            await("the notice", () -> !notice("agent_not_deviceadmin").equals("-"));
            WorkInfo recheck = inBackground(() -> WorkManager.getInstance(context).getWorkInfosForUniqueWork("check_requirements_wkr").get()
                    .stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().get());
            assertEquals(15 * 60000, recheck.getInitialDelayMillis());
            inBackground(() -> { WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(recheck.getId()); return true; });
        }
    }

    @Test
    public void eachUnmetRequirementRaisesItsNotificationAndARecheck() throws Exception {
        ShadowDevicePolicyManager dpm = shadowOf(context.getSystemService(DevicePolicyManager.class));
        ComponentName admin = new ComponentName(context, DeviceAdminReceiver.class);
        dpm.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        PolicySettings.PREFS.edit().putBoolean("ask_admin_force", true)
                .putBoolean("ask_encryption", true).putBoolean("ask_encryption_force", true).commit();
        // Device admin comes first: the run ends there, the encryption notice does not replace it.
        assertEquals(Result.success(), check());
        assertEquals(text(R.string.critical_permission_missing) + ": " + text(R.string.device_admin), notice("agent_not_deviceadmin"));
        WorkInfo recheck = WorkManager.getInstance(context).getWorkInfosForUniqueWork("check_requirements_wkr").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, recheck.getState());

        dpm.setActiveAdmin(admin);
        SharedPreferences passwordPolicy = PreferenceManager.getDefaultSharedPreferences(context);
        passwordPolicy.edit().putString("last_asked_passwordpolicy", "{quality:65536}").commit();
        assertEquals(Result.failure(), check());
        assertEquals(text(R.string.password_insufficient_title) + ": " + text(R.string.password_insufficient_message),
                notice("password_insufficient"));
        passwordPolicy.edit().remove("last_asked_passwordpolicy").commit();

        dpm.setPasswordExpiration(admin, System.currentTimeMillis() + 3600_000);
        check();
        assertEquals(text(R.string.password_expires_soon), notice("password_expired").split(":")[0]);
        dpm.setPasswordExpiration(admin, 0);

        PolicySettings.PREFS.edit().putBoolean("dns_firewall", true).commit();
        ShadowVpnService.setPrepareResult(new Intent());
        check();
        assertEquals(text(R.string.dns_firewall_disabled) + ": " + text(R.string.dns_firewall_disabled_message), notice("vpn_not_enabled"));
        ShadowVpnService.setPrepareResult(null);
        check();
        assertEquals(DNSService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());

        PolicySettings.PREFS.edit().putBoolean("dns_firewall", false).commit();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, DNSService.class);
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        AtomicBoolean stopped = new AtomicBoolean();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                stopped.set(true);
            }
        }, new IntentFilter("vpnservice_stop"));
        check();
        await("VPN stop", stopped::get);
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());

        // Required encryption is asked on every run, optional encryption once.
        for (int run = 0; run < 2; run++) {
            check();
            assertEquals(text(R.string.critical_permission_missing) + ": " + text(R.string.encryption), notice("agent_not_deviceadmin"));
        }
        PolicySettings.PREFS.edit().putBoolean("ask_encryption_force", false).commit();
        check();
        assertEquals("-", notice("agent_not_deviceadmin"));

        // Play services are absent here, so Play Protect reads as off: asked once when optional.
        PolicySettings.PREFS.edit().putBoolean("ask_playstore", true).commit();
        check();
        assertEquals(text(R.string.critical_permission_missing) + ": " + text(R.string.global_security_playprotect_title),
                notice("agent_not_deviceadmin"));
        assertEquals(Result.success(), check());
        assertEquals("-", notice("agent_not_deviceadmin"));
    }
}
