/*
 * Holds a boolean setting with a force flag and writes both to shared preferences, replacing a
 * stored value only when forced or when none is stored yet.
 */
package app.policy;

import android.content.SharedPreferences;

public class BooleanPolicy extends Policy {
    public Boolean value;

    public BooleanPolicy(boolean value, boolean forced) {
        super(forced);
        this.value = value;
    }

    public void write(String key, SharedPreferences.Editor editor) {
        editor.putBoolean(key + forceKeySuffix, forced);
        if (forced || !prefs.contains(key)) {
            editor.putBoolean(key, value);
        }
    }
}
