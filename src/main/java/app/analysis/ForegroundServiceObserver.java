/*
 * Waits on a stream of ticks until the foreground service exists, then binds to it. Each tick sets
 * the shared atomic flag once ForegroundService.instance is non-null, and nothing here clears it
 * again. When the stream completes, the owner's context binds the service through the owner's
 * connection. An error is only logged and leads to no binding.
 */
package app.analysis;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util.StringBuilderFactory;

import com.zenvodor.egambit.enterprise.services.ForegroundService;
import com.zenvodor.egambit.enterprise.workers.FullAnalysisWorker;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicBoolean;

public class ForegroundServiceObserver implements Observer {

    public final FullAnalysisWorker owner;
    public final AtomicBoolean serviceRunning;


    @Override public void onSubscribe(Disposable disposable) {
    }

    @Override public void onNext(Object o) {
        if (ForegroundService.instance != null) {
            serviceRunning.set(true);
        }
    }

    @Override public void onError(Throwable e) {
        Log.e("full_analysis_wkr",
            StringBuilderFactory.create("onError: cannot do interval: ").append(e.getMessage()).toString()
        );
    }

    @Override public void onComplete() {
        // BIND_ABOVE_CLIENT ranks the service as more important than this app, so under memory
        // pressure the app is reclaimed before the service.
        owner.context.bindService(
            new Intent(owner.context, ForegroundService.class),
            owner.connection,
            Context.BIND_ABOVE_CLIENT
        );
    }


    public ForegroundServiceObserver(FullAnalysisWorker owner, AtomicBoolean serviceRunning) {
        this.owner = owner;
        this.serviceRunning = serviceRunning;
    }
}
