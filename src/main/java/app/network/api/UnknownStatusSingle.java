package app.network.api;

import app.command.Command;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

/**
 * Hands every observer an IllegalArgumentException that names the status. The ApiClient argument
 * is not kept.
 */
public class UnknownStatusSingle extends Single<String> {
    public final Command.ResultCode status;

    public UnknownStatusSingle(ApiClient apiClient, Command.ResultCode status) {
        this.status = status;
    }

    @Override // Single
    protected void subscribeActual(SingleObserver<? super String> observer) {
        observer.onError(new IllegalArgumentException("Status " + this.status + "is unknown"));
    }
}
