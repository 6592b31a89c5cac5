/*
 * Mirrors a progress stream for an UploadedFile into the notifier's progress notification and
 * records the file's final status in DeviceAgent.prefsHelper. Completion clears the progress and
 * stores status 2. An error stores status 3 and leaves the notification as last shown, and the
 * ForegroundService argument is not stored.
 */
package app.enroll;

import android.content.Context;
import android.util.Pair;

import app.device.agent.DeviceAgent;
import app.device.agent.ShareFileNotifier;
import app.packages.dao.UploadedFile;

import com.zenvodor.egambit.enterprise.services.ForegroundService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ScanProgressObserver implements Observer<Object> {
   public final ShareFileNotifier notifier;
   public final Context context;
   public final UploadedFile file;

   @Override
   public void onComplete() {
      // Progress 0 of 0 resets the bar before the status is stored.
      this.notifier.progressNotifier.notifyProgress(this.context, 0, 0);
      DeviceAgent.prefsHelper.updateFileStatus(this.file, 2);
   }

   @Override
   public void onError(Throwable error) {
      DeviceAgent.prefsHelper.updateFileStatus(this.file, 3);
   }

   @Override
   public void onSubscribe(Disposable disposable) {
   }

   @Override
   public void onNext(Object value) {
      Pair progress = (Pair) value;
      // Both pair elements must be Long; intValue keeps only the low 32 bits, so values above
      // Integer.MAX_VALUE wrap.
      this.notifier.progressNotifier.notifyProgress(this.context, ((Long)progress.first).intValue(), ((Long)progress.second).intValue());
   }

   public ScanProgressObserver(ForegroundService service, ShareFileNotifier notifier, Context context, UploadedFile file) {
      super();
      this.notifier = notifier;
      this.context = context;
      this.file = file;
   }
}
