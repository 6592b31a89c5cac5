/*
 * Runs as a scan step finishes, bumping the shared scan counter in ScanService and pushing the new
 * count to the progress subject and the foreground notification.
 */
package app.scan;

import app.core.BaseApplication;
import app.dashboard.IntTriple;

import io.reactivex.functions.Action;

// Counts one more scan step and reports the progress
public class ScanProgressAction implements Action {
    public final ScanService owner;
    public final int count;
    public ScanProgressAction(ScanService owner, int count) {
        this.owner = owner;
        this.count = count;
    }

    @Override
    public void run() {
        // Shares the static counter that scanPackages resets to 0 before each scan.
        final int scanCountLocal = ++ScanService.scanCount;
        owner.progressSubject.onNext(new IntTriple(1, this.count, scanCountLocal));
        BaseApplication.notificationChannels.foregroundNotifier.update(owner.getApplicationContext(), ScanService.scanCount, count);
    }
}
