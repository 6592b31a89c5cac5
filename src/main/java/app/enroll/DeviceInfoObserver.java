package app.enroll;

import android.content.Context;
import android.util.Log;

import app.device.agent.DeviceAgent;
import app.device.agent.EmailEnrollObservable;
import app.device.agent.EnrollmentConfig;
import app.device.agent.RsaKeyEnrollObservable;

import com.zenvodor.egambit.enterprise.services.AutomaticConfigurationService;

import d.b.u;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the collected device info JSON and chooses the enrollment path. An empty token means
 * e-mail enrollment, and any other token means RSA key enrollment.
 */
public class DeviceInfoObserver implements u {
   public final AutomaticConfigurationService service;
   public final String uid;
   public final EnrollmentConfig collector;
   public final DeviceAgent store;
   public final Context context;

   @Override
   public void b(Throwable error) {
      StringBuilder message = new StringBuilder();
      message.append("onError: Something went wrong while collecting device info: ");
      message.append(error.getMessage());
      Log.e("AutoConfService", message.toString());
      this.service.terminateWithError(error);
   }

   @Override
   public void c(d.b.z.c_2 disposable) {
   }

   @Override
   public void e(Object result) {
      JSONObject deviceInfo = (JSONObject) result;
      try {
         deviceInfo.put("uid", this.uid);
         this.collector.appendTo(deviceInfo);
      } catch (JSONException e) {
         // If adding uid or the config fields fails, enrollment still goes ahead with the JSON as
         // far as it was filled.
         e.printStackTrace();
      }

      if (this.collector.token.equals("")) {
         (new EmailEnrollObservable(this.collector.email, this.store, deviceInfo)).a(new ServiceStartObserver(this));
      } else {
         // The token is stored before the key enrollment starts, and the other three values are
         // saved as null.
         this.store.saveEnrollment((String)null, (String)null, (String)null, this.collector.token);
         (new RsaKeyEnrollObservable(deviceInfo, this.store)).a(new JsonEnrollObserver(this, deviceInfo));
      }

   }

   public DeviceInfoObserver(AutomaticConfigurationService service, String uid, EnrollmentConfig collector, DeviceAgent store, Context context) {
      super();
      this.service = service;
      this.uid = uid;
      this.collector = collector;
      this.store = store;
      this.context = context;
   }
}
