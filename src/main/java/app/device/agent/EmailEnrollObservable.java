package app.device.agent;

import android.util.Log;

import app.device.email.EmailAddress;
import app.util.StringBuilderFactory;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class EmailEnrollObservable extends d.b.s<Boolean> {

    public final String email;
    public final DeviceAgent repository;
    public final JSONObject payload;

    @Override public void o(final d.b.u<? super Boolean> observer) {
        final EmailAddress emailAddress;

        // An address the EmailAddress constructor rejects ends enrollment at once with an
        // IllegalArgumentException, before any token is saved or key generated.
        try {
            emailAddress = new EmailAddress(email);
        } catch (IllegalArgumentException e) {
            Log.e("Enroll", StringBuilderFactory.create("onResume: email ").append(email).append(" is not valid.").toString());
            observer.b(new IllegalArgumentException(StringBuilderFactory.join(StringBuilderFactory.create("email "), email, " is not valid!")));

            return;
        }

        TimeUnit unit = TimeUnit.SECONDS;
        d.b.r scheduler = d.b.e0.a_2.b;
        Objects.requireNonNull(unit, "unit is null");
        Objects.requireNonNull(scheduler, "scheduler is null");

        // Email stage of enrollment, built with a 5-second argument in the unit checked above. Its
        // String result is the token saved below.
        new d.b.c0.e.f.q<>(emailAddress, 5L, unit, scheduler, null)
            .p(d.b.e0.a_2.c_4)
            .j(d.b.y.a.a_2.a())
            .a(new d.b.u() {

                @Override public void c(d.b.z.c_2 disposable) {

                }

                @Override public void e(Object result) {
                    String token = (String) result;
                    // The verified flag is set on both the success and the error path.
                    emailAddress.verified.set(true);

                    repository.saveSettings(null, null, null, token);

                    // Key enrollment starts only after the token is stored. It reports to the same
                    // observer, so the caller sees one combined outcome.
                    new RsaKeyEnrollObservable(payload, repository).a(observer);
                }

                @Override public void b(Throwable e) {
                    emailAddress.verified.set(true);

                    observer.b(e);
                }
            });
    }


    public EmailEnrollObservable(String email, DeviceAgent repository, JSONObject payload) {
        this.email = email;
        this.repository = repository;
        this.payload = payload;
    }
}
