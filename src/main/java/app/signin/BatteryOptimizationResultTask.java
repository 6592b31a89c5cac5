package app.signin;

public final class BatteryOptimizationResultTask implements Runnable {
    public final ScanConfig fragment;

    public BatteryOptimizationResultTask(ScanConfig scanConfig) {
        this.fragment = scanConfig;
    }

    @Override
    public final void run() {
        // Replays code 12 as cancelled (0); ScanConfig then restarts its checks.
        this.fragment.onActivityResult(12, 0, null);
    }
}
