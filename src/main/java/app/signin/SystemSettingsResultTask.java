package app.signin;

public final class SystemSettingsResultTask implements Runnable {
    public final ScanConfig fragment;

    public SystemSettingsResultTask(ScanConfig scanConfig) {
        this.fragment = scanConfig;
    }

    @Override
    public final void run() {
        // Replays code 11 as cancelled (0); ScanConfig then restarts its checks.
        this.fragment.onActivityResult(11, 0, null);
    }
}
