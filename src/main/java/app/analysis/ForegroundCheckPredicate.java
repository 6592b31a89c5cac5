package app.analysis;

import com.zenvodor.egambit.enterprise.workers.FullAnalysisWorker;

import io.reactivex.functions.Predicate;

import java.util.concurrent.atomic.AtomicBoolean;

public class ForegroundCheckPredicate implements Predicate {

    public final AtomicBoolean serviceRunning;


    @Override
    public boolean test(Object o) {
        // Ends the polling (takeUntil) once the service is running, or past ten ticks, after
        // which the binding itself waits for the service. For example, tick 3 with the flag set
        // passes; tick 10 with the flag false does not.
        return ((Long) o) > 10L || serviceRunning.get();
    }

    public ForegroundCheckPredicate(final FullAnalysisWorker owner, final AtomicBoolean serviceRunning) {
        this.serviceRunning = serviceRunning;
    }
}
