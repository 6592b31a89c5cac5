package app.signin;

public final class DeviceAdminResultTask implements Runnable {
    public final ScanConfig fragment;

    public DeviceAdminResultTask(ScanConfig scanConfig) {
        this.fragment = scanConfig;
    }

    @Override
    public final void run() {
        // Replays code 10 as cancelled (0); ScanConfig then restarts its checks.
        this.fragment.onActivityResult(10, 0, null);
    }
}
