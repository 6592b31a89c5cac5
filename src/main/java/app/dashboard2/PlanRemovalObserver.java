package app.dashboard2;

import android.util.Log;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

/**
 * Observes the plan queued for a removed package; a failure is only logged.
 */
public class PlanRemovalObserver implements SingleObserver<Long> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onSuccess(Long requestId) {
    }

    @Override
    public void onError(Throwable e) {
        Log.w("PlanRepository", "insertPlan: " + e);
    }
}
