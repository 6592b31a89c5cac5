package com.zenvodor.egambit.common.workers;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.core.BaseApplication;
import app.network.tasks.AppHelper;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import retrofit2.HttpException;

import java.net.UnknownHostException;

public class MotdUpdateWorker extends RxWorker {
    public Context context;

    public MotdUpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
    }

    @Override
    public Single<ListenableWorker.Result> createWork() {
        return Single.create(
                new SingleOnSubscribe<ListenableWorker.Result>() {
                    @Override
                    public void subscribe(SingleEmitter<ListenableWorker.Result> e) {
                        ListenableWorker.Result result;
                        // When this is disabled, no update is attempted and the worker ends with
                        // the same result as an unknown-host failure.
                        if (!BaseApplication.components.isMotdEnabled()) {
                            result = new ListenableWorker.Result.Retry();
                        } else {
                            Completable motdUpdate = BaseApplication.components.updateMotd(context);
                            // Blocks until the update finishes and keeps its error, if any
                            Throwable throwable = motdUpdate.blockingGet();
                            if (throwable != null) {
                                // UnknownHostException is not treated as an error; it ends the
                                // work with Retry. Any other error is logged unless it is an
                                // HttpException, and ends the Single with that error. It then
                                // returns before onSuccess is called.
                                if (!(throwable instanceof UnknownHostException)) {
                                    if (!(throwable instanceof HttpException))
                                        Log.w("motd_update_wkr", "onError: " + throwable);
                                    e.onError(throwable);
                                    return;
                                }
                                result = new ListenableWorker.Result.Retry();
                            } else {
                                result = new ListenableWorker.Result.Success();
                            }
                        }

                        // Reached only when there was no error, or only an UnknownHostException.
                        e.onSuccess(result);
                    }
                });
    }
}
