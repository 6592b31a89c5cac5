package app.device.agent;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;

import io.reactivex.SingleObserver;

public final class VerifyAppsSuccessListener implements OnSuccessListener {
    public final SingleObserver emitter;

    public VerifyAppsSuccessListener(SingleObserver emitter) {
        this.emitter = emitter;
    }

    /**
     * Casts the result and forwards its isVerifyAppsEnabled() value; any other result type fails with
     * ClassCastException.
     */
    @Override
    public final void onSuccess(Object response) {
        this.emitter.onSuccess(((SafetyNetApi.VerifyAppsUserResponse) response).isVerifyAppsEnabled());
    }
}
