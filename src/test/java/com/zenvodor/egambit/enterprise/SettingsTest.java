package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.dashboard2.AppComponents;
import app.dashboard2.PlanRepository;
import app.dashboard2.SyncSettings;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.model.AndroidPackage;
import app.model.ScanRecord;
import app.network.settings.NetworkPolicyDialog;
import app.network.settings.PhoneNumberDialog;
import app.packages.dao.PackageDao;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.ResultDao;
import app.packages.dao.UploadedFile;
import app.signin.SettingsFragment;
import app.whitelist.WhitelistFragment;

import com.google.gson.Gson;
import com.zenvodor.egambit.enterprise.activities.SettingsActivity;
import com.zenvodor.egambit.enterprise.services.DNSService;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class SettingsTest extends AppTest {

    private SettingsActivity activity;
    private SettingsFragment settings;

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.pref_frame);
    }

    private <T extends Preference> T pref(String key) {
        return settings.findPreference(key);
    }

    private <T extends DialogFragment> T dialog(String key) {
        pref(key).performClick();
        ShadowLooper.idleMainLooper();
        return (T) activity.getSupportFragmentManager().findFragmentByTag("String");
    }

    private static void press(DialogInterface dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The workers settings schedule are recorded, not run: their jobs have tests of their own. */
    private void holdWorkers() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(work -> { }).build());
    }

    private long insertPackage(String name, int status) {
        AndroidPackage pkg = new AndroidPackage();
        pkg.name = name;
        pkg.hash = name.replace('.', 'f');
        pkg.status = status;
        return inBackground(() -> ((PackageDao) DeviceAgent.getDatabase().getPackageDao()).insert(pkg));
    }

    private int count(String sql, Object... args) {
        return inBackground(() -> DeviceAgent.getDatabase().query(sql, args).getCount());
    }

    @Test
    public void showsServerAndDisablesForcedEntries() throws Exception {
        enrol();
        PolicySettings.PREFS.edit().putBoolean("notify_install_force", true).commit();
        open();
        assertEquals(backend.baseUrl(), pref(activity.getString(R.string.settings_server_address_key)).getSummary());
        assertFalse(pref("notify_install").isEnabled());
        assertTrue(pref("notify_threats").isEnabled());
        assertFalse(pref(activity.getString(R.string.settings_upload_history_key)).isEnabled());
    }

    @Test
    public void systemAppsNeedTheWarningAgreed() throws Exception {
        enrol();
        open();
        CheckBoxPreference analyse = pref("analyse_system_apps");
        analyse.performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The store the screen writes; in one app process it is the policy store SyncSettings reads.
        SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(context);
        assertFalse(store.getBoolean("analyse_system_apps", true));
        analyse.performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(store.getBoolean("analyse_system_apps", false));
    }

    @Test
    public void syncNowFetchesThePolicyAndSchedulesWorkers() throws Exception {
        enrol();
        backend.setPolicy(new JSONObject().put("whitelist_allowed", true));
        holdWorkers();
        open();
        pref("sync").performClick();
        await("policy fetched and saved", () -> "Configuration updated.".equals(ShadowToast.getTextOfLatestToast())
                && PolicySettings.PREFS.getBoolean("whitelist_allowed", false));
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("check_requirements_wkr").get().isEmpty());
        assertTrue(pref("sync").isEnabled());
    }

    @Test
    public void syncNowFailureShowsItsMessage() throws Exception {
        enrol();
        holdWorkers();
        open();
        backend.stop();
        pref("sync").performClick();
        await("failure shown", () -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
        assertTrue(pref("sync").isEnabled());
    }

    @Test
    public void uploadHistoryCopiesTheHash() throws Exception {
        enrol();
        DeviceAgent.prefsHelper.prefs.edit().putString("UPLOADED_FILES",
                new Gson().toJson(Collections.singletonList(new UploadedFile("report.pdf", "ab12cd")))).commit();
        open();
        pref(activity.getString(R.string.settings_upload_history_key)).performClick();
        ShadowLooper.idleMainLooper();
        String screen = Start.screen(activity);
        assertTrue(screen, screen.contains("[txt_name] report.pdf") && screen.contains("[txt_hash] ab12cd"));
        activity.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ab12cd", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void feedbackOpensAMailToSupport() throws Exception {
        String uid = enrol();
        open();
        pref("mailto").performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("UUID: " + uid));
    }

    @Test
    public void fifteenTapsOnInformationPurgeTheDatabase() throws Exception {
        long id = insertPackage("com.example.gone", 0);
        ScanRecord result = new ScanRecord();
        result.packageId = id;
        result.score = 3;
        inBackground(() -> ((ResultDao) DeviceAgent.getDatabase().getStatsDao()).insertAdapter.insertAndReturnId(result));
        PlanRepository.insertPlan(id, 4, 1, 0).subscribeOn(Schedulers.io()).blockingGet();
        holdWorkers();
        open();
        for (int tap = 1; tap <= 10; tap++) {
            pref("information").performClick();
        }
        assertEquals("Taps left before purging the database: 5", ShadowToast.getTextOfLatestToast());
        for (int tap = 11; tap <= 15; tap++) {
            pref("information").performClick();
        }
        await("purge done", () -> "Database purged.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count("SELECT * FROM packages WHERE name = ?", "com.example.gone"));
        assertEquals(0, count("SELECT * FROM results WHERE score = 3"));
        assertEquals(0, count("SELECT * FROM requests WHERE endpoint = 4"));
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("retrieve_params_wkr").get().isEmpty());
    }

    @Test
    public void dnsFirewallStartsTheServiceAfterConsentAndStops() throws Exception {
        enrol();
        open();
        CheckBoxPreference firewall = pref(activity.getString(R.string.settings_dns_firewall_enable_key));
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        firewall.performClick();
        assertFalse(firewall.isChecked());
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(firewall.isChecked());
        assertEquals(DNSService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        boolean[] stopped = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                stopped[0] = true;
            }
        }, new IntentFilter("vpnservice_stop"));
        firewall.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(stopped[0]);

        ShadowVpnService.setPrepareResult(null);
        firewall.performClick();
        assertTrue(firewall.isChecked());
        assertEquals(DNSService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void networkPolicyIsSavedAndReschedulesWaitingUploads() throws Exception {
        enrol();
        PolicySettings.PREFS.edit().putInt("metered_policy", 0).putBoolean("unmetered_policy_force", true).commit();
        long id = insertPackage(context.getPackageName(), 0);
        long request = PlanRepository.insertPlan(id, 4, 6, 0).subscribeOn(Schedulers.io()).blockingGet();
        RequestDaoImpl requests = (RequestDaoImpl) DeviceAgent.getDatabase().getRequestDao();
        holdWorkers();
        open();
        NetworkPolicyDialog network = dialog("network_policy");
        assertTrue(network.meteredSeekBar.isEnabled());
        assertFalse(network.unmeteredSeekBar.isEnabled());
        network.meteredSeekBar.setProgress(2);
        // The waiting requests are judged at once, as when the query's thread is quickest.
        RxJavaPlugins.setSingleSchedulerHandler(single -> Schedulers.from(task -> inBackground(() -> {
            task.run();
            return true;
        })));
        try {
            press(network.getDialog(), DialogInterface.BUTTON_POSITIVE);
        } finally {
            RxJavaPlugins.reset();
        }
        assertEquals(2, PolicySettings.PREFS.getInt("metered_policy", -1));
        await("upload rescheduled", () -> requests.getRequestById(request).subscribeOn(Schedulers.io()).blockingGet().status == 1
                && !inBackground(() -> WorkManager.getInstance(context).getWorkInfosForUniqueWork("background_wkr").get()).isEmpty());
    }

    @Test
    public void networkPolicyLevelsRoundTrip() throws Exception {
        enrol();
        open();
        for (int[] levels : new int[][]{{0, 0}, {1, 1}, {2, 0}}) {
            NetworkPolicyDialog network = dialog("network_policy");
            network.meteredSeekBar.setProgress(levels[0]);
            network.unmeteredSeekBar.setProgress(levels[1]);
            press(network.getDialog(), DialogInterface.BUTTON_POSITIVE);
            SyncSettings stored = new SyncSettings();
            assertEquals(levels[0], stored.meteredPolicy.mode.code);
            assertEquals(levels[1] + 1, stored.unmeteredPolicy.mode.code);
            network = dialog("network_policy");
            assertEquals(levels[0], network.meteredSeekBar.getProgress());
            assertEquals(levels[1], network.unmeteredSeekBar.getProgress());
            press(network.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void whitelistIsSavedAndRestatusesPackages() throws Exception {
        enrol();
        PolicySettings.PREFS.edit().putBoolean("whitelist_allowed", true).commit();
        insertPackage("com.example.notes", 0);
        insertPackage("org.other", 3);
        insertPackage("com.exampleshop", 0);
        open();
        WhitelistFragment whitelist = dialog(activity.getString(R.string.settings_advanced_whitelist_key));
        for (String name : new String[]{"com.example.*", "org.other"}) {
            whitelist.inputEditText.setText(name);
            whitelist.insertButton.performClick();
        }
        ShadowLooper.idleMainLooper();
        RecyclerView list = whitelist.recyclerView;
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(Arrays.asList(whitelist.whitelist.toArray()).indexOf("org.other"))
                .itemView.findViewById(R.id.deleteImageView).performClick();
        press(whitelist.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singleton("com.example.*"), PolicySettings.PREFS.getStringSet("whitelist_string_set", null));
        await("packages re-statused", () -> count("SELECT * FROM packages WHERE name = 'com.example.notes' AND status = 2") == 1
                && count("SELECT * FROM packages WHERE name = 'org.other' AND status = 1") == 1);
        assertEquals(1, count("SELECT * FROM packages WHERE name = 'com.exampleshop' AND status = 0"));
    }

    @Test
    public void whitelistPatternErrors() throws Exception {
        enrol();
        PolicySettings.PREFS.edit().putBoolean("whitelist_allowed", true).commit();
        open();
        WhitelistFragment whitelist = dialog(activity.getString(R.string.settings_advanced_whitelist_key));
        String[][] cases = {
                {"  ", "Enter a domain name."},
                {".com.example", "A name cannot start or end with a dot."},
                {"com.example.", "A name cannot start or end with a dot."},
                {"com.exam*", "A wildcard must follow a dot, as in example.*"},
                {"Com.Example", "Use lowercase letters, digits and dots only."},
                {"com..example", "Use lowercase letters, digits and dots only."},
                {"com.*.example", "Use lowercase letters, digits and dots only."},
        };
        for (String[] c : cases) {
            whitelist.inputEditText.setText(c[0]);
            whitelist.insertButton.performClick();
            assertEquals(c[0], c[1], String.valueOf(whitelist.inputEditText.getError()));
        }
        assertTrue(whitelist.whitelist.isEmpty());
    }

    @Test
    public void phoneNumberEnteredByHandIsSavedAndCanBeCleared() throws Exception {
        enrol();
        open();
        String key = activity.getString(R.string.settings_phone_number_key);
        PhoneNumberDialog phone = dialog(key);
        phone.manualInputField.setText("+33612345678");
        press(phone.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("+33612345678", AppComponents.preferences.getString(key, ""));
        assertEquals("+33612345678", pref(key).getSummary());

        phone = dialog(key);
        phone.manualInputField.setText("");
        press(phone.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", AppComponents.preferences.getString(key, "?"));
        assertEquals(context.getString(android.R.string.emptyPhoneNumber), pref(key).getSummary());
    }

    @Test
    public void phoneAutoDetectWithoutPermissionAsksForIt() throws Exception {
        enrol();
        open();
        PhoneNumberDialog phone = dialog(activity.getString(R.string.settings_phone_number_key));
        phone.autoDetectButton.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("phone permission"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void phoneAutoDetectOffersTheSimNumbers() throws Exception {
        enrol();
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        open();
        String key = activity.getString(R.string.settings_phone_number_key);
        SubscriptionManager sims = context.getSystemService(SubscriptionManager.class);
        shadowOf(sims).setActiveSubscriptionInfoList(null);
        PhoneNumberDialog phone = dialog(key);
        phone.autoDetectButton.performClick();
        assertEquals("No sim card", ShadowToast.getTextOfLatestToast());
        press(phone.getDialog(), DialogInterface.BUTTON_NEGATIVE);

        shadowOf(sims).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setCountryIso("fr").setNumber("0612345678").buildSubscriptionInfo());
        phone = dialog(key);
        phone.autoDetectButton.performClick();
        Button sim = (Button) phone.autoDetectLayout.getChildAt(phone.autoDetectLayout.getChildCount() - 1);
        sim.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("+33612345678", AppComponents.preferences.getString(key, ""));
        assertEquals(sim.getText().toString(), pref(key).getSummary());
    }
}
