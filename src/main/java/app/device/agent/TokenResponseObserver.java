package app.device.agent;

import android.util.Log;

import app.network.tasks.AppHelper;
import app.util.StringBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final enrollment stage. It stores the "token" field of the server reply, then schedules workers;
 * i.g_2 failures become ConfigurationException for the wrapped observer.
 */
public class TokenResponseObserver implements d.b.u {

    public final d.b.u wrapper;

    @Override
    public void c(d.b.z.c_2 disposable) {
    }

    @Override
    public void e(Object o) {
        String data = (String) o;
        try {
            JSONObject response = new JSONObject(data);
            DeviceAgent.getInstance().saveSettings(null, null, response.getString("token"), null);
        } catch (JSONException e) {
            b(e);
            return;
        }

        // Workers are scheduled only after the token is saved. A reply without a "token" field
        // goes to the error path instead and schedules nothing.
        AppHelper.scheduleWorkers(true);

        wrapper.e(Boolean.TRUE);
    }

    @Override
    public void b(Throwable e) {
        Log.e("Enroll", StringBuilderFactory.create("doOnError: ").append(e.toString()).toString());
        if (e instanceof i.g_2) {
            // A b value of 403 gets the refusal message; every other value gets the generic server
            // warning.
            if (((i.g_2) e).b == 403) {
                wrapper.b(new ConfigurationException("Automatic configuration refused by server"));
            } else {
                wrapper.b(new ConfigurationException("Provided server might not work."));
            }
        } else {
            wrapper.b(e);
        }
    }

    public TokenResponseObserver(d.b.u wrapper) {
        this.wrapper = wrapper;
    }
}
