package app.dashboard2;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.policy.BooleanPolicy;
import app.policy.EnumPolicy;
import app.policy.Policy;

/**
 * The upload and notification policies shared with the server. They live in the policy store
 * (default shared preferences), under the keys PolicySaveConsumer writes.
 */
public class SyncSettings {

    /**
     * The policy store; prefs is the same store.
     */
    public static final SharedPreferences preferences = Policy.prefs;

    public static final SharedPreferences prefs = preferences;

    /**
     * Largest upload, in bytes, for the "small files only" policy on metered networks.
     */
    public static final long DEFAULT_SMALL_METERED = 10L * 1024 * 1024;

    public static final long DEFAULT_SMALL_UNMETERED = 100L * 1024 * 1024;

    public static final EnumPolicy.SendMode DATA_POLICY_DEFAULT = EnumPolicy.SendMode.SEND_SMALL;

    public static final EnumPolicy.SendMode WIFI_POLICY_DEFAULT = EnumPolicy.SendMode.SEND_ALL;

    public static final boolean NOTIFY_INSTALL_DEFAULT = false;

    public static final boolean NOTIFY_THREATS_DEFAULT = true;

    public static final boolean ANALYSE_SYSTEM_APPS_DEFAULT = false;

    public EnumPolicy meteredPolicy;

    public EnumPolicy unmeteredPolicy;

    public BooleanPolicy notifyInstall;

    public BooleanPolicy notifyThreats;

    public BooleanPolicy analyseSystemApps;

    public long meteredSmall;

    public long unmeteredSmall;

    /**
     * Loads the policies from the policy store; absent keys give the defaults.
     */
    public SyncSettings() {
        meteredPolicy = Policy.loadEnumPolicy("metered_policy", DATA_POLICY_DEFAULT);
        unmeteredPolicy = Policy.loadEnumPolicy("unmetered_policy", WIFI_POLICY_DEFAULT);
        notifyInstall = Policy.loadBooleanPolicy("notify_install", NOTIFY_INSTALL_DEFAULT);
        notifyThreats = Policy.loadBooleanPolicy("notify_threats", NOTIFY_THREATS_DEFAULT);
        analyseSystemApps = Policy.loadBooleanPolicy("analyse_system_apps", ANALYSE_SYSTEM_APPS_DEFAULT);
        meteredSmall = preferences.getLong("metered_small", DEFAULT_SMALL_METERED);
        unmeteredSmall = preferences.getLong("unmetered_small", DEFAULT_SMALL_UNMETERED);
    }

    /**
     * Parses the policies from a server response. Each one keeps its own default, so one bad key
     * doesn't reject the rest.
     */
    public SyncSettings(JSONObject json) {
        meteredPolicy = Policy.parseEnumPolicy(json, "metered_policy", DATA_POLICY_DEFAULT);
        unmeteredPolicy = Policy.parseEnumPolicy(json, "unmetered_policy", WIFI_POLICY_DEFAULT);
        notifyInstall = Policy.parseBooleanPolicy(json, "notify_install", NOTIFY_INSTALL_DEFAULT);
        notifyThreats = Policy.parseBooleanPolicy(json, "notify_threats", NOTIFY_THREATS_DEFAULT);
        analyseSystemApps = Policy.parseBooleanPolicy(json, "analyse_system_apps", ANALYSE_SYSTEM_APPS_DEFAULT);
        try {
            meteredSmall = json.getLong("metered_small");
        } catch (JSONException e) {
            meteredSmall = DEFAULT_SMALL_METERED;
        }
        try {
            unmeteredSmall = json.getLong("unmetered_small");
        } catch (JSONException e) {
            unmeteredSmall = DEFAULT_SMALL_UNMETERED;
        }
    }
}
