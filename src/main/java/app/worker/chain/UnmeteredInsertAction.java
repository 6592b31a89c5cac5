package app.worker.chain;

import app.packages.dao.RequestDao;
import app.packages.dao.RequestDaoImpl;

import com.zenvodor.egambit.common.workers.UnmeteredNetworkRequestWorker;

import java.util.List;

import io.reactivex.functions.Action;

public class UnmeteredInsertAction implements Action {

    public final UnmeteredNetworkRequestWorker provider;
    public final List requests;

    public UnmeteredInsertAction(UnmeteredNetworkRequestWorker provider, List requests) {
        this.provider = provider;
        this.requests = requests;
    }

    /**
     * Same body as ScheduledInsertAction: the whole list goes to update, and the
     * provider's DAO must be a RequestDaoImpl.
     */
    @Override
    public void run() {
        RequestDao requestDao = (RequestDao) provider.dao.getRequestDao();
        ((RequestDaoImpl) requestDao).update(requests);
    }
}
