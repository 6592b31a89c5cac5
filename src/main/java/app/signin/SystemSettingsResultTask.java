/*
 * Gives PermissionCheckFragment's write-settings prompt a callback that feeds a cancelled result
 * back into the fragment, which then runs its next permission pass.
 */
package app.signin;

import android.app.Activity;

public final class SystemSettingsResultTask implements Runnable {
    public final PermissionCheckFragment fragment;

    public SystemSettingsResultTask(PermissionCheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Replays code 11 as cancelled (0); PermissionCheckFragment then restarts its checks.
        this.fragment.onActivityResult(11, Activity.RESULT_CANCELED, null);
    }
}
