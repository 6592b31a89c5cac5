package app.analysis;

import com.zenvodor.egambit.enterprise.workers.FullAnalysisWorker;

import java.util.concurrent.atomic.AtomicBoolean;

public class ForegroundCheckPredicate implements d.b.b0.d_2 {

    public final AtomicBoolean serviceRunning;


    @Override
    public boolean a(Object o) {
        // True only past ten ticks while the service is still not running. For example, tick 11
        // with the flag false passes; tick 10 never does.
        return ((Long) o) > 10L && ! serviceRunning.get();
    }

    public ForegroundCheckPredicate(final FullAnalysisWorker.AnalysisTask.ServiceStarter owner, final AtomicBoolean serviceRunning) {
        this.serviceRunning = serviceRunning;
    }
}
