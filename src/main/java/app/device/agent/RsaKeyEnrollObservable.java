package app.device.agent;

import app.network.api.ApiClient;
import app.network.api.ApiResponseHandler;
import app.util.StringBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second enrollment stage. It generates and stores an RSA key pair, adds the public key to the
 * device JSON as "publickey", then posts that JSON to the enroll endpoint.
 */
public final class RsaKeyEnrollObservable extends d.b.s<Boolean> {

    public final JSONObject deviceJson;
    public final DeviceAgent repository;

    @Override public void o(final d.b.u<? super Boolean> observer) {

        /*
         * Generate the keys and store them on a background scheduler.
         */
        d.b.s<String> generateAndStoreKeys = new d.b.s<String>() {
            @Override public void o(d.b.u<? super String> keyObserver) {
                keyObserver.e(RsaKeyHelper.generateAndStoreKeys());
            }
        };

        generateAndStoreKeys.p(d.b.e0.a_2.b)
            .j(d.b.y.a.a_2.a())
            .a(new d.b.u() {
                @Override public void c(d.b.z.c_2 disposable) {
                }

                @Override public void e(Object result) {
                    String key = (String) result;
                    try {
                        deviceJson.put("publickey", key);
                    } catch (JSONException e) {
                        observer.b(e);
                    }

                    String json = deviceJson.toString();
                    ApiClient apiClient = repository.getApiClient();
                    // The body is the whole device JSON, sent with media type application/json.
                    f.d0 body = f.d0.c(f.v.a("application/json"), json);

                    apiClient.api.enroll(body)
                        .e(new ApiResponseHandler(apiClient))
                        .p(d.b.e0.a_2.c_4)
                        .j(d.b.y.a.a_2.a())
                        .a(new TokenResponseObserver(observer));
                }

                @Override public void b(Throwable e) {
                    // Only key-generation failures become EnrollException here; enroll request
                    // errors are mapped by TokenResponseObserver.
                    observer.b(new EnrollException(StringBuilderFactory.create("Cannot generate RSA keys: ").append(e.getMessage()).toString()));
                }
            });
    }


    public RsaKeyEnrollObservable(final JSONObject deviceJson, final DeviceAgent repository) {
        this.deviceJson = deviceJson;
        this.repository = repository;
    }
}
