/*
 * When the device agent is enabled, this reacts to a broadcast by rescheduling a single full
 * analysis for boot or package-replacement actions, and then starts the foreground service for
 * every action.
 */
package com.zenvodor.egambit.enterprise.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.core.BaseApplication;
import app.network.tasks.AppHelper;
import app.device.agent.DeviceAgent;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.zenvodor.egambit.enterprise.services.ForegroundService;
import com.zenvodor.egambit.enterprise.workers.FullAnalysisWorker;

/**
 * Receive device boot or app update events and restart services
 */

public class RestartServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the agent is disabled, nothing happens, so neither the work nor the service is
        // started.
        if (DeviceAgent.getInstance().isEnabled()) {

            // Only a package replacement or a completed boot reschedules the full analysis. Any
            // other action skips straight to restarting the service.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                AppHelper.cancelWorkers();
                AppHelper.cancelMaintenanceWorkers();
                WorkManager workManager = WorkManager.getInstance(BaseApplication.appContext);
                // KEEP leaves any unfinished work already named full_analysis_wkr in place and
                // drops this new request instead of replacing it.
                ExistingWorkPolicy existingWorkPolicy = ExistingWorkPolicy.KEEP;
                WorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(FullAnalysisWorker.class);
                // The request does not run until the constraints built by FullAnalysisWorker are
                // met.
                Constraints constraints = FullAnalysisWorker.buildConnectedConstraints();
                requestBuilder.setConstraints(constraints);

                // requestBuilder has the raw WorkRequest.Builder type, so build() returns a plain
                // WorkRequest, and the cast restores the OneTimeWorkRequest type that
                // enqueueUniqueWork needs.
                OneTimeWorkRequest request = (OneTimeWorkRequest) requestBuilder.build();
                workManager.enqueueUniqueWork("full_analysis_wkr", existingWorkPolicy, request);
            }

            Intent serviceIntent = new Intent(context, ForegroundService.class);
            // From API 26, a background start must use startForegroundService, and the service
            // then has to call startForeground promptly or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(serviceIntent);
            else
                context.startService(serviceIntent);
        }
    }

}
