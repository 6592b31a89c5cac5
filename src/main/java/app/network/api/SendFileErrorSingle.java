package app.network.api;

import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;
import app.exception.ScanException;
import app.network.tasks.AppHelper;

import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

import okhttp3.internal.http2.StreamResetException;

import retrofit2.HttpException;

import java.util.concurrent.TimeUnit;

/**
 * Turns an upload error into an outcome. One error type becomes a fixed JSON reply, and every
 * other error is reported and passed on.
 */
public class SendFileErrorSingle extends Single<String> {
    public final SendFileErrorMapper parent;
    public final Throwable error;

    public SendFileErrorSingle(SendFileErrorMapper parent, Throwable error) {
        this.parent = parent;
        this.error = error;
    }

    @Override // Single
    protected void subscribeActual(SingleObserver<? super String> observer) {
        Throwable error = this.error;
        // Errors of this type do not fail the observer. It gets a canned action 4, code 0 reply
        // instead.
        if (error instanceof StreamResetException) {
            observer.onSuccess("{\"action\":4,\"code\":0}");
        } else {
            Throwable result;
            // A 413 or 417 status means the file is too big. The error becomes a ScanException,
            // and no background retry is queued.
            if (error instanceof HttpException && (((HttpException) error).code() == 417 || ((HttpException) error).code() == 413)) {
                Log.e("AcmeSendFile", "File too big!");
                ScanException scanException = new ScanException();
                result = scanException;
                AppHelper.handleNetworkError(this.parent.requestId, scanException);
            } else {
                Log.e("AcmeSendFile", error.toString());
                AppHelper.handleNetworkError(this.parent.requestId, (Exception) this.error);
                // let the background worker retry later
                WorkManagerImpl.getInstance(BaseApplication.appContext).enqueueUniqueWork("background_wkr", ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(BackgroundWorker.class).setConstraints(Constraints.NONE).setInitialDelay(0L, TimeUnit.MILLISECONDS).build());
                result = this.error;
            }
            observer.onError(result);
        }
    }
}
