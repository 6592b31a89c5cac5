package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.zenvodor.egambit.enterprise.activities.SilentRefreshActivity;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

/**
 * Starts SilentRefreshActivity in a new task with the RUN action, and always succeeds.
 */
public class RelaunchAppWorker extends RxWorker
{
    public Context context;

    public RelaunchAppWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
        // Kept so that the subscribe callback in createWork can build the intent and start it.
        this.context = context;
    }

    @NonNull
    @Override
    public Single<ListenableWorker.Result> createWork()
    {
        return Single.create(new SingleOnSubscribe<Result>() {
            @Override
            public void subscribe(SingleEmitter<Result> emitter) {
                Intent intent = new Intent(context, SilentRefreshActivity.class);
                intent.setAction("android.intent.action.RUN");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                emitter.onSuccess(Result.success());
            }
        });
    }

}
