package app.core.ui;

import android.widget.Toast;

import app.dashboard2.AppComponents;

import com.zenvodor.egambit.enterprise.R;

/**
 * This runs when no stale package needs scanning. It tells the user so and still enqueues the
 * background work under the usual work name.
 */
public class UpToDateTask implements d.b.b0.a_2 {
    public final BaseScanActivity activity;
    public final AppComponents components;

    public UpToDateTask(BaseScanActivity activity, AppComponents components) {
        this.activity = activity;
        this.components = components;
    }

    @Override
    public void run() {
        // nothing to scan (all stale packages are up-to-date)
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.main_activity_scan_uptodate), Toast.LENGTH_SHORT).show();

        b.b0.x.l.e(activity.getApplicationContext()).b(components.getWorkName(),
                b.b0.g_2.KEEP, new b.b0.n.a_2(
                        components.getWorkerClass()
                ).a());
    }
}
