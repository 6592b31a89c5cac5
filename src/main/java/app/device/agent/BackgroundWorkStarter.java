/*
 * Runnable form of the same enqueue: each run asks WorkManager for one unconstrained run of the
 * background worker under a unique name.
 */
package app.device.agent;

import app.core.BaseApplication;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

public class BackgroundWorkStarter implements Runnable {

    @Override
    public void run() {
        // With KEEP, runs made while that work is pending or running add nothing.
        WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork(
                "background_wkr",
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(BackgroundWorker.class).setConstraints(Constraints.NONE)
                        .build()
        );
    }

    public BackgroundWorkStarter(DeviceAgent.WorkRunner runner) {
    }
}
