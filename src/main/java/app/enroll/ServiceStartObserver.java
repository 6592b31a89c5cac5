/*
 * Ends the e-mail enrollment started by DeviceInfoObserver, using that observer's service and
 * context. On success the foreground service is launched and a full analysis is queued on the
 * configuration service. On failure the error is logged and the configuration service is
 * terminated with it.
 */
package app.enroll;

import android.util.Log;

import com.zenvodor.egambit.enterprise.services.AutomaticConfigurationService;
import com.zenvodor.egambit.enterprise.services.ForegroundService;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

public class ServiceStartObserver implements SingleObserver<Object> {
   public final DeviceInfoObserver deviceInfoObserver;

   @Override
   public void onError(Throwable error) {
      StringBuilder message = new StringBuilder();
      message.append("doOnError: ");
      // toString includes the exception class as well as its message.
      message.append(error.toString());
      Log.e("AutoConfService", message.toString());
      this.deviceInfoObserver.service.terminateWithError(error);
   }

   @Override
   public void onSubscribe(Disposable disposable) {
   }

   @Override
   public void onSuccess(Object result) {
      ForegroundService.launchService(this.deviceInfoObserver.context);
      AutomaticConfigurationService.enqueueFullAnalysis(this.deviceInfoObserver.service);
   }

   public ServiceStartObserver(DeviceInfoObserver observer) {
      super();
      this.deviceInfoObserver = observer;
   }
}
