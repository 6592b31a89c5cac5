package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.model.AndroidPackage;
import app.packages.dao.PackageDao;
import app.signin.SplashFetchFragment;

import com.zenvodor.egambit.enterprise.activities.MainActivity;
import com.zenvodor.egambit.enterprise.activities.SplashActivity;
import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;
import com.zenvodor.egambit.enterprise.services.DNSService;
import com.zenvodor.egambit.enterprise.services.ForegroundService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/** After sign-in: the permission check (PermissionCheckFragment), then the first inventory (SplashFetchFragment). */
public class FirstRunTest extends AppTest {
    private SplashActivity activity;

    private boolean inventoryShown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_splash) instanceof SplashFetchFragment;
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** Waits for the prompt with this text and answers it with the button given. */
    private void answer(int text, int button) throws Exception {
        String message = context.getString(text);
        await(message, () -> message.equals(shownMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void permissionPromptsComeInOrderAsThePolicyAsks() throws Exception {
        enrol();
        backend.setPolicy(new JSONObject("{\"ask_admin\":{\"value\":true,\"force\":false},\"dns_firewall\":{\"value\":true,\"force\":false}}"));
        ShadowVpnService.setPrepareResult(new Intent("vpn.consent"));
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf((Application) context).declareComponentUnbindable(new ComponentName(context, ForegroundService.class));
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        answer(R.string.activate_device_admin_text, DialogInterface.BUTTON_POSITIVE);
        Intent admin = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(context, DeviceAdminReceiver.class));
        shadowOf(activity).receiveResult(admin, Activity.RESULT_OK, null);

        answer(R.string.activate_system_settings_text, DialogInterface.BUTTON_NEGATIVE);
        answer(R.string.activate_battery_optimization_ignore_text, DialogInterface.BUTTON_NEGATIVE);
        await("VPN consent", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent vpn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("vpn.consent", vpn.getAction());
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(vpn, Activity.RESULT_OK, null);

        await("first inventory", this::inventoryShown);
        assertEquals(DNSService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        assertFalse(backend.calls("params").isEmpty());
        assertTrue(PolicySettings.PREFS.getBoolean("admin_asked", false) && PolicySettings.PREFS.getBoolean("system_settings_asked", false));
    }

    @Test
    public void aDeniedVpnConsentIsNotAskedAgainBeforeTheInventory() throws Exception {
        enrol();
        PolicySettings.PREFS.edit().putBoolean("admin_asked", true).putBoolean("system_settings_asked", true)
                .putBoolean("ask_ignore_battery_optimization", true).commit();
        backend.setPolicy(new JSONObject("{\"dns_firewall\":{\"value\":true,\"force\":false}}"));
        ShadowVpnService.setPrepareResult(new Intent("vpn.consent"));
        shadowOf((Application) context).declareComponentUnbindable(new ComponentName(context, ForegroundService.class));
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await("VPN consent", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        await("first inventory", this::inventoryShown);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void leavingTheFirstInventoryReleasesTheServiceUntilItIsBack() throws Exception {
        enrol();
        PolicySettings.PREFS.edit().putBoolean("admin_asked", true).putBoolean("system_settings_asked", true)
                .putBoolean("ask_ignore_battery_optimization", true).commit();
        shadowOf((Application) context).declareComponentUnbindable(new ComponentName(context, ForegroundService.class));
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        activity = splash.get();
        await("first inventory", this::inventoryShown);
        ServiceConnection connection = ((SplashFetchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_splash)).serviceConnection;
        splash.pause().stop();
        assertTrue(shadowOf((Application) context).getUnboundServiceConnections().contains(connection));
        splash.restart().start().resume();
        assertTrue(shadowOf((Application) context).getBoundServiceConnections().contains(connection));
    }

    /** With no policy from the server, the local one (ask for device admin by default) is used. */
    @Test
    public void withoutTheServersPolicyTheLocalOneAsks() throws Exception {
        enrol();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        DeviceAgent.getInstance().saveSettings(null, null, null, "http://127.0.0.1:" + closed.getLocalPort() + "/v2/android/");
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answer(R.string.activate_device_admin_text, DialogInterface.BUTTON_POSITIVE);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    private void install(String name) throws Exception {
        File apk = new File(context.getFilesDir(), name + ".apk");
        Files.write(apk.toPath(), name.getBytes());
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.setLongVersionCode(3);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void firstInventoryStoresEveryInstalledPackageThenOpensTheMainScreen() throws Exception {
        enrol();
        // The prompts were answered on an earlier start: nothing is left to ask.
        PolicySettings.PREFS.edit().putBoolean("admin_asked", true).putBoolean("system_settings_asked", true)
                .putBoolean("ask_ignore_battery_optimization", true).commit();
        install("com.example.maps");
        install("com.example.notes");
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class).create();
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ForegroundService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await("main screen", activity::isFinishing);
        service.destroy();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((ProgressBar) activity.findViewById(R.id.fetchingProgress)).getProgress() > 0);
        PackageDao packages = (PackageDao) DeviceAgent.getDatabase().getPackageDao();
        for (String name : new String[]{"com.example.maps", "com.example.notes"}) {
            AndroidPackage stored = inBackground(() -> packages.findByName(name).blockingGet());
            assertEquals(3, stored.version);
            assertEquals(64, stored.hash.length());
        }
        assertEquals(context.getPackageName(), inBackground(() -> packages.findByName(context.getPackageName()).blockingGet()).name);
    }
}
