package app.device.agent;

import android.util.Log;

import app.network.dns.EmailDnsLookup;
import app.util.StringBuilderFactory;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class EmailEnrollObservable extends Single<Boolean> {

    public final String email;
    public final DeviceAgent repository;
    public final JSONObject payload;

    @Override public void subscribeActual(final SingleObserver<? super Boolean> observer) {
        final EmailDnsLookup emailAddress;

        // An address the EmailDnsLookup constructor rejects ends enrollment at once with an
        // IllegalArgumentException, before any token is saved or key generated.
        try {
            emailAddress = new EmailDnsLookup(email);
        } catch (IllegalArgumentException e) {
            Log.e("Enroll", StringBuilderFactory.create("onResume: email ").append(email).append(" is not valid.").toString());
            observer.onError(new IllegalArgumentException(StringBuilderFactory.join(StringBuilderFactory.create("email "), email, " is not valid!")));

            return;
        }

        // Email stage of enrollment: the DNS lookup of the email's domain, with a 5-second timeout.
        // Its String result is the server address saved below.
        emailAddress.timeout(5L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SingleObserver() {

                @Override public void onSubscribe(Disposable disposable) {

                }

                @Override public void onSuccess(Object result) {
                    String token = (String) result;
                    // The started flag is set on both the success and the error path.
                    emailAddress.started.set(true);

                    repository.saveSettings(null, null, null, token);

                    // Key enrollment starts only after the token is stored. It reports to the same
                    // observer, so the caller sees one combined outcome.
                    new RsaKeyEnrollObservable(payload, repository).subscribe(observer);
                }

                @Override public void onError(Throwable e) {
                    emailAddress.started.set(true);

                    observer.onError(e);
                }
            });
    }


    public EmailEnrollObservable(String email, DeviceAgent repository, JSONObject payload) {
        this.email = email;
        this.repository = repository;
        this.payload = payload;
    }
}
