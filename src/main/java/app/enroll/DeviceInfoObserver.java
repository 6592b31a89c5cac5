package app.enroll;

import android.content.Context;
import android.util.Log;

import app.device.agent.DeviceAgent;
import app.device.agent.EmailEnrollObservable;
import app.device.agent.AgentConfig;
import app.device.agent.RsaKeyEnrollObservable;

import com.zenvodor.egambit.enterprise.services.AutomaticConfigurationService;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the collected device info JSON and chooses the enrollment path. An empty configured server
 * means e-mail enrollment (the server is looked up from the e-mail), and any other server means RSA
 * key enrollment against it.
 */
public class DeviceInfoObserver implements SingleObserver<Object> {
   public final AutomaticConfigurationService service;
   public final String uid;
   public final AgentConfig collector;
   public final DeviceAgent store;
   public final Context context;

   @Override
   public void onError(Throwable error) {
      StringBuilder message = new StringBuilder();
      message.append("onError: Something went wrong while collecting device info: ");
      message.append(error.getMessage());
      Log.e("AutoConfService", message.toString());
      this.service.terminateWithError(error);
   }

   @Override
   public void onSubscribe(Disposable disposable) {
   }

   @Override
   public void onSuccess(Object result) {
      JSONObject deviceInfo = (JSONObject) result;
      try {
         deviceInfo.put("uid", this.uid);
         this.collector.writeTo(deviceInfo);
      } catch (JSONException e) {
         // If adding uid or the config fields fails, enrollment still goes ahead with the JSON as
         // far as it was filled.
         e.printStackTrace();
      }

      if (this.collector.server.equals("")) {
         (new EmailEnrollObservable(this.collector.email, this.store, deviceInfo)).subscribe(new ServiceStartObserver(this));
      } else {
         // The server is stored as the base URL before the key enrollment starts, and the other
         // three values are saved as null.
         this.store.saveSettings(null, null, null, this.collector.server);
         (new RsaKeyEnrollObservable(deviceInfo, this.store)).subscribe(new JsonEnrollObserver(this, deviceInfo));
      }

   }

   public DeviceInfoObserver(AutomaticConfigurationService service, String uid, AgentConfig collector, DeviceAgent store, Context context) {
      super();
      this.service = service;
      this.uid = uid;
      this.collector = collector;
      this.store = store;
      this.context = context;
   }
}
