/*
 * Turns a scan error for one request bundle into the Completable that continues the chain, and
 * keeps only signature failures as errors.
 */
package app.worker.chain;

import app.model.RequestBundle;
import app.exception.SignatureException;

import io.reactivex.Completable;
import io.reactivex.functions.Function;

public class ErrorLoggingMapper implements Function {

    public final RequestBundle request;

    public ErrorLoggingMapper(DelayedRequestSource.RequestProcessor owner, RequestBundle request) {
        this.request = request;
    }

    /**
     * Only a SignatureException is kept in the returned value; every other error maps to a
     * completed Completable.
     */
    @Override
    public Object apply(Object error) {
        Throwable throwable = (Throwable) error;
        new StringBuilder().append("apply: ERROR ").append(this.request.request).toString();
        Completable completable;
        if (throwable instanceof SignatureException) {
            // Re-raising SignatureException makes DelayedRequestSource's concatMapCompletable stop
            // before the remaining packages. A completed Completable lets the next package run.
            completable = Completable.error(throwable);
        } else {
            completable = Completable.complete();
        }
        return completable;
    }
}
