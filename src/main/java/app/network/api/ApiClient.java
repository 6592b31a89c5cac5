package app.network.api;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.activities.MDMConfigActivity;
import com.zenvodor.egambit.enterprise.activities.SplashActivity;
import com.zenvodor.egambit.enterprise.services.ForegroundService;

import app.core.BaseApplication;
import app.core.storage.SettingsStore;
import app.device.agent.DeviceAgent;
import app.exception.ServiceUnavailableException;
import app.network.tasks.AppHelper;
import app.network.tasks.BasePresenter;
import app.packages.dao.RequestDao;
import app.packages.dao.RequestDaoImpl;

import f.a0;
import f.d0;
import f.e0;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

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
                // Flag 2 is Base64.NO_WRAP, so the header has no line break. For example, user "a"
                // with password "b" gives "Basic YTpi".
                this.authHeader = "Basic " + Base64.encodeToString((user + ":" + pass).getBytes("UTF-8"), 2);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // The client is rebuilt only when credentials or the URL were passed and the base URL is
        // non-empty. Otherwise api keeps its previous value, which is null before the first build.
        if ((username != null || password != null || baseUrl != null) && !this.baseUrl.equals("")) {
            f.x.b_2 clientBuilder = new f.x.b_2();
            f.u interceptor = new f.u() {
                @Override // f.u
                public e0 a(f.u.a_2 chain) {
                    try {
                        a0 original = ((f.j0.h.f_2) chain).f;
                        a0.a_2 requestBuilder = new a0.a_2(original);
                        requestBuilder.b("User-Agent",
                                BaseApplication.appContext.getApplicationContext().getString(R.string.flavored_app_name)
                                + " Android/1.4.252");
                        // The header is read from the field on each request, so later credential
                        // changes apply to requests already queued.
                        requestBuilder.b("Authorization", ApiClient.this.authHeader);
                        a0 request = requestBuilder.a();
                        f.j0.h.f_2 realChain = (f.j0.h.f_2) chain;
                        e0 response = realChain.b(request, realChain.b, realChain.c_4, realChain.d);
                        String url = original.a.i;
                        int code = response.d;
                        if (code == 503) {
                            // server busy: ask the caller to retry after the advertised delay (10 s by default)
                            String retryAfter = response.g.a("Retry-After");
                            int delay = 10;
                            if (retryAfter == null) {
                                throw new ServiceUnavailableException(10);
                            }
                            try {
                                // A non-numeric Retry-After, such as an HTTP date, keeps the 10
                                // second default.
                                delay = Integer.parseInt(retryAfter);
                            } catch (NumberFormatException e) {
                            }
                            throw new ServiceUnavailableException(delay);
                        }
                        if (code == 403) {
                            // credentials were rejected: wipe them and go back to enrollment
                            Log.e("AcmeController", "intercept: GOT A 403... UUID & TOKEN wipe");
                            for (Map.Entry entry : SettingsStore.preferences.getAll().entrySet()) {
                                String key = (String) entry.getKey();
                                entry.getValue().toString();
                            }
                            DeviceAgent.settings().setCredentials("", "", "", "");
                            Service service = ForegroundService.instance;
                            if (service != null) {
                                service.stopSelf();
                            }
                            AppHelper.clearSession();
                            AppHelper.clearPendingWork();
                            RequestDao requestDao = DeviceAgent.database().requestDao();
                            ((RequestDaoImpl) requestDao).clear();
                            // The splash screen is relaunched only while this process is
                            // foreground or visible, and never over MDMConfigActivity.
                            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
                            ActivityManager.getMyMemoryState(info);
                            int importance = info.importance;
                            if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                    || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                ActivityManager activityManager = (ActivityManager) BaseApplication.appContext.getSystemService("activity");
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
            clientBuilder.d.add(interceptor);
            // Responses are cached in the app cache directory, up to 1048576 bytes (1 MiB).
            clientBuilder.i = new f.c_2(BaseApplication.appContext.getApplicationContext().getCacheDir(), 1048576);
            f.x client = new f.x(clientBuilder);
            i.l platform = i.l.a;
            ArrayList converterFactories = new ArrayList<>();
            ArrayList callAdapterFactories = new ArrayList<>();
            String url = this.baseUrl;
            Objects.requireNonNull(url, "baseUrl == null");
            f.t httpUrl = f.t.m(url);
            if (httpUrl == null) {
                throw new IllegalArgumentException("Illegal URL: " + url);
            }
            List<String> pathSegments = httpUrl.f_4;
            // The last path segment must be empty, so "/api/" passes and "/api" is rejected.
            if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
                throw new IllegalArgumentException("baseUrl must end in /: " + httpUrl);
            }
            callAdapterFactories.add(new i.s.a.g_2(null, false));
            converterFactories.add(new i.t.a.k());
            Executor executor = platform.b();
            ArrayList callAdapters = new ArrayList<>(callAdapterFactories);
            callAdapters.add(platform.a(executor));
            ArrayList converters = new ArrayList<>(converterFactories.size() + 1);
            // This built-in converter always comes first, ahead of the added factories.
            converters.add(new i.a_2());
            converters.addAll(converterFactories);
            i.p retrofit = new i.p(client, httpUrl, Collections.unmodifiableList(converters),
                    Collections.unmodifiableList(callAdapters), executor, false);
            // ApiService must stay a plain interface that extends nothing, or configure throws.
            if (!ApiService.class.isInterface()) {
                throw new IllegalArgumentException("API declarations must be interfaces.");
            }
            if (ApiService.class.getInterfaces().length > 0) {
                throw new IllegalArgumentException("API interfaces must not extend other interfaces.");
            }
            if (retrofit.f) {
                for (Method method : ApiService.class.getDeclaredMethods()) {
                    if (!platform.d(method)) {
                        retrofit.b(method);
                    }
                }
            }
            this.api = (ApiService) Proxy.newProxyInstance(ApiService.class.getClassLoader(),
                    new Class[]{ApiService.class}, new i.o(retrofit, ApiService.class));
        }
    }

    /**
     * Posts raw JSON to deviceinfo. This needs a built api, so it fails if configure never had a
     * non-empty base URL.
     */
    public d.b.s<String> postJson(String json) {
        d0 body = d0.c(f.v.a("application/json"), json);
        return this.api.deviceInfo(body).e(new d.b.b0.b_2() {
            @Override // d.b.b0.b_2
            public void l(Object obj) {
                String it = (String) obj;
            }
        });
    }

    public d.b.s<String> queryHashes(JSONObject hashList) {
        try {
            JSONObject input = new JSONObject();
            // The body sent is {"hashs": hashList}.
            input.put("hashs", hashList);
            String json = input.toString();
            d0 body = d0.c(f.v.a("application/json"), json);
            d.b.s<String> query = this.api.queryApk(body).e(StringIgnoreB.INSTANCE);
            // The result is wrapped with QueryErrorLogger, which logs a Throwable's message.
            return new d.b.c0.e.f.d_2<>(query, QueryErrorLogger.INSTANCE);
        } catch (JSONException e) {
            // A JSON failure is returned as a failed result rather than thrown.
            return d.b.s.f(e);
        }
    }
}
