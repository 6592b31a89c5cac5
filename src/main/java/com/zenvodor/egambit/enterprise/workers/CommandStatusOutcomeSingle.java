package com.zenvodor.egambit.enterprise.workers;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

/**
 * Subscribes to the request and passes its outcome to a CommandStatusOutcomeObserver, which always
 * completes downstream with onSuccess.
 */
public class CommandStatusOutcomeSingle extends Single<Throwable> {
    public final CommandStatusOutcomeTransformer transformer;
    public final Single source;

    public CommandStatusOutcomeSingle(final CommandStatusOutcomeTransformer transformer, final Single source) {
        this.transformer = transformer;
        this.source = source;
    }

    @Override
    public void subscribeActual(
        final SingleObserver<? super Throwable> observer
    ) {
        this.source.subscribe(new CommandStatusOutcomeObserver(this, observer));
    }
}
