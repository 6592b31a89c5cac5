/*
 * Handles the action-4 command, which downloads the device policy settings again and reports the
 * outcome. execute subscribes to PolicySettings.fetchPolicy and blocks until it finishes. When a
 * policy arrives, it raises a notification, queues the unique requirements check and reports
 * SUCCESS. When the fetch fails, it logs the error and reports FAILED with the error's message. In
 * both cases the outcome becomes a Boolean, so execute returns true or false instead of throwing.
 */
package app.command;

import android.content.Context;
import android.util.Log;

import app.util.StringBuilderFactory;
import app.core.BaseApplication;
import app.device.agent.PolicySettings;
import app.network.tasks.AppHelper;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenvodor.egambit.enterprise.workers.CheckRequirementsWorker;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.disposables.Disposable;

public class ComeAndGetConfigCommand extends Command {
    public ComeAndGetConfigCommand(long commandId) {
        // Action code 4 matches the case in Command.fromJson; this command carries no data.
        super(commandId, 4, null);
    }

    @Override
    public boolean execute(Context context) {
        // blockingGet holds the calling thread until the fetch ends, and onErrorReturn turns any
        // error that still reaches the composed Single into false.
        return PolicySettings.fetchPolicy().compose(new SingleTransformer<PolicySettings, Boolean>() {
            @Override // io.reactivex.SingleTransformer
            public SingleSource<Boolean> apply(Single<PolicySettings> upstream) {
                return new SingleSource<Boolean>() {
                    @Override // io.reactivex.SingleSource
                    public void subscribe(SingleObserver<? super Boolean> observer) {
                        upstream.subscribe(new SingleObserver<PolicySettings>() {
                            // The Disposable is dropped, so this subscription cannot be cancelled
                            // from here.
                            @Override // io.reactivex.SingleObserver
                            public void onSubscribe(Disposable d) {
                            }

                            @Override // io.reactivex.SingleObserver
                            public void onSuccess(PolicySettings settings) {
                                AppHelper.showConfigUpdatedNotification(BaseApplication.appContext);

                                // KEEP leaves an already queued check_requirements_wkr in place
                                // rather than adding a second one.
                                WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork("check_requirements_wkr", ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(CheckRequirementsWorker.class).setConstraints(Constraints.NONE).build());
                                // The result is queued before the Boolean is emitted, so it is
                                // already scheduled when execute returns.
                                ComeAndGetConfigCommand.this.reportResult(ResultCode.SUCCESS, null);
                                observer.onSuccess(Boolean.TRUE);
                            }

                            @Override // io.reactivex.SingleObserver
                            public void onError(Throwable e) {
                                Log.e("ComeAndGetConfigCmd", StringBuilderFactory.newBuilder("onError: ").append(e.getMessage()).toString());
                                ComeAndGetConfigCommand.this.reportResult(ResultCode.FAILED, e.getMessage());
                                // A failure is delivered as a false value rather than as an error,
                                // so blockingGet returns instead of throwing.
                                observer.onSuccess(Boolean.FALSE);
                            }
                        });
                    }
                };
            }
        }).onErrorReturn(FalseOnError.INSTANCE).blockingGet();
    }
}
