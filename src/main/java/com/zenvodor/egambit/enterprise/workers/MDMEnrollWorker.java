/*
 * Enrolls the device through AutomaticConfigurationService as WorkManager work and waits for the
 * service's local broadcast to learn the outcome. A device that is already logged in ends at once
 * with Success. Otherwise a ConfigurationResultReceiver is registered for the
 * configurationTerminated action, and the service is started with the enrollment values from the
 * input data if it is not running. The receiver's callbacks then complete the work.
 */
package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.device.agent.DeviceAgent;

import com.zenvodor.egambit.enterprise.services.AutomaticConfigurationService;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public class MDMEnrollWorker extends RxWorker {
    /**
     * Used for the local broadcast manager and the service checks, from callbacks that run after
     * the constructor.
     */
    public final Context context;

    public MDMEnrollWorker(
        @NonNull final Context context,
        @NonNull final WorkerParameters workerParams
    ) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Single<ListenableWorker.Result> createWork() {
        return Single.create(new SingleOnSubscribe<ListenableWorker.Result>() {
            @Override
            public void subscribe(final SingleEmitter<ListenableWorker.Result> emitter) {
                // A logged-in device needs no configuration run, so the work succeeds without
                // starting anything.
                if (DeviceAgent.getInstance().isLoggedIn()) {
                    emitter.onSuccess(new ListenableWorker.Result.Success());
                    return;
                }
                // The two callbacks unregister the receiver and complete the work: Success when
                // configuration succeeds, Retry when it fails, with the error logged.
                final AutomaticConfigurationService.ConfigurationResultReceiver resultReceiver
                    = new AutomaticConfigurationService.ConfigurationResultReceiver() {
                    @Override
                    public void onSuccess() {
                        // Unregistering first keeps a later broadcast from reaching this receiver
                        // after the work has been completed.
                        LocalBroadcastManager.getInstance(MDMEnrollWorker.this.context).unregisterReceiver(this);
                        emitter.onSuccess(new ListenableWorker.Result.Success());
                    }

                    @Override
                    public void onFailure(final Throwable e) {
                        // A failed configuration does not end the work for good, because Retry
                        // lets WorkManager schedule another enrollment attempt.
                        LocalBroadcastManager.getInstance(MDMEnrollWorker.this.context).unregisterReceiver(this);
                        Log.e("mdm_enroll_wkr", "onError: Automatic configuration failed: " + e.getMessage());
                        emitter.onSuccess(new ListenableWorker.Result.Retry());
                    }
                };
                if (!AutomaticConfigurationService.isServiceRunning(MDMEnrollWorker.this.context)) {
                    // The outer Intent only carries the extras copied from the inner one, and it
                    // is what startServiceIfNotRunning receives.
                    final Intent configurationData = new Intent();
                    final Data configInputData = MDMEnrollWorker.this.getInputData();
                    // A missing string key gives a null extra, and a missing groupid gives 0.
                    configurationData.putExtras(
                        new Intent()
                            .putExtra("mdmkey", configInputData.getString("mdmkey"))
                            .putExtra("email", configInputData.getString("email"))
                            .putExtra("server", configInputData.getString("server"))
                            .putExtra("groupname", configInputData.getString("groupname"))
                            .putExtra("groupid", configInputData.getLong("groupid", 0L))
                    );
                    LocalBroadcastManager.getInstance(MDMEnrollWorker.this.context)
                       .registerReceiver(
                           resultReceiver,
                           new IntentFilter("configurationTerminated")
                       );
                    // This path starts the service only when it was not already running. The
                    // receiver is registered first, so a quick result is not missed.
                    AutomaticConfigurationService.startServiceIfNotRunning(MDMEnrollWorker.this.context, configurationData);
                } else {
                    // Register first, then check again in case the service stopped in between.
                    LocalBroadcastManager.getInstance(MDMEnrollWorker.this.context)
                       .registerReceiver(
                           resultReceiver,
                           new IntentFilter("configurationTerminated")
                       );

                    // While the service is still running, the registered receiver reports the result.
                    if (!AutomaticConfigurationService.isServiceRunning(MDMEnrollWorker.this.context)) {
                        // Unregister our service listener
                        LocalBroadcastManager.getInstance(MDMEnrollWorker.this.context)
                           .unregisterReceiver(resultReceiver);
                        // Once the service has stopped, a result broadcast sent before
                        // registration could not reach this receiver, so Retry ends the work
                        // instead of leaving it waiting.
                        emitter.onSuccess(new ListenableWorker.Result.Retry());
                    }
                }
            }
        });
    }
}
