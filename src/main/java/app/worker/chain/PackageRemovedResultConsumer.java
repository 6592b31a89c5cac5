package app.worker.chain;

import b.b0.n;
import b.b0.x.l;

import com.zenvodor.egambit.common.workers.PackageRemovedWorker;

import app.core.BaseApplication;

public final class PackageRemovedResultConsumer implements d.b.b0.b_2 {
    public final PackageRemovedWorker worker;

    /**
     * The result is unused; each call passes the engine's current worker class through n.b to the
     * object built from the worker's context.
     */
    @Override
    public final void l(Object result) {
        PackageRemovedWorker worker = this.worker;
        l.e(worker.context).a(n.b(BaseApplication.WorkerEngine.getWorkerClass()));
    }

    public PackageRemovedResultConsumer(PackageRemovedWorker worker) {
        this.worker = worker;
    }
}
