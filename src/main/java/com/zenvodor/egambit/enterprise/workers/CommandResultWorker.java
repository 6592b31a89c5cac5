/*
 * Builds the input data and network constraint for a WorkManager job that reports a command's
 * result to the server, and runs that job by handing the reporting to CommandStatusSource. Callers
 * create the data with buildResultData and the constraint with buildConnectedConstraints, and
 * createWork later reads that data back under the same keys.
 */
package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.command.Command;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

// Reports the status of a command as a background task.
public class CommandResultWorker extends RxWorker {
    public CommandResultWorker(
        @NonNull Context context,
        @NonNull WorkerParameters workerParams
    ) {
        super(context, workerParams);
    }

    public static Data buildResultData(
        long commandId,
        Command.ResultCode result,
        String information
    ) {
        // Keys match those CommandStatusSource reads back, and result holds the numeric code that
        // it maps back to a ResultCode. The eventtime value is in whole seconds because dividing
        // the millisecond clock by 1000 truncates, so 12,345 ms gives 12.
        Map<String, Object> values = new HashMap<>();
        values.put("commandid", commandId);
        values.put("result", result.code);
        values.put("information", information);
        // Date
        values.put(
            "eventtime",
            System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1)
        );
        return new Data.Builder().putAll(values).build();
    }


    public static Constraints buildConnectedConstraints() {
        final Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        return constraintsBuilder.build();
    }

    @NonNull
    @Override
    public Single<ListenableWorker.Result> createWork() {
        // Each subscription runs a new CommandStatusSource, which emits the worker's Result.
        return Single.create(new CommandStatusSource(this));
    }
}
