/*
 * Runs when the stale-package query finds nothing to scan: it shows a short up-to-date toast and
 * enqueues the unique worker that the components name.
 */
package app.core.ui;

import android.widget.Toast;

import app.dashboard2.AppComponents;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenvodor.egambit.enterprise.R;

import io.reactivex.functions.Action;

public class UpToDateTask implements Action {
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

        // With KEEP, work of the same name that is already enqueued or running stays in place and
        // this request is dropped, so repeated clicks never queue duplicates.
        WorkManager.getInstance(activity.getApplicationContext()).enqueueUniqueWork(components.getWorkName(),
                ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(
                        components.getWorkerClass()
                ).build());
    }
}
