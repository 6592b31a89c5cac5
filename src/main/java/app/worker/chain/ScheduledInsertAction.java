package app.worker.chain;

import app.packages.dao.RequestDao;
import app.packages.dao.RequestDaoImpl;

import com.zenvodor.egambit.common.workers.ScheduledNetworkRequestWorker;

import java.util.List;

import io.reactivex.functions.Action;

public class ScheduledInsertAction implements Action {

    public final ScheduledNetworkRequestWorker provider;
    public final List packageNames;

    public ScheduledInsertAction(ScheduledNetworkRequestWorker provider, List packageNames) {
        this.provider = provider;
        this.packageNames = packageNames;
    }

    /**
     * Same body as UnmeteredInsertAction: the whole list goes to update, and the
     * provider's DAO must be a RequestDaoImpl.
     */
    @Override
    public void run() {
        RequestDao requestDao = (RequestDao) provider.dao.getRequestDao();
        List names = packageNames;
        ((RequestDaoImpl) requestDao).update(names);
    }
}
