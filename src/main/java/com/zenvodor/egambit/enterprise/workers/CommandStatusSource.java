/*
 * Sends a command's result to the server from inside CommandResultWorker and turns the outcome
 * into a WorkManager result. It reads the command id, numeric result, optional information and
 * event time from the worker's input data, maps the number to a ResultCode, and picks the matching
 * API call plus a consumer that runs on its success. It then blocks until
 * CommandStatusOutcomeTransformer reduces the reply to null or a Throwable. Reports that went
 * through give Success and failed requests give Retry, while result codes outside the reported
 * ordinals give Failure; a device that is not logged in gets Retry before any input is read.
 */
package com.zenvodor.egambit.enterprise.workers;

import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import app.network.api.ApiClient;
import agent.core.lib.client.api.FailureReportedConsumer;
import agent.core.lib.client.api.LikelySuccessReportedConsumer;
import agent.core.lib.client.api.LikelySuccessWithInformationReportedConsumer;
import agent.core.lib.client.api.SuccessReportedConsumer;
import agent.core.lib.client.api.SuccessWithInformationReportedConsumer;
import app.network.api.UnknownStatusSingle;
import app.command.Command;
import app.device.agent.DeviceAgent;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class CommandStatusSource implements SingleOnSubscribe<ListenableWorker.Result> {
    /**
     * Supplies the input data that CommandResultWorker.buildResultData stored.
     */
    public final CommandResultWorker worker;

    public CommandStatusSource(final CommandResultWorker worker) {
        this.worker = worker;
    }

    @Override
    public void subscribe(
        final SingleEmitter<ListenableWorker.Result> emitter
    ) {
        // Reporting needs a logged-in agent, and Retry keeps the job queued until then.
        if (!DeviceAgent.getInstance().isLoggedIn()) {
            emitter.onSuccess(new ListenableWorker.Result.Retry());
            return;
        }
        final Data inputData = this.worker.getInputData();
        // Missing keys fall back to -1 for the id and the result, and to the current time in
        // seconds for the event time, so data without a result maps to UNKNOWN.
        final long commandId = inputData.getLong(
            "commandid",
            -1L
        );
        final int result = inputData.getInt(
            "result",
            -1
        );
        final String information = inputData.getString(
            "information"
        );
        long eventTime = inputData.getLong(
            "eventtime",
            System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1)
        );

        final Command.ResultCode resultCode;

        // Example: a stored result of 1 becomes LIKELY_SUCCESS, while -1 or any number above 2
        // becomes UNKNOWN.
        switch (result) {
            case 0:
                resultCode = Command.ResultCode.SUCCESS;
                break;
            case 1:
                resultCode = Command.ResultCode.LIKELY_SUCCESS;
                break;
            case 2:
                resultCode = Command.ResultCode.FAILED;
                break;
            default:
                resultCode = Command.ResultCode.UNKNOWN;
                break;
        }

        // Only ordinals 1, 2 and 3 send a report; any other ordinal skips the request and ends
        // with a logged Failure below.
        final int ordinal = resultCode.ordinal();
        if (ordinal == 1 || ordinal == 2 || ordinal == 3) {
            final ApiClient apiClient = DeviceAgent.getInstance().getApiClient();
            final int statusOrdinal = resultCode.ordinal();
            final Single commandResultSendSingle;
            if (statusOrdinal == 1) {
                final Single<String> requestSingle;
                final Consumer<String> reportedConsumer;
                // A null information selects the request without a reason; otherwise the reason
                // variant and its own consumer are used.
                if (information == null) {
                    requestSingle = apiClient.api.commandSuccess(commandId, eventTime);
                    reportedConsumer = new SuccessReportedConsumer(apiClient);
                } else {
                    requestSingle = apiClient.api.commandSuccessWithReason(commandId, eventTime, information);
                    reportedConsumer = new SuccessWithInformationReportedConsumer(apiClient);
                }
                commandResultSendSingle = requestSingle.doOnSuccess(reportedConsumer);
            } else if (statusOrdinal == 2) {
                final Single<String> requestSingle;
                final Consumer<String> reportedConsumer;
                if (information == null) {
                    requestSingle = apiClient.api.commandLikelySuccess(commandId, eventTime);
                    reportedConsumer = new LikelySuccessReportedConsumer(apiClient);
                } else {
                    requestSingle = apiClient.api.commandLikelySuccessWithReason(commandId, eventTime, information);
                    reportedConsumer = new LikelySuccessWithInformationReportedConsumer(apiClient);
                }
                commandResultSendSingle = requestSingle.doOnSuccess(reportedConsumer);
            } else if (statusOrdinal == 3) {
                // The failure call always carries the information argument, whether or not it is
                // null.
                final Single<String> requestSingle = apiClient.api.commandFail(commandId, eventTime, information);
                final Consumer<String> reportedConsumer = new FailureReportedConsumer(apiClient);
                commandResultSendSingle = requestSingle.doOnSuccess(reportedConsumer);
            } else {
                commandResultSendSingle = new UnknownStatusSingle(apiClient, resultCode);
            }

            // blockingGet holds the subscribing thread until the transformed Single delivers. A
            // null value means the request succeeded, and a Throwable means it failed.
            final Throwable error = (Throwable) commandResultSendSingle.observeOn(Schedulers.io())
                                                                  .compose(new CommandStatusOutcomeTransformer(this, commandId, resultCode, information))
                                                                  .blockingGet();

            if (error == null) {
                emitter.onSuccess(new ListenableWorker.Result.Success());
            } else {
                Log.e(
                    "command_result_wkr",
                    "AsyncSendCommandStatus::onError: for command " +
                        commandId +
                        " setting status to " +
                        resultCode +
                        " with information " +
                        information +
                        ": " +
                        error.toString()
                );
                // Retry keeps the input data so that WorkManager runs the same report again.
                emitter.onSuccess(new ListenableWorker.Result.Retry());
            }
            return;
        }

        Log.e(
            "command_result_wkr",
            "onRunJob: UNKNOWN STATUS " + result + " for command " + commandId + ": " + information
        );
        emitter.onSuccess(new ListenableWorker.Result.Failure());
    }
}
