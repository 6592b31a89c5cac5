/*
 * Holds device policy: brute-force notification thresholds, a whitelist flag and several
 * BooleanPolicy prompts. These come either from server JSON or from the default shared
 * preferences, while the local "asked" flags always come from preferences. fetchPolicy collects
 * device info, posts it, parses the reply with PolicyParser and saves it with PolicySaveConsumer.
 * uploadPolicy posts the device info through PolicyUploader and emits whether the post worked.
 * Both pipelines run collection and mapping on the computation scheduler.
 */
package app.device.agent;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import app.core.BaseApplication;
import app.dashboard2.SyncSettings;
import app.network.api.ApiClient;
import app.network.api.ApiResponseConsumer;
import app.policy.BooleanPolicy;
import app.policy.Policy;

/**
 * Policies are settings that are uploaded to and downloaded from the server, kept in the
 * default shared preferences.
 */
public class PolicySettings extends SyncSettings {

    /**
     * Set when the class initialises, so BaseApplication.appContext must already be assigned
     * before this class is first used.
     */
    public static final SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext);

    /**
     * Fallback when notify_bruteforce_over is missing from both the JSON and the preferences. It
     * is not final, so it can be changed at runtime.
     */
    public static int DEFAULT_BRUTEFORCE_OVER = 5;

    /**
     * Fallback when notify_bruteforce_every is missing.
     */
    public static int DEFAULT_BRUTEFORCE_EVERY = 5;

    public static boolean DEFAULT_ASK_ADMIN = true;

    /**
     * Default passed for the ask_ignore_battery_optimization policy in all three constructors.
     */
    public static boolean DEFAULT_ASK_BATTERY_OPTIMIZATION = true;

    /**
     * The asked flags are assigned only in loadPreferenceFlags and are never read from the server
     * JSON.
     */
    public boolean adminAsked;

    public boolean playstoreAsked;

    public boolean encryptionAsked;

    public boolean systemSettingsAsked;

    public boolean ignoreBatteryOptimizationAsked;

    /**
     * Values for the brute-force notification thresholds; each falls back to 5 when absent.
     */
    public int bruteforceOver;

    public int bruteforceEvery;

    public boolean whitelistAllowed;

    public BooleanPolicy askAdmin;

    public BooleanPolicy askPlaystore;

    public BooleanPolicy askEncryption;

    public BooleanPolicy askSystemSettings;

    public BooleanPolicy dnsFirewall;

    /**
     * A missing key, or a value that cannot be coerced, makes getInt or getBoolean throw
     * JSONException, which is caught to use the default. For example, {"notify_bruteforce_over":3}
     * gives bruteforceOver 3 and bruteforceEvery 5. The builder argument is not used.
     */
    public PolicySettings(JSONObject json, PolicyBuilder builder) {
        super(json);
        try {
            bruteforceOver = json.getInt("notify_bruteforce_over");
        } catch (JSONException e) {
            bruteforceOver = DEFAULT_BRUTEFORCE_OVER;
        }
        try {
            bruteforceEvery = json.getInt("notify_bruteforce_every");
        } catch (JSONException e) {
            bruteforceEvery = DEFAULT_BRUTEFORCE_EVERY;
        }
        try {
            whitelistAllowed = json.getBoolean("whitelist_allowed");
        } catch (JSONException e) {
            whitelistAllowed = false;
        }
        askAdmin = Policy.parseBooleanPolicy(json, "ask_admin", DEFAULT_ASK_ADMIN);
        askPlaystore = Policy.parseBooleanPolicy(json, "ask_playstore", false);
        askEncryption = Policy.parseBooleanPolicy(json, "ask_encryption", false);
        askSystemSettings = Policy.parseBooleanPolicy(json, "ask_system_settings", false);
        Policy.parseBooleanPolicy(json, "ask_ignore_battery_optimization", DEFAULT_ASK_BATTERY_OPTIMIZATION);
        dnsFirewall = Policy.parseBooleanPolicy(json, "dns_firewall", false);
        // The asked flags come from preferences even when the policy comes from JSON.
        loadPreferenceFlags();
    }

    /**
     * Rebuilds settings from the keys PolicySaveConsumer writes, using the same fallback numbers
     * as the JSON constructor.
     */
    public PolicySettings() {
        super();
        bruteforceOver = PREFS.getInt("notify_bruteforce_over", DEFAULT_BRUTEFORCE_OVER);
        bruteforceEvery = PREFS.getInt("notify_bruteforce_every", DEFAULT_BRUTEFORCE_EVERY);
        whitelistAllowed = PREFS.getBoolean("whitelist_allowed", false);
        askAdmin = Policy.loadBooleanPolicy("ask_admin", DEFAULT_ASK_ADMIN);
        askPlaystore = Policy.loadBooleanPolicy("ask_playstore", false);
        askEncryption = Policy.loadBooleanPolicy("ask_encryption", false);
        askSystemSettings = Policy.loadBooleanPolicy("ask_system_settings", false);
        Policy.loadBooleanPolicy("ask_ignore_battery_optimization", DEFAULT_ASK_BATTERY_OPTIMIZATION);
        dnsFirewall = Policy.loadBooleanPolicy("dns_firewall", false);
        Policy.loadBooleanPolicy("ask_dns_isolation", false);
        loadPreferenceFlags();
    }

    /**
     * The Single is cold: nothing runs until it is subscribed. An error from the request, or a
     * JSONException from PolicyParser, reaches the subscriber as an error.
     */
    public static Single<PolicySettings> fetchPolicy() {
        DeviceAgent agent = DeviceAgent.getInstance();
        return new DeviceInfoCollector(DeviceAgent.getInstance())
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            .flatMap(new PolicyCallback(agent));
    }

    /**
     * Uses the same collection step as fetchPolicy. PolicyUploader turns a failed post into false
     * instead of an error, but an error during collection still fails the Single.
     */
    public static Single<Boolean> uploadPolicy() {
        return new DeviceInfoCollector(DeviceAgent.getInstance())
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            .flatMap(new UploadCallback());
    }

    /**
     * Loads the same way as the no-argument constructor; the builder is ignored.
     */
    public PolicySettings(PolicyBuilder builder) {
        super();
        bruteforceOver = PREFS.getInt("notify_bruteforce_over", DEFAULT_BRUTEFORCE_OVER);
        bruteforceEvery = PREFS.getInt("notify_bruteforce_every", DEFAULT_BRUTEFORCE_EVERY);
        whitelistAllowed = PREFS.getBoolean("whitelist_allowed", false);
        askAdmin = Policy.loadBooleanPolicy("ask_admin", DEFAULT_ASK_ADMIN);
        askPlaystore = Policy.loadBooleanPolicy("ask_playstore", false);
        askEncryption = Policy.loadBooleanPolicy("ask_encryption", false);
        askSystemSettings = Policy.loadBooleanPolicy("ask_system_settings", false);
        Policy.loadBooleanPolicy("ask_ignore_battery_optimization", DEFAULT_ASK_BATTERY_OPTIMIZATION);
        dnsFirewall = Policy.loadBooleanPolicy("dns_firewall", false);
        Policy.loadBooleanPolicy("ask_dns_isolation", false);
        loadPreferenceFlags();
    }

    /**
     * Made final so a subclass cannot override it while the constructors call it. Each flag
     * defaults to false when its key is absent.
     */
    public final void loadPreferenceFlags() {
        adminAsked = PREFS.getBoolean("admin_asked", false);
        playstoreAsked = PREFS.getBoolean("playstore_asked", false);
        encryptionAsked = PREFS.getBoolean("encryption_asked", false);
        systemSettingsAsked = PREFS.getBoolean("system_settings_asked", false);
        ignoreBatteryOptimizationAsked = PREFS.getBoolean("ask_ignore_battery_optimization", false);
        PREFS.getBoolean("ask_dns_isolation", false);
    }

    /**
     * Posts the device JSON to the server, then parses and saves the returned policy.
     */
    public static class PolicyCallback implements Function<JSONObject, SingleSource<PolicySettings>> {

        private final DeviceAgent agent;

        PolicyCallback(DeviceAgent agent) {
            this.agent = agent;
        }

        /**
         * Because doAfterSuccess runs its consumer after passing the value downstream, the order
         * on success is: the subscriber receives the settings, PolicySaveConsumer saves them, and
         * then ApiResponseConsumer sees the raw reply string.
         */
        @Override
        public SingleSource<PolicySettings> apply(JSONObject json) {
            ApiClient client = agent.getApiClient();
            String body = json.toString();
            // The media type has no charset, so OkHttp encodes the body string as UTF-8.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
            return client.api.sendParams(requestBody)
                .doAfterSuccess(new ApiResponseConsumer(client))
                .map(new PolicyParser(this))
                .doAfterSuccess(new PolicySaveConsumer(this));
        }
    }

    /**
     * Turns the device JSON into the upload of the policy.
     */
    public static class UploadCallback implements Function<JSONObject, SingleSource<Boolean>> {

        @Override
        public SingleSource<Boolean> apply(JSONObject json) {
            // The extras map is empty, so the device JSON is posted unchanged.
            return new PolicyUploadMapper(Collections.emptyMap(), DeviceAgent.getInstance()).apply(json);
        }
    }
}
