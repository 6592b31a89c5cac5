/*
 * Key stage of device enrollment, which emits true once the server accepts the device. Subscribing
 * generates and stores an RSA key pair on the computation scheduler. It then puts the returned
 * public key into the device JSON under "publickey" and posts the whole JSON to the enrollMdm
 * endpoint on the io scheduler. Both results are observed on the main thread. The server reply
 * passes through ApiResponseHandler and then TokenResponseObserver, which reports to the
 * subscriber given here. Every subscription generates a new key pair and sends a new request.
 */
package app.device.agent;

import app.network.api.ApiClient;
import app.network.api.ApiResponseHandler;
import app.util.StringBuilderFactory;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class RsaKeyEnrollObservable extends Single<Boolean> {

    public final JSONObject deviceJson;
    public final DeviceAgent repository;

    @Override public void subscribeActual(final SingleObserver<? super Boolean> observer) {

        /*
         * Generate the keys and store them on a background scheduler.
         */
        Single<String> generateAndStoreKeys = new Single<String>() {
            @Override public void subscribeActual(SingleObserver<? super String> keyObserver) {
                keyObserver.onSuccess(RsaKeyHelper.generateAndStoreKeys());
            }
        };

        // Key generation is CPU-bound, which is why it runs on the computation pool rather than
        // the io pool.
        generateAndStoreKeys.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SingleObserver() {
                @Override public void onSubscribe(Disposable disposable) {
                }

                @Override public void onSuccess(Object result) {
                    String key = (String) result;
                    try {
                        deviceJson.put("publickey", key);
                    } catch (JSONException e) {
                        observer.onError(e);
                    }

                    // The JSON is serialised after the put, so the request body carries the public
                    // key.
                    String json = deviceJson.toString();
                    ApiClient apiClient = repository.getApiClient();
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);

                    // Failures of this call, including HTTP errors, go to TokenResponseObserver,
                    // which hands them to the enrollment subscriber.
                    apiClient.api.enrollMdm(body)
                        .doOnSuccess(new ApiResponseHandler(apiClient))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new TokenResponseObserver(observer));
                }

                @Override public void onError(Throwable e) {
                    // A key-generation failure keeps only the cause's message, wrapped in an
                    // EnrollException.
                    observer.onError(new EnrollException(StringBuilderFactory.create("Cannot generate RSA keys: ").append(e.getMessage()).toString()));
                }
            });
    }


    public RsaKeyEnrollObservable(final JSONObject deviceJson, final DeviceAgent repository) {
        this.deviceJson = deviceJson;
        this.repository = repository;
    }
}
