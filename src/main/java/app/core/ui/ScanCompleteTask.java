package app.core.ui;

import app.dashboard.IntTriple;

/**
 * After the scan step, it ends the progress subscription, then draws the end marker and restores
 * the scan button.
 */
public class ScanCompleteTask implements d.b.b0.a_2 {
    public final BaseScanActivity activity;
    public final d.b.z.c_2 subscription;

    public ScanCompleteTask(BaseScanActivity activity, d.b.z.c_2 subscription) {
        this.activity = activity;
        this.subscription = subscription;
    }

    @Override
    public void run() {
        subscription.l();
        activity.showProgress(new IntTriple(0, -1, -1));
        activity.resetScanButton();
    }
}
