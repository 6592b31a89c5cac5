package app.worker.chain;

import app.packages.dao.RequestDao;
import app.packages.dao.RequestDaoImpl;

import com.zenvodor.egambit.common.workers.ScheduledNetworkRequestWorker;

import java.util.List;

public class ScheduledInsertAction implements d.b.b0.a_2 {

    public final ScheduledNetworkRequestWorker.Provider provider;
    public final List packageNames;

    public ScheduledInsertAction(ScheduledNetworkRequestWorker.Provider provider, List packageNames) {
        this.provider = provider;
        this.packageNames = packageNames;
    }

    /**
     * Same body as UnmeteredInsertAction: the whole list goes to updateRequests, and the
     * provider's DAO must be a RequestDaoImpl.
     */
    @Override
    public void run() {
        RequestDao requestDao = provider.dao.getRequestDao();
        List names = packageNames;
        ((RequestDaoImpl) requestDao).updateRequests(names);
    }
}
