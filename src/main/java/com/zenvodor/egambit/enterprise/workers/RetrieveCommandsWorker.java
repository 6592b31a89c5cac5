package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;
import app.network.tasks.AppHelper;
import app.network.api.ApiClient;
import app.network.api.IgnoreCommandResponse;
import app.command.Command;
import app.device.agent.DeviceAgent;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.disposables.Disposable;

import retrofit2.HttpException;

import java.net.UnknownHostException;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the pending commands, runs them in the order of the set and reports failures. If needed,
 * it then queues a params upload.
 */
public class RetrieveCommandsWorker extends RxWorker {
    public Context context;

    public RetrieveCommandsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public Single<Result> createWork() {
        // An unregistered device gets retry without contacting the server.
        if(!DeviceAgent.getInstance().isRegistered())
        {
            return AppHelper.wrapSingle(Single.just(Result.retry()));
        }
        ApiClient client = DeviceAgent.getInstance().getApiClient();
        return client.api.getCommand()
                .doOnSuccess(new IgnoreCommandResponse(client))
                .compose(new SingleTransformer<String, Result>() {
                    @Override
                    public SingleSource<Result> apply(final Single<String> source) {
                        return new SingleSource<Result>() {
                            @Override
                            public void subscribe(final SingleObserver<? super Result> observer) {
                                source.subscribe(new SingleObserver<String>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        // Every error path yields retry. This includes the parse
                                        // errors passed in from onSuccess.
                                        if (e instanceof HttpException) {
                                            if (((HttpException) e).code() == 404) {
                                                observer.onSuccess(Result.retry());
                                            } else {
                                                observer.onSuccess(Result.retry());
                                            }
                                        } else if (e instanceof UnknownHostException) {
                                            observer.onSuccess(Result.retry());
                                        } else {
                                            observer.onSuccess(Result.retry());
                                        }
                                        Log.e("retrieve_commands_wkr", "accept: Cannot get commands:" + e.toString());
                                    }

                                    @Override
                                    public void onSuccess(String value) {
                                        // All results share one unique name; each is appended
                                        // after those still pending, so none is dropped.
                                        ExistingWorkPolicy onDuplicateWork = ExistingWorkPolicy.APPEND_OR_REPLACE;
                                        // This value is never changed, so every result reported
                                        // here is FAILED.
                                        Command.ResultCode resultCode = Command.ResultCode.FAILED;
                                        try {
                                            JSONArray commandsArray = (new JSONObject(value)).getJSONArray("commands");
                                            // Commands run in the order given by their compareTo.
                                            // Commands that compare equal are kept only once.
                                            TreeSet<Command> commands = new TreeSet<>();
                                            for (int i = 0; i < commandsArray.length(); i++) {
                                                try {
                                                    commands.add(Command.fromJson(commandsArray.getJSONObject(i)));
                                                } catch (JSONException e) {
                                                    // An unparsable command is reported as invalid by
                                                    // its "commandid". If that id cannot be read either,
                                                    // only a warning is logged.
                                                    Log.e("retrieve_commands_wkr", "Execute: " + e.toString());
                                                    try {
                                                        WorkManager workManager = WorkManagerImpl.getInstance(BaseApplication.appContext);
                                                        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CommandResultWorker.class);
                                                        long commandId = commandsArray.getJSONObject(i).getLong("commandid");
                                                        Data data = CommandResultWorker.buildResultData(commandId, resultCode,
                                                                "Invalid command: " + e.getMessage());
                                                        builder.setInputData(data);
                                                        builder.setConstraints(CommandResultWorker.buildConnectedConstraints());
                                                        workManager.enqueueUniqueWork("command_result_wkr", onDuplicateWork, builder.build());
                                                    } catch (JSONException idError) {
                                                        Log.w("retrieve_commands_wkr", "retrieve command: Invalid format: " + e.toString() + ", then " + idError);
                                                    }
                                                } catch (Command.UnknownCommandException e) {
                                                    // Unknown commands are only logged and get no result
                                                    // report.
                                                    Log.e("retrieve_commands_wkr", "getCommands: " + e.getMessage());
                                                }
                                            }
                                            // After the loop this holds only for the last command
                                            // that ran.
                                            boolean forceSendParams = false;
                                            for (Command command : commands) {
                                                try {
                                                    command.execute(context);
                                                    // The command runs before its action is checked, so
                                                    // an action 4 command is executed too.
                                                    if (command.action == 4) {
                                                        forceSendParams = true;
                                                        continue;
                                                    }
                                                } catch (SecurityException e) {
                                                    String err = "Missing rights: " + e.toString();
                                                    Log.e("retrieve_commands_wkr", "Execute: " + e.toString());
                                                    // A SecurityException is reported with its own
                                                    // "Missing rights" text; other exceptions are caught
                                                    // below.
                                                    command.reportResult(resultCode, err);
                                                } catch (Exception e) {
                                                    Log.e("retrieve_commands_wkr", "Execute: " + e.toString());
                                                    command.reportResult(resultCode, "Cannot execute command: " + e.getMessage());
                                                }
                                                // Any command other than a successful force-send clears the flag again
                                                forceSendParams = false;
                                            }

                                            // Params are uploaded when at least one command was
                                            // parsed, unless the last one was an action 4 that
                                            // succeeded. An empty list never triggers an upload.
                                            if (commands.size() != 0 && !forceSendParams) {
                                                WorkManager workManager = WorkManagerImpl.getInstance(BaseApplication.appContext);
                                                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SendParamsWorker.class);
                                                builder.setConstraints(SendParamsWorker.connectedConstraints());
                                                workManager.enqueueUniqueWork("send_params_wkr", ExistingWorkPolicy.KEEP,
                                                        builder.build());
                                            }
                                            observer.onSuccess(Result.success());
                                        } catch (Exception e) {
                                            // A missing "commands" array or a body that is not a
                                            // JSON object lands here and ends with retry.
                                            onError(e);
                                        }
                                    }

                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }
                                });
                            }
                        };
                    }
                });


    }
}
