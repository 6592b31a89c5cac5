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
     * androidPackage is the package to report, and score the new score it is compared against.
     */
    public final AppComponents owner;
    public final AndroidPackage androidPackage;
    public final int score;

    public ScanObserver(AppComponents owner, int score, AndroidPackage androidPackage) {
        this.owner = owner;
        this.score = score;
        this.androidPackage = androidPackage;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onSuccess(final Object result) {
        // If the result from this pkg is
        // different to the actual one:
        // send a notification
        if (((ScanRecord) result).score != score) {
            // Fires when the stored state differs from the new score.
            owner.notifyThreat(androidPackage);
        }
    }

    @Override
    public void onError(Throwable e) {
        // Any lookup error also notifies, so a threat is not silently dropped.
        owner.notifyThreat(androidPackage);
    }
}
