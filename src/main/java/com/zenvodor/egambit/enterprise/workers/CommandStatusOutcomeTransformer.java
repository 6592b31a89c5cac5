/*
 * Records which command, result code and information a status report is for, and wraps a request
 * Single in a CommandStatusOutcomeSingle that turns its reply into a Throwable value.
 */
package com.zenvodor.egambit.enterprise.workers;

import app.command.Command;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;

public class CommandStatusOutcomeTransformer implements SingleTransformer<String, Throwable> {
    public final long commandId;
    public final Command.ResultCode resultCode;
    public final String information;

    public CommandStatusOutcomeTransformer(final CommandStatusSource source, final long commandId, final Command.ResultCode resultCode, final String information) {
        this.commandId = commandId;
        this.resultCode = resultCode;
        this.information = information;
    }

    @Override
    public SingleSource<Throwable> apply(
        final Single<String> source
    ) {
        // Passing this lets the wrapper reach the command details it logs.
        return new CommandStatusOutcomeSingle(this, source);
    }
}
