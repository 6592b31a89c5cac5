/*
 * Error filter for a rescan: it logs the failing request, passes the error with the request's id
 * to the shared network-error handling, and accepts the error.
 */
package app.analysis;

import android.util.Log;

import app.model.RequestBundle;
import app.network.tasks.AppHelper;
import app.util.StringBuilderFactory;

import com.zenvodor.egambit.enterprise.workers.ProcessingRescanRequestWorker;

import io.reactivex.functions.Predicate;

public class RescanErrorPredicate implements Predicate {

    public final RequestBundle rescanRequest;


    @Override
    public boolean test(Object o) {
        Throwable e = (Throwable)o;
        Log.e("PRRJ", StringBuilderFactory.create("accept: ERROR While rescanning ").append(rescanRequest.request).toString());
        // A throwable that is not an Exception, such as an Error, is wrapped, because the handler
        // takes an Exception.
        AppHelper.handleNetworkError(rescanRequest.request.requestId, e instanceof Exception ? (Exception) e : new Exception(e));
        return true;
    }


    public RescanErrorPredicate(final ProcessingRescanRequestWorker worker, final RequestBundle rescanRequest) {
        this.rescanRequest = rescanRequest;
    }

}
