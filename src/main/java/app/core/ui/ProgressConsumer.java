package app.core.ui;

import app.dashboard.IntTriple;

/**
 * Each progress triple from the service is passed to the activity's showProgress.
 */
public class ProgressConsumer implements d.b.b0.b_2<IntTriple> {
    public final BaseScanActivity activity;

    public ProgressConsumer(BaseScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void l(IntTriple progress) {
        activity.showProgress(progress);
    }
}
