package com.zenvodor.egambit.enterprise.workers;

import android.util.Log;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

/**
 * Converts the request outcome into a value. Downstream never receives onError, only null for
 * success or the caught Throwable.
 */
public class CommandStatusRetryObserver implements SingleObserver<String> {
    public final CommandStatusRetryErrors errors;
    public final SingleObserver downstream;

    public CommandStatusRetryObserver(final CommandStatusRetryErrors errors, final SingleObserver downstream) {
        this.errors = errors;
        this.downstream = downstream;
    }

    @Override
    public void onSubscribe(
        final Disposable d
    ) {

    }

    @Override
    public void onSuccess(
        final String s
    ) {
        // Null tells CommandStatusSource that the send succeeded.
        this.downstream.onSuccess(null);
    }

    @Override
    public void onError(
        final Throwable e
    ) {
        Log.e(
            "command_result_wkr",
            "AsyncSendCommandStatus::onError: for command " +
                this.errors.retryFunction.commandId +
                " setting status to " +
                this.errors.retryFunction.resultCode +
                " with information " +
                this.errors.retryFunction.information +
                ": " +
                e.toString()
        );
        // The error travels as a success value; CommandStatusSource sees it as non-null and
        // returns Retry.
        this.downstream.onSuccess(e);
    }
}
