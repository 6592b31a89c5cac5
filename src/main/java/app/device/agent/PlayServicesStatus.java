/*
 * A Single that asks Google Play services, through the application context, whether the SafetyNet
 * Verify Apps feature is enabled, each time it is subscribed. The resulting Task is given one
 * success listener and one failure listener, each holding the observer, and those listeners
 * deliver the outcome.
 */
package app.device.agent;

import android.content.Context;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.concurrent.Executor;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

import app.core.BaseApplication;

public class PlayServicesStatus extends Single<Boolean> {

    @Override
    public void subscribeActual(SingleObserver<? super Boolean> observer) {
        Context context = BaseApplication.appContext;
        Task<SafetyNetApi.VerifyAppsUserResponse> task = SafetyNet.getClient(context).isVerifyAppsEnabled();
        VerifyAppsSuccessListener successListener = new VerifyAppsSuccessListener(observer);
        // Both listeners run on the main-thread executor, so the observer gets its callback there
        // whatever thread subscribed.
        Executor executor = TaskExecutors.MAIN_THREAD;
        task.addOnSuccessListener(executor, successListener);
        task.addOnFailureListener(executor, new VerifyAppsFailureListener(observer));
    }

    /**
     * The agent argument is not used.
     */
    public PlayServicesStatus(DeviceAgent agent) { }
}
