package app.enroll;

import android.content.Context;
import android.util.Pair;

import app.device.agent.DeviceAgent;
import app.device.agent.ScanNotifier;
import app.packages.dao.ScanKey;

import com.zenvodor.egambit.enterprise.services.ForegroundService;

import d.b.q;

/**
 * Shows scan progress in the notification and records the final scan state. The state is set to 2
 * on completion and 3 on error.
 */
public class ScanProgressObserver implements q {
   public final ScanNotifier notifier;
   public final Context context;
   public final ScanKey state;

   @Override
   public void a() {
      this.notifier.notification.update(this.context, 0, 0);
      DeviceAgent.prefsHelper.setScanState(this.state, 2);
   }

   @Override
   public void b(Throwable error) {
      DeviceAgent.prefsHelper.setScanState(this.state, 3);
   }

   @Override
   public void c(d.b.z.c_2 disposable) {
   }

   @Override
   public void e(Object value) {
      Pair progress = (Pair) value;
      // Both pair values must be Long, or the cast throws. Each value is narrowed to int.
      this.notifier.notification.update(this.context, ((Long)progress.first).intValue(), ((Long)progress.second).intValue());
   }

   public ScanProgressObserver(ForegroundService service, ScanNotifier notifier, Context context, ScanKey state) {
      super();
      this.notifier = notifier;
      this.context = context;
      this.state = state;
   }
}
