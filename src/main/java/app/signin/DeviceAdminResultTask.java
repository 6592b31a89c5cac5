package app.signin;

import android.app.Activity;

public final class DeviceAdminResultTask implements Runnable {
    public final PermissionCheckFragment fragment;

    public DeviceAdminResultTask(PermissionCheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Replays code 10 as cancelled (0); PermissionCheckFragment then restarts its checks.
        this.fragment.onActivityResult(10, Activity.RESULT_CANCELED, null);
    }
}
