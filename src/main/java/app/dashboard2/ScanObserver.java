package app.dashboard2;

import app.model.AndroidPackage;
import app.model.ScanRecord;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

/**
 * Observer sending a threat notification when the stored result of a package
 * differs from the new one, or when it could not be read
 */
public class ScanObserver implements SingleObserver {
    /**
     * request holds the package to report, and action holds the new score it is compared against.
     */
    public final AppComponents owner;
    public final AndroidPackage request;
    public final int action;

    public ScanObserver(AppComponents agent, int state, AndroidPackage cachedResult) {
        owner = agent;
        action = state;
        request = cachedResult;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onSuccess(final Object result) {
        // If the result from this pkg is
        // different to the actual one:
        // send a notification
        if (((ScanRecord) result).score != action) {
            // Fires when the stored state differs from the new score.
            owner.notifyThreat(request);
        }
    }

    @Override
    public void onError(Throwable e) {
        // Any lookup error also notifies, so a threat is not silently dropped.
        owner.notifyThreat(request);
    }
}
