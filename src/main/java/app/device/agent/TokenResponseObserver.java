package app.device.agent;

import android.util.Log;

import app.network.tasks.AppHelper;
import app.util.StringBuilderFactory;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

/**
 * Final enrollment stage. It stores the "token" field of the server reply, then schedules workers;
 * HttpException failures become AgentException for the wrapped observer.
 */
public class TokenResponseObserver implements SingleObserver {

    public final SingleObserver wrapper;

    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onSuccess(Object o) {
        String data = (String) o;
        try {
            JSONObject response = new JSONObject(data);
            DeviceAgent.getInstance().saveSettings(null, null, response.getString("token"), null);
        } catch (JSONException e) {
            onError(e);
            return;
        }

        // Workers are scheduled only after the token is saved. A reply without a "token" field
        // goes to the error path instead and schedules nothing.
        AppHelper.scheduleWorkers(true);

        wrapper.onSuccess(Boolean.TRUE);
    }

    @Override
    public void onError(Throwable e) {
        Log.e("Enroll", StringBuilderFactory.create("doOnError: ").append(e.toString()).toString());
        if (e instanceof HttpException) {
            // A code of 403 gets the refusal message; every other code gets the generic server
            // warning.
            if (((HttpException) e).code() == 403) {
                wrapper.onError(new AgentException("Automatic configuration refused by server"));
            } else {
                wrapper.onError(new AgentException("Provided server might not work."));
            }
        } else {
            wrapper.onError(e);
        }
    }

    public TokenResponseObserver(SingleObserver wrapper) {
        this.wrapper = wrapper;
    }
}
