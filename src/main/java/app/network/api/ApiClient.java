package app.network.api;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.activities.MDMConfigActivity;
import com.zenvodor.egambit.enterprise.activities.SplashActivity;
import com.zenvodor.egambit.enterprise.services.ForegroundService;

import app.core.BaseApplication;
import app.dashboard2.AppComponents;
import app.device.agent.DeviceAgent;
import app.exception.ErrorCodeException;
import app.network.tasks.AppHelper;
import app.network.tasks.BasePresenter;
import app.packages.dao.RequestDaoImpl;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the credentials and base URL, and builds the ApiService proxy from them.
 */
public class ApiClient extends BasePresenter {
    public ApiService api;
    public String authHeader;
    public String username = "";
    public String password = "";
    public String baseUrl = "";
    public String token = "";

    public static class CancelledException extends Exception {
    }

    public ApiClient(String username, String token, String password, String baseUrl) {
        configure(username, token, password, baseUrl);
    }

    /**
     * A null argument keeps the current value. A token alone changes nothing but the token field.
     * The auth header is rebuilt when a username or password is given.
     */
    public void configure(String username, String token, String password, String baseUrl) {
        if (username != null) {
            this.username = username;
        }
        if (token != null) {
            this.token = token;
        }
        if (password != null) {
            this.password = password;
        }
        if (baseUrl != null) {
            this.baseUrl = baseUrl;
        }
        if (username != null || password != null) {
            String user = this.username;
            String pass = this.password;
            try {
                // NO_WRAP leaves the header without a line break. For example, user "a"
                // with password "b" gives "Basic YTpi".
                this.authHeader = "Basic " + Base64.encodeToString((user + ":" + pass).getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // The client is rebuilt only when credentials or the URL were passed and the base URL is
        // non-empty. Otherwise api keeps its previous value, which is null before the first build.
        if ((username != null || password != null || baseUrl != null) && !this.baseUrl.equals("")) {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            Interceptor interceptor = new Interceptor() {
                @Override // Interceptor
                public Response intercept(Interceptor.Chain chain) {
                    try {
                        Request original = chain.request();
                        Request.Builder requestBuilder = original.newBuilder();
                        requestBuilder.addHeader("User-Agent",
                                BaseApplication.appContext.getApplicationContext().getString(R.string.flavored_app_name)
                                + " Android/1.4.252");
                        // The header is read from the field on each request, so later credential
                        // changes apply to requests already queued.
                        requestBuilder.addHeader("Authorization", ApiClient.this.authHeader);
                        Request request = requestBuilder.build();
                        Response response = chain.proceed(request);
                        int code = response.code();
                        if (code == 503) {
                            // server busy: ask the caller to retry after the advertised delay (10 s by default)
                            String retryAfter = response.header("Retry-After");
                            int delay = 10;
                            if (retryAfter == null) {
                                throw new ErrorCodeException(10);
                            }
                            try {
                                // A non-numeric Retry-After, such as an HTTP date, keeps the 10
                                // second default.
                                delay = Integer.parseInt(retryAfter);
                            } catch (NumberFormatException e) {
                            }
                            throw new ErrorCodeException(delay);
                        }
                        if (code == 403) {
                            // credentials were rejected: wipe them and go back to enrollment
                            Log.e("AcmeController", "intercept: GOT A 403... UUID & TOKEN wipe");
                            for (Map.Entry entry : AppComponents.preferences.getAll().entrySet()) {
                                String key = (String) entry.getKey();
                                entry.getValue().toString();
                            }
                            DeviceAgent.getInstance().saveSettings("", "", "", "");
                            Service service = ForegroundService.instance;
                            if (service != null) {
                                service.stopSelf();
                            }
                            AppHelper.clearSession();
                            AppHelper.clearPendingWork();
                            ((RequestDaoImpl) DeviceAgent.getDatabase().getRequestDao()).deleteAll();
                            // The splash screen is relaunched only while this process is
                            // foreground or visible, and never over MDMConfigActivity.
                            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
                            ActivityManager.getMyMemoryState(info);
                            int importance = info.importance;
                            if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                    || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                ActivityManager activityManager = (ActivityManager) BaseApplication.appContext.getSystemService(Context.ACTIVITY_SERVICE);
                                if (activityManager != null
                                        && !activityManager.getRunningTasks(1).get(0).topActivity.getClassName()
                                        .equals(MDMConfigActivity.class.getName())) {
                                    Intent intent = new Intent(BaseApplication.appContext.getApplicationContext(),
                                            SplashActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    BaseApplication.appContext.getApplicationContext().startActivity(intent);
                                }
                            }
                        }
                        return response;
                    } catch (Throwable undeclared) {
                        // Any Throwable, checked ones included, leaves the interceptor unchanged
                        // instead of being wrapped.
                        throw rethrow(undeclared);
                    }
                }

                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            };
            clientBuilder.addInterceptor(interceptor);
            // Responses are cached in the app cache directory, up to 1048576 bytes (1 MiB).
            clientBuilder.cache(new Cache(BaseApplication.appContext.getApplicationContext().getCacheDir(), 1048576));
            OkHttpClient client = clientBuilder.build();
            // Retrofit rejects a base URL whose path does not end in '/', so "/api/" passes and
            // "/api" throws IllegalArgumentException.
            this.api = new Retrofit.Builder().client(client).baseUrl(this.baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build().create(ApiService.class);
        }
    }

    /**
     * Posts raw JSON to deviceinfo. This needs a built api, so it fails if configure never had a
     * non-empty base URL.
     */
    public Single<String> postJson(String json) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        return this.api.deviceInfo(body).doOnSuccess(new Consumer<String>() {
            @Override // Consumer
            public void accept(String it) {
            }
        });
    }

    public Single<String> queryHashes(JSONObject hashList) {
        try {
            JSONObject input = new JSONObject();
            // The body sent is {"hashs": hashList}.
            input.put("hashs", hashList);
            String json = input.toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
            Single<String> query = this.api.queryApk(body).doOnSuccess(IgnoreQueryResponse.INSTANCE);
            // The result is wrapped with QueryErrorLogger, which logs a Throwable's message.
            return query.doOnError(QueryErrorLogger.INSTANCE);
        } catch (JSONException e) {
            // A JSON failure is returned as a failed result rather than thrown.
            return Single.error(e);
        }
    }
}
