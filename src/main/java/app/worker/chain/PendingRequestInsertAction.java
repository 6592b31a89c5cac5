package app.worker.chain;

import app.packages.dao.RequestDao;
import app.packages.dao.RequestDaoImpl;

import com.zenvodor.egambit.common.workers.PendingBackendNetworkRequestWorker;

import java.util.List;

public class PendingRequestInsertAction implements d.b.b0.a_2 {

    public final PendingBackendNetworkRequestWorker.Provider provider;
    public final List packageNames;

    public PendingRequestInsertAction(PendingBackendNetworkRequestWorker.Provider provider, List packageNames) {
        this.provider = provider;
        this.packageNames = packageNames;
    }

    /**
     * Unlike the scheduled and unmetered actions, this writes the list through requestAdapter in
     * its own block instead of calling updateRequests.
     */
    @Override
    public void run() {
        RequestDao requestDao = this.provider.dao.getRequestDao();
        List names = this.packageNames;
        RequestDaoImpl requestDaoImpl = (RequestDaoImpl) requestDao;
        // Applies the request list inside a single transaction
        requestDaoImpl.db.f();
        requestDaoImpl.db.g();
        try {
            requestDaoImpl.requestAdapter.f(names);
            requestDaoImpl.db.p();
        } finally {
            // Closes the block even if the write throws; the exception still propagates to the
            // caller.
            requestDaoImpl.db.k();
        }
    }
}
