/*
 * Holds a three-way send mode with a force flag, built directly or from its stored int code;
 * writing always stores both the flag and the code, whether or not a value is already stored.
 */
package app.policy;

import android.content.SharedPreferences;

public class EnumPolicy extends Policy {
    public enum SendMode {
        SEND_NONE(0),
        SEND_SMALL(1),
        SEND_ALL(2);

        public final int code;

        SendMode(int code) {
            this.code = code;
        }
    }
    public SendMode mode;

    public EnumPolicy(SendMode mode, boolean forced) {
        super(forced);
        this.mode = mode;
    }

    public EnumPolicy(int code, boolean forced) {
        super(forced);
        SendMode modeFromCode;

        // The default label falls through into case 0, so any code outside 0 to 2, such as 7 or
        // -1, becomes SEND_NONE.
        switch(code) {
            default:
            case 0:
                modeFromCode = SendMode.SEND_NONE;
                break;
            case 1:
                modeFromCode = SendMode.SEND_SMALL;
                break;
            case 2:
                modeFromCode = SendMode.SEND_ALL;
                break;
        }

        this.mode = modeFromCode;
    }

    public void write(String key, SharedPreferences.Editor editor) {
        editor.putBoolean(key + forceKeySuffix, forced);
        editor.putInt(key, mode.code);
    }

}
