package app.analysis;

import app.model.RequestBundle;
import app.packages.dao.RequestDaoImpl;
import app.util.StringBuilderFactory;

import com.zenvodor.egambit.enterprise.workers.ProcessingRescanRequestWorker;

public class RescanCompleteAction implements d.b.b0.a_2 {

    public final ProcessingRescanRequestWorker.RescanTask.RescanHandler worker;
    public final RequestBundle rescanRequest;


    /**
     * The DAO cast requires requestDao() to return a RequestDaoImpl; any other implementation
     * throws ClassCastException.
     */
    @Override
    public void run() {
        StringBuilderFactory.create("run: Rescan completed for ").append(rescanRequest.request).toString();

        ((RequestDaoImpl) worker.requestDaoSource.requestDao()).deleteRequest(rescanRequest.request);
    }

    public RescanCompleteAction(final ProcessingRescanRequestWorker.RescanTask.RescanHandler worker, final RequestBundle rescanRequest) {
        this.worker = worker;
        this.rescanRequest = rescanRequest;
    }

}
