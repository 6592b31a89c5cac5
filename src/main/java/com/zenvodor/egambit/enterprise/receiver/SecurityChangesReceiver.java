/*
 * Answers every broadcast it receives, whatever its action, by queuing a SendParamsWorker job that
 * waits for SendParamsWorker.connectedConstraints().
 */
package com.zenvodor.egambit.enterprise.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.core.BaseApplication;

import com.zenvodor.egambit.enterprise.workers.SendParamsWorker;

public class SecurityChangesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        OneTimeWorkRequest.Builder sendParamsBuilder = new OneTimeWorkRequest.Builder(SendParamsWorker.class);
        sendParamsBuilder.setConstraints(SendParamsWorker.connectedConstraints());
        // APPEND chains each new send after any pending one under send_params_wkr, so each
        // broadcast leads to its own send. In WorkManager, an appended send is cancelled or failed
        // when its predecessor is.
        WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork(
                "send_params_wkr",
                ExistingWorkPolicy.APPEND,
                sendParamsBuilder.build()
        );
    }
}
