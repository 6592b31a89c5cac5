/*
 * Runs after the policy checks: it writes every request collected by PolicyRequestObserver back
 * through RequestDaoImpl.update, then enqueues one run of BackgroundWorker.
 */
package app.network.settings;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;
import app.device.agent.DeviceAgent;
import app.model.NetworkRequest;
import app.packages.dao.RequestDaoImpl;

import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

import io.reactivex.functions.Action;

import java.util.List;

public class PolicyWorkScheduler implements Action {

    public final List<NetworkRequest> results;

    public PolicyWorkScheduler(Object dialog, List<NetworkRequest> results) {
        this.results = results;
    }

    @Override
    public void run() {
        ((RequestDaoImpl) DeviceAgent.getDatabase()
                .getRequestDao())
                .update(results);

        // Unique work named background_wkr uses KEEP, so if such work is still queued or running,
        // this new request is dropped and repeated saves do not stack runs. Constraints.NONE lets
        // the work start without waiting for any device condition.
        WorkManagerImpl.getInstance(BaseApplication.appContext)
                .enqueueUniqueWork("background_wkr",
                        ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(BackgroundWorker.class)
                                .setConstraints(Constraints.NONE)
                                .build());
    }
}
