/*
 * An Action that does nothing when run. Its constructor ignores the worker argument.
 */
package app.worker.chain;

import com.zenvodor.egambit.common.workers.PendingBackendNetworkRequestWorker;

import io.reactivex.functions.Action;

public class NoOpAction implements Action {

    public NoOpAction(PendingBackendNetworkRequestWorker worker) {

    }

    @Override
    public void run() {

    }
}
