/*
 * Runs when a scan step terminates: it ends the progress subscription, sends the (0, -1, -1) end
 * marker so the bar fills, then resets the scan button at once.
 */
package app.core.ui;

import app.dashboard.IntTriple;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

public class ScanCompleteTask implements Action {
    public final BaseScanActivity activity;
    public final Disposable subscription;

    public ScanCompleteTask(BaseScanActivity activity, Disposable subscription) {
        this.activity = activity;
        this.subscription = subscription;
    }

    @Override
    public void run() {
        subscription.dispose();
        activity.showProgress(new IntTriple(0, -1, -1));
        activity.resetScanButton();
    }
}
