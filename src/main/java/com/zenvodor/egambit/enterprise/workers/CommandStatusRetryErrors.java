package com.zenvodor.egambit.enterprise.workers;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

/**
 * Subscribes to the request and passes its outcome to a CommandStatusRetryObserver, which always
 * completes downstream with onSuccess.
 */
public class CommandStatusRetryErrors extends Single<Throwable> {
    public final CommandStatusRetryFunction retryFunction;
    public final Single source;

    public CommandStatusRetryErrors(final CommandStatusRetryFunction retryFunction, final Single source) {
        this.retryFunction = retryFunction;
        this.source = source;
    }

    @Override
    public void subscribeActual(
        final SingleObserver<? super Throwable> observer
    ) {
        this.source.subscribe(new CommandStatusRetryObserver(this, observer));
    }
}
