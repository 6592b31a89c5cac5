package app.worker.chain;

import app.model.RequestBundle;
import app.exception.SignatureException;

import java.util.Objects;

public class ErrorLoggingMapper implements d.b.b0.c_2 {

    public final RequestBundle request;

    /**
     * The owner argument is not stored; only the request is kept.
     */
    public ErrorLoggingMapper(DelayedRequestSource.RequestProcessor owner, RequestBundle request) {
        this.request = request;
    }

    /**
     * Only a SignatureException is kept in the returned value; every other error maps to the
     * shared constant c_2.a.
     */
    @Override
    public Object a(Object error) {
        Throwable throwable = (Throwable) error;
        new StringBuilder().append("apply: ERROR ").append(this.request.request).toString();
        d.b.b_2 completable;
        if (throwable instanceof SignatureException) {
            Objects.requireNonNull(throwable, "error is null");
            completable = new d.b.c0.e.a.d_2(throwable);
        } else {
            completable = d.b.c0.e.a.c_2.a;
        }
        return completable;
    }
}
