/*
 * Shared base for settings that carry a force flag: static helpers build them from a JSON object
 * of policies or reload them from the default shared preferences, and each subclass writes itself
 * back. The flag is stored under the setting key plus "_force".
 */
package app.policy;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.core.BaseApplication;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Policy {

    public static String TAG = "Policy";
    public static String KEY_VALUE = "value";
    public static String KEY_FORCE = "force";
    static String forceKeySuffix = "_force";
    /**
     * Initialised when the class loads, so BaseApplication.appContext must already be set before
     * any policy class is first used.
     */
    public static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext);

    public boolean forced;

    public Policy(boolean forced) {
        this.forced = forced;
    }

    public static BooleanPolicy parseBooleanPolicy(JSONObject policiesJsonObject, String key, boolean defaultValue) {
        BooleanPolicy policy;

        try {
            // Expects key to map to an object such as {"value": true, "force": false}; a missing
            // key or field throws and falls back to the default, unforced.
            JSONObject policyValue = policiesJsonObject.getJSONObject(key);
            policy = new BooleanPolicy(policyValue.getBoolean(KEY_VALUE), policyValue.getBoolean(KEY_FORCE));
        } catch (JSONException e) {
            Log.w(TAG, "Parameters: Cannot retrieve " + key + " policy: " + e);
            policy = new BooleanPolicy(defaultValue,false);
        }

        return policy;
    }


    public static EnumPolicy parseEnumPolicy(JSONObject policiesJsonObject, String key, EnumPolicy.SendMode defaultCode) {
        EnumPolicy policy;

        try {
            JSONObject policyValue = policiesJsonObject.getJSONObject(key);
            policy = new EnumPolicy(policyValue.getInt(KEY_VALUE), policyValue.getBoolean(KEY_FORCE));
        } catch (JSONException e) {
            Log.w(TAG, "Parameters: Cannot retrieve " + key + " policy: " + e);
            policy = new EnumPolicy(defaultCode,false);
        }

        return policy;
    }

    public static BooleanPolicy loadBooleanPolicy(String key, boolean defaultValue) {
        return new BooleanPolicy(
                prefs.getBoolean(key, defaultValue),
                prefs.getBoolean(key + forceKeySuffix, false));
    }


    /**
     * The stored code goes back through EnumPolicy(int, boolean), so an unknown code reloads as
     * SEND_NONE; a missing flag reads as unforced.
     */
    public static EnumPolicy loadEnumPolicy(String key, EnumPolicy.SendMode defaultValue) {
        return new EnumPolicy(
                prefs.getInt(key, defaultValue.code),
                prefs.getBoolean(key + forceKeySuffix, false));
    }
}
