/*
 * Forwards each progress triple from the scan service stream to the activity's showProgress.
 */
package app.core.ui;

import app.dashboard.IntTriple;

import io.reactivex.functions.Consumer;

public class ProgressConsumer implements Consumer<IntTriple> {
    public final BaseScanActivity activity;

    public ProgressConsumer(BaseScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(IntTriple progress) {
        activity.showProgress(progress);
    }
}
