/*
 * Runs when a rescan finishes and deletes the rescanned request through the worker's request DAO.
 * The worker and the request bundle are fixed at construction.
 */
package app.analysis;

import app.model.RequestBundle;
import app.packages.dao.RequestDaoImpl;
import app.util.StringBuilderFactory;

import com.zenvodor.egambit.enterprise.workers.ProcessingRescanRequestWorker;

import io.reactivex.functions.Action;

public class RescanCompleteAction implements Action {

    public final ProcessingRescanRequestWorker worker;
    public final RequestBundle rescanRequest;


    /**
     * The DAO cast requires getRequestDao() to return a RequestDaoImpl; any other implementation
     * throws ClassCastException.
     */
    @Override
    public void run() {
        StringBuilderFactory.create("run: Rescan completed for ").append(rescanRequest.request).toString();

        ((RequestDaoImpl) worker.requestDaoSource.getRequestDao()).delete(rescanRequest.request);
    }

    /**
     * Both arguments are kept, and run dereferences each of them, so neither may be null.
     */
    public RescanCompleteAction(final ProcessingRescanRequestWorker worker, final RequestBundle rescanRequest) {
        this.worker = worker;
        this.rescanRequest = rescanRequest;
    }

}
