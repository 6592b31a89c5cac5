package app.worker.chain;

import com.zenvodor.egambit.common.workers.PendingBackendNetworkRequestWorker;

public class NoOpAction implements d.b.b0.a_2 {

    public NoOpAction(PendingBackendNetworkRequestWorker.Provider injectedProvider) {

    }

    /**
     * Does nothing; the constructor argument is not stored either.
     */
    @Override
    public void run() {

    }
}
