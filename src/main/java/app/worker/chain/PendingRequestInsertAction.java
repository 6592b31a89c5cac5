package app.worker.chain;

import app.packages.dao.RequestDao;
import app.packages.dao.RequestDaoImpl;

import com.zenvodor.egambit.common.workers.PendingBackendNetworkRequestWorker;

import java.util.List;

import io.reactivex.functions.Action;

public class PendingRequestInsertAction implements Action {

    public final PendingBackendNetworkRequestWorker provider;
    public final List requests;

    public PendingRequestInsertAction(PendingBackendNetworkRequestWorker provider, List requests) {
        this.provider = provider;
        this.requests = requests;
    }

    /**
     * Unlike the scheduled and unmetered actions, this writes the list through insertAdapter in
     * its own block instead of calling update.
     */
    @Override
    public void run() {
        RequestDao requestDao = (RequestDao) this.provider.dao.getRequestDao();
        RequestDaoImpl requestDaoImpl = (RequestDaoImpl) requestDao;
        // Applies the request list inside a single transaction
        requestDaoImpl.database.assertNotSuspendingTransaction();
        requestDaoImpl.database.beginTransaction();
        try {
            requestDaoImpl.insertAdapter.insert(requests);
            requestDaoImpl.database.setTransactionSuccessful();
        } finally {
            // Closes the block even if the write throws; the exception still propagates to the
            // caller.
            requestDaoImpl.database.endTransaction();
        }
    }
}
