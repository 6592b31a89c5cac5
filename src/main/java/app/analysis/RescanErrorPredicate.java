package app.analysis;

import android.util.Log;

import app.model.RequestBundle;
import app.network.tasks.AppHelper;
import app.util.StringBuilderFactory;

import com.zenvodor.egambit.enterprise.workers.ProcessingRescanRequestWorker;

public class RescanErrorPredicate implements d.b.b0.d_2 {

    public final RequestBundle rescanRequest;


    @Override
    public boolean a(Object o) {
        Throwable e = (Throwable)o;
        Log.e("PRRJ", StringBuilderFactory.create("accept: ERROR While rescanning ").append(rescanRequest.request).toString());
        AppHelper.handleNetworkError(rescanRequest.request.requestId, (Exception) e);
        // Every error is logged and reported against the request id, and the result is always
        // true.
        return true;
    }


    public RescanErrorPredicate(final ProcessingRescanRequestWorker.RescanTask.RescanHandler worker, final RequestBundle rescanRequest) {
        this.rescanRequest = rescanRequest;
    }

}
