package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;
import app.network.tasks.AppHelper;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.HttpException;

import java.net.UnknownHostException;

/**
 * Fetches the policy settings. On success it shows a notification and queues the requirements
 * check.
 */
public class RetrieveParamsWorker extends RxWorker {

    public RetrieveParamsWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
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
    public Single<Result> createWork() {
        return Single.create(new SingleOnSubscribe<Result>() {
            @Override
            public void subscribe(SingleEmitter<Result> emitter) {
                // An unregistered device gets retry and no fetch is made.
                if(!DeviceAgent.getInstance().isRegistered())
                {
                    emitter.onSuccess(Result.retry());
                }else {
                    PolicySettings.fetchPolicy()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SingleObserver<PolicySettings>() {
                                @Override
                                public void onError(Throwable e) {
                                    // A 404 or an unknown host gives retry. Any other HTTP code or
                                    // error gives failure, so WorkManager does not run this
                                    // request again.
                                    if (e instanceof HttpException) {
                                        if (((HttpException) e).code() == 404) {
                                            emitter.onSuccess(Result.retry());
                                        } else {
                                            emitter.onSuccess(Result.failure());
                                        }
                                    } else if (e instanceof UnknownHostException) {
                                        emitter.onSuccess(Result.retry());
                                    } else {
                                        emitter.onSuccess(Result.failure());
                                    }
                                    Log.e("retrieve_params_wkr", "accept: Cannot get Parameters:" + e.toString());
                                }

                                @Override
                                public void onSuccess(PolicySettings policySettings) {
                                    // The notification is shown before the check is queued. KEEP
                                    // leaves an already pending "check_requirements_wkr" in place.
                                    AppHelper.showConfigUpdatedNotification(BaseApplication.appContext);
                                    WorkManagerImpl.getInstance(BaseApplication.appContext)
                                            .enqueueUniqueWork("check_requirements_wkr",
                                                    ExistingWorkPolicy.KEEP,
                                                    new OneTimeWorkRequest.Builder(CheckRequirementsWorker.class)
                                                            .setConstraints(Constraints.NONE)
                                                            .build());
                                    emitter.onSuccess(Result.success());
                                }

                                @Override
                                public void onSubscribe(Disposable d) {
                                }
                            });
                }
            }

        });
    }
}
