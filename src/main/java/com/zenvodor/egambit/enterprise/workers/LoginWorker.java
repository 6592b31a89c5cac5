/*
 * Reports password events to the server as WorkManager work: a failed or a successful attempt
 * count, or a changed password policy. buildLoginData stores the command number, attempt count and
 * event time. createWork reads the command back, builds the matching API request on the io
 * scheduler with a consumer that runs on success, and observes the reply on the main thread. The
 * reply or error is then mapped to Success, Retry or Failure, and unknown commands end with
 * Failure without any request.
 */
package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.network.api.ApiClient;
import app.network.api.ApiService;
import app.network.api.FailingSingle;
import agent.core.lib.client.api.PasswordChangedReportedConsumer;
import agent.core.lib.client.api.PasswordFailureReportedConsumer;
import agent.core.lib.client.api.PasswordSuccessReportedConsumer;
import app.device.agent.DeviceAgent;

import retrofit2.HttpException;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LoginWorker extends RxWorker {

    public LoginWorker(
        @NonNull final Context context,
        @NonNull final WorkerParameters workerParams
    ) {
        super(context, workerParams);
    }

    /**
     * loggedIn picks command 2, the success report, over command 1, the failure report; the
     * attempt count is stored as given.
     */
    public static Data buildLoginData(
        final int attempts,
        boolean loggedIn
    ) {
        // The key is eventTime here, unlike eventtime in CommandResultWorker, and the value is in
        // whole seconds, so 1,999 ms becomes 1.
        final Map<String, Object> values = new HashMap<>();
        values.put("command", loggedIn ? 2 : 1);
        values.put("attempts", attempts);
        // Date
        values.put(
            "eventTime",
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
        return Single.create(new SingleOnSubscribe<ListenableWorker.Result>() {
            @Override
            public void subscribe(
                final SingleEmitter<ListenableWorker.Result> emitter
            ) {
                // Every command waits behind Retry until the agent is logged in, before the input
                // data is even read.
                if (!DeviceAgent.getInstance().isLoggedIn()) {
                    emitter.onSuccess(new ListenableWorker.Result.Retry());
                    return;
                }
                final Data inputData = LoginWorker.this.getInputData();
                // A missing command reads as 0, which matches no case and ends in Failure.
                final int command = inputData.getInt(
                    "command",
                    0
                );

                final Single<String> reportStatusSingle;

                switch (command) {
                    case 1: {
                        final ApiClient apiClient = DeviceAgent.getInstance().getApiClient();
                        // Missing attempts and eventTime fall back to 0; unlike
                        // CommandStatusSource there is no current-time default.
                        final int attempts = inputData.getInt(
                            "attempts",
                            0
                        );
                        final long eventTime = inputData.getLong(
                            "eventTime",
                            0L
                        );
                        final ApiService service = apiClient.api;
                        // Without an ApiService no request can be built, so FailingSingle is used
                        // and its outcome goes through the same handling below. Otherwise
                        // subscribeOn moves the network call to the io scheduler, and the consumer
                        // runs only on a successful reply.
                        if (service == null) {
                            reportStatusSingle = new FailingSingle(apiClient);
                        } else {
                            // Do the request
                            reportStatusSingle = service.passwordFail(attempts, eventTime)
                                                        .subscribeOn(Schedulers.io())
                                                        .doOnSuccess(new PasswordFailureReportedConsumer(apiClient));
                        }
                        break;
                    }
                    // Same steps as command 1, but with passwordSuccess and its own consumer.
                    case 2: {
                        final ApiClient apiClient = DeviceAgent.getInstance().getApiClient();
                        final int attempts = inputData.getInt(
                            "attempts",
                            0
                        );
                        final long eventTime = inputData.getLong(
                            "eventTime",
                            0L
                        );
                        final ApiService service = apiClient.api;
                        if (service == null) {
                            reportStatusSingle = new FailingSingle(apiClient);
                        } else {
                            reportStatusSingle = service.passwordSuccess(attempts, eventTime)
                                                        .subscribeOn(Schedulers.io())
                                                        .doOnSuccess(new PasswordSuccessReportedConsumer(apiClient));
                        }
                        break;
                    }
                    case 3: {
                        // Command 3 carries a password policy string instead of an attempt count.
                        String passwordPolicy = inputData.getString(
                            "passwordPolicy"
                        );
                        final ApiClient apiClient = DeviceAgent.getInstance().getApiClient();
                        final long eventTime = inputData.getLong(
                            "eventTime",
                            0L
                        );
                        // An empty policy is sent as an empty JSON object, which keeps the request
                        // body a JSON document.
                        if (passwordPolicy.equals("")) {
                            passwordPolicy = "{}";
                        }
                        if (apiClient.api == null) {
                            reportStatusSingle = new FailingSingle(apiClient);
                        } else {
                            // The policy text is sent unchanged as the JSON body.
                            final RequestBody policyBody = RequestBody.create(MediaType.parse("application/json"), passwordPolicy);
                            reportStatusSingle = apiClient.api.passwordChanged(eventTime, policyBody)
                                                                  .subscribeOn(Schedulers.io())
                                                                  .doOnSuccess(new PasswordChangedReportedConsumer(apiClient));
                        }
                        break;
                    }
                    default:
                        // A null request marks an unrecognized command for the Failure branch
                        // below.
                        reportStatusSingle = null;
                        break;
                }

                // Handle the result
                if (reportStatusSingle != null) {
                    // The reply is handled on the main thread, and emitting the Result there
                    // completes the Single that this worker returned.
                    reportStatusSingle.observeOn(AndroidSchedulers.mainThread())
                                      .subscribe(new SingleObserver<String>() {
                                          @Override
                                          public void onSubscribe(
                                              Disposable d
                                          ) {

                                          }

                                          @Override
                                          public void onSuccess(
                                              String s
                                          ) {
                                              // The reply body is not inspected, so any successful
                                              // response counts.
                                              emitter.onSuccess(new ListenableWorker.Result.Success());
                                          }

                                          @Override
                                          public void onError(
                                              Throwable e
                                          ) {
                                              // We retry in the case of an unknown host
                                              if (e instanceof HttpException) {
                                                  // Example: a 404 response gives Retry, while 401 or
                                                  // 500 gives Failure, and the work is not repeated.
                                                  if (((HttpException) e).code() == 404) {
                                                      emitter.onSuccess(new ListenableWorker.Result.Retry());
                                                  } else {
                                                      emitter.onSuccess(new ListenableWorker.Result.Failure());
                                                  }
                                              } else {
                                                  final ListenableWorker.Result result;
                                                  // Unknown hosts and ApiClient cancellations are
                                                  // treated as temporary and retried; any other error
                                                  // type ends with Failure.
                                                  if (e instanceof UnknownHostException) {
                                                      result = new ListenableWorker.Result.Retry();
                                                  } else if (e instanceof ApiClient.CancelledException) {
                                                      result = new ListenableWorker.Result.Retry();
                                                  } else {
                                                      result = new ListenableWorker.Result.Failure();
                                                  }
                                                  emitter.onSuccess(result);
                                              }
                                              // The error is logged after the result is emitted,
                                              // in every error case.
                                              Log.e("check_requirements_wkr", "accept: Cannot get Parameters :" + e.toString());
                                          }
                                      });
                } else {
                    // Reached only for unrecognized commands.
                    emitter.onSuccess(new ListenableWorker.Result.Failure());
                }
            }
        });
    }
}
