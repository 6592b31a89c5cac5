/*
 * Handles the outcome of the RSA key enrollment that DeviceInfoObserver starts when a server is
 * configured. Success launches the foreground service and queues a full analysis. Errors are
 * dispatched by type, and only an AgentException gets a second attempt, through e-mail enrollment
 * with the same device info, which ends in the same two ways. Every other error terminates the
 * configuration service.
 */
package app.enroll;

import android.util.Log;

import app.device.agent.AgentException;
import app.device.agent.EmailEnrollObservable;
import app.device.agent.EnrollException;

import com.zenvodor.egambit.enterprise.services.AutomaticConfigurationService;
import com.zenvodor.egambit.enterprise.services.ForegroundService;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonEnrollObserver implements SingleObserver<Object> {
   /**
    * Supplies the configuration service, device store, context and collector e-mail used on every
    * path.
    */
   public final DeviceInfoObserver deviceInfoObserver;
   /**
    * The device info JSON that DeviceInfoObserver filled with the uid and collector data, passed
    * again to the e-mail fallback.
    */
   public final JSONObject deviceInfo;

   @Override
   public void onError(Throwable error) {
      // Branches are tested in order, so an error matching several types takes the first one.
      if (error instanceof JSONException) {
         Log.e("AutoConfService", "Cannot add public key to enroll device info json.");
         error.printStackTrace();
         this.deviceInfoObserver.service.terminateWithError(error);
      } else if (error instanceof AgentException) {
         // The server refused the key enrollment or did not work (TokenResponseObserver).
         StringBuilder message = new StringBuilder();
         message.append("onError: bbf0c8c-3 ");
         message.append(error.getMessage());
         Log.e("AutoConfService", message.toString());
         // Fall back to the e-mail based enrollment
         (new EmailEnrollObservable(this.deviceInfoObserver.collector.email, this.deviceInfoObserver.store, this.deviceInfo)).subscribe(new SingleObserver<Object>() {
            @Override
            public void onError(Throwable fallbackError) {
               StringBuilder fallbackMessage = new StringBuilder();
               fallbackMessage.append("onError: 3cead14-1 ");
               fallbackMessage.append(fallbackError.getMessage());
               Log.e("AutoConfService", fallbackMessage.toString());
               // A fallback failure ends the configuration with the fallback's error, not with the
               // original AgentException.
               JsonEnrollObserver.this.deviceInfoObserver.service.terminateWithError(fallbackError);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onSuccess(Object result) {
               ForegroundService.launchService(JsonEnrollObserver.this.deviceInfoObserver.context);
               AutomaticConfigurationService.enqueueFullAnalysis(JsonEnrollObserver.this.deviceInfoObserver.service);
            }
         });
      } else if (error instanceof EnrollException) {
         StringBuilder message = new StringBuilder();
         message.append("onError: bbf0c8c-2 ");
         message.append(error.getMessage());
         Log.e("AutoConfService", message.toString());
         this.deviceInfoObserver.service.terminateWithError(error);
      } else {
         // Any other failure (e.g. the server cannot be reached) also ends the configuration.
         this.deviceInfoObserver.service.terminateWithError(error);
      }

   }

   @Override
   public void onSubscribe(Disposable disposable) {
   }

   @Override
   public void onSuccess(Object result) {
      // These are the same steps as the fallback's success and ServiceStartObserver: launch the
      // foreground service, then queue the full analysis on the configuration service.
      ForegroundService.launchService(this.deviceInfoObserver.context);
      AutomaticConfigurationService.enqueueFullAnalysis(this.deviceInfoObserver.service);
   }

   public JsonEnrollObserver(DeviceInfoObserver observer, JSONObject deviceInfo) {
      super();
      this.deviceInfoObserver = observer;
      this.deviceInfo = deviceInfo;
   }
}
