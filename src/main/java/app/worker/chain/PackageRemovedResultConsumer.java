package app.worker.chain;

import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.zenvodor.egambit.common.workers.PackageRemovedWorker;

import app.core.BaseApplication;

import io.reactivex.functions.Consumer;

public final class PackageRemovedResultConsumer implements Consumer {
    public final PackageRemovedWorker worker;

    /**
     * The result is unused; each call enqueues the engine's current worker class as one-time work
     * through the worker's context.
     */
    @Override
    public final void accept(Object result) {
        WorkManagerImpl.getInstance(worker.context).enqueue(OneTimeWorkRequest.from(BaseApplication.components.getWorkerClass()));
    }

    public PackageRemovedResultConsumer(PackageRemovedWorker worker) {
        this.worker = worker;
    }
}
