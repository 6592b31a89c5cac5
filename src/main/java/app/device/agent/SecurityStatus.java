package app.device.agent;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

/**
 * Strength of the screen-lock credential, read from DevicePolicyManager.getPasswordComplexity()
 * (API 29 and up). status is that complexity shifted down to 0 (none), 1 (low), 3 (medium) or
 * 5 (high); it stays 0 when the platform is older or the app may not read it.
 */
public class SecurityStatus {

    /**
     * A high-complexity credential: the device counts as secure and the password as sufficient.
     */
    public static final int HIGH = 5;

    public final int status;

    public SecurityStatus(int status) {
        this.status = status;
    }

    public static SecurityStatus getStatus(Context context) {
        int complexity = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            try {
                if (dpm != null) {
                    complexity = dpm.getPasswordComplexity();
                }
            } catch (SecurityException | IllegalStateException e) {
                // Needs REQUEST_PASSWORD_COMPLEXITY; without it the strength is unknown
                complexity = 0;
            }
        }
        return new SecurityStatus(complexity >> 16);
    }
}
