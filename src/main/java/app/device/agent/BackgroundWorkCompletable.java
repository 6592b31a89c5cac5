/*
 * Wraps enqueueing the background worker as a Completable. Each subscription enqueues a unique
 * one-time WorkManager request with no constraints and completes right away. Completion means only
 * that the request was handed to WorkManager, not that the worker ran.
 */
package app.device.agent;

import app.core.BaseApplication;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposables;

public class BackgroundWorkCompletable extends Completable {
    @Override
    public void subscribeActual(CompletableObserver observer) {
         // The empty disposable means disposing the subscription cannot withdraw the request.
         observer.onSubscribe(Disposables.empty());
         // With KEEP under the fixed unique name, a request already pending or running under that
         // name stays and this one is dropped.
         WorkManager
                .getInstance(BaseApplication.appContext)
                .enqueueUniqueWork(
                        "background_wkr",
                        ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(BackgroundWorker.class)
                                .setConstraints(Constraints.NONE)
                                .build()
                );
         observer.onComplete();
    }

    public BackgroundWorkCompletable(DeviceAgent.WorkScheduler scheduler) {
    }
}
