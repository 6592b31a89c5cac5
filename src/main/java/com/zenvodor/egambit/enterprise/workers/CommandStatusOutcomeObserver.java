/*
 * Receives the outcome of a status report request and passes it downstream as a value rather than
 * as an error. Success becomes null, and failure becomes the Throwable itself after it is logged
 * with the command details held by the owning transformer.
 */
package com.zenvodor.egambit.enterprise.workers;

import android.util.Log;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

public class CommandStatusOutcomeObserver implements SingleObserver<String> {
    public final CommandStatusOutcomeSingle outcomeSingle;
    public final SingleObserver downstream;

    public CommandStatusOutcomeObserver(final CommandStatusOutcomeSingle outcomeSingle, final SingleObserver downstream) {
        this.outcomeSingle = outcomeSingle;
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
        // The server's reply string is dropped, and a null value tells the consumer the report
        // went through.
        this.downstream.onSuccess(null);
    }

    @Override
    public void onError(
        final Throwable e
    ) {
        Log.e(
            "command_result_wkr",
            "AsyncSendCommandStatus::onError: for command " +
                this.outcomeSingle.transformer.commandId +
                " setting status to " +
                this.outcomeSingle.transformer.resultCode +
                " with information " +
                this.outcomeSingle.transformer.information +
                ": " +
                e.toString()
        );
        // The error goes through onSuccess so the consumer can inspect it as a value instead of
        // the stream failing.
        this.downstream.onSuccess(e);
    }
}
