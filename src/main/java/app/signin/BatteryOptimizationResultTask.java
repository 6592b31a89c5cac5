/*
 * Gives PermissionCheckFragment's battery-optimization prompt a callback that feeds a cancelled
 * result back into the fragment, which then runs its next permission pass.
 */
package app.signin;

import android.app.Activity;

public final class BatteryOptimizationResultTask implements Runnable {
    public final PermissionCheckFragment fragment;

    public BatteryOptimizationResultTask(PermissionCheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Replays code 12 as cancelled (0); PermissionCheckFragment then restarts its checks.
        this.fragment.onActivityResult(12, Activity.RESULT_CANCELED, null);
    }
}
