package app.analysis;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util.StringBuilderFactory;

import com.zenvodor.egambit.enterprise.services.ForegroundService;
import com.zenvodor.egambit.enterprise.workers.FullAnalysisWorker;

import d.b.q;

import java.util.concurrent.atomic.AtomicBoolean;

public class ForegroundServiceObserver implements q {

    public final FullAnalysisWorker.AnalysisTask.ServiceStarter owner;
    public final AtomicBoolean serviceRunning;


    @Override public void c(d.b.z.c_2 disposable) {
    }

    /**
     * Each value is a tick count. The shared flag is set once ForegroundService.instance exists
     * and is never cleared here.
     */
    @Override public void e(Object o) {
        Long count = (Long) o;
        String checking = "onNext: Check foreground service is running (" + count + ")";

        if (ForegroundService.instance != null) {
            String started = "onNext: foreground service is started (" + count + ")";

            serviceRunning.set(true);
        }
    }

    @Override public void b(Throwable e) {
        Log.e("full_analysis_wkr",
            StringBuilderFactory.create("onError: cannot do interval: ").append(e.getMessage()).toString()
        );
    }

    /**
     * On completion, binds to ForegroundService with BIND_ABOVE_CLIENT, marking the service as
     * more important than the binding client.
     */
    @Override public void a() {
        owner.task.worker.context.bindService(
            new Intent(owner.task.worker.context, ForegroundService.class),
            owner.connection,
            Context.BIND_ABOVE_CLIENT
        );
    }


    public ForegroundServiceObserver(FullAnalysisWorker.AnalysisTask.ServiceStarter owner, AtomicBoolean serviceRunning) {
        this.owner = owner;
        this.serviceRunning = serviceRunning;
    }
}
