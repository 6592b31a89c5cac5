package app.analysis;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;

import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

import java.util.HashMap;
import java.util.Map;

/**
 * Enqueues the delayed-request worker under "delayed_net_req_wkr" (APPEND, like the dispatcher):
 * due in one second when the last delay is over (AppComponents.checkDelay completes), in one
 * minute otherwise (NetRequestDelayHandler). It runs on the agent's delay executor, after the
 * dispatcher may have enqueued its own map, so it enqueues from a map of its own; the
 * dispatcher's map is not kept.
 */
public class DelayedWorkTask implements Runnable {

    public final BackgroundWorker worker;
    public final OneTimeWorkRequest.Builder builder;

    public DelayedWorkTask(BackgroundWorker worker, Map tasksMap, OneTimeWorkRequest.Builder builder) {
        this.worker = worker;
        this.builder = builder;
    }

    @Override
    public void run() {
        Map<String, WorkRequest> delayed = new HashMap<>();
        BaseApplication.components.checkDelay().subscribe(new NetRequestDelayHandler(worker, delayed, builder));
        for (Map.Entry<String, WorkRequest> task : delayed.entrySet()) {
            WorkManagerImpl.getInstance(worker.context)
                    .enqueueUniqueWork(task.getKey(), ExistingWorkPolicy.APPEND, (OneTimeWorkRequest) task.getValue());
        }
    }
}
