package app.worker.chain;

import app.packages.dao.RequestDao;
import app.packages.dao.RequestDaoImpl;

import com.zenvodor.egambit.common.workers.UnmeteredNetworkRequestWorker;

import java.util.List;

public class UnmeteredInsertAction implements d.b.b0.a_2 {

    public final UnmeteredNetworkRequestWorker.Provider provider;
    public final List packageNames;

    public UnmeteredInsertAction(UnmeteredNetworkRequestWorker.Provider provider, List packageNames) {
        this.provider = provider;
        this.packageNames = packageNames;
    }

    /**
     * Same body as ScheduledInsertAction: the whole list goes to updateRequests, and the
     * provider's DAO must be a RequestDaoImpl.
     */
    @Override
    public void run() {
        RequestDao requestDao = provider.dao.getRequestDao();
        List names = packageNames;
        ((RequestDaoImpl) requestDao).updateRequests(names);
    }
}
