package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.schedulers.Schedulers;

/**
 * Uploads the policy settings and maps the outcome to a work result.
 */
public class SendParamsWorker extends RxWorker {


    public SendParamsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    public static Constraints connectedConstraints() {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        return builder.build();
    }

    @NonNull
    @Override
    public Single<ListenableWorker.Result> createWork() {
        return Single.create(new SingleOnSubscribe<Result>() {
            @Override
            public void subscribe(SingleEmitter<Result> emitter) {
                Result result;
                // An unregistered device gets retry and nothing is uploaded.
                if(!DeviceAgent.getInstance().isRegistered()) {
                    result = Result.retry();
                }else {
                    // This blocks the subscribing thread until the upload finishes. True gives
                    // success and false gives retry. An error ends the Single with that error
                    // instead of a result.
                    result =
                            PolicySettings.uploadPolicy().subscribeOn(Schedulers.computation()).blockingGet() ? Result.success() :
                                    Result.retry();
                }
                emitter.onSuccess(result);

            }
        });
    }
}
