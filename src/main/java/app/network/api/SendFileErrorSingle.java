package app.network.api;

import android.util.Log;

import app.core.BaseApplication;
import app.exception.ScanException;
import app.network.tasks.AppHelper;

import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

import java.util.concurrent.TimeUnit;

/**
 * Turns an upload error into an outcome. One error type becomes a fixed JSON reply, and every
 * other error is reported and passed on.
 */
public class SendFileErrorSingle extends d.b.s<String> {
    public final SendFileErrorMapper parent;
    public final Throwable error;

    public SendFileErrorSingle(SendFileErrorMapper parent, Throwable error) {
        this.parent = parent;
        this.error = error;
    }

    @Override // d.b.s
    public void o(d.b.u<? super String> observer) {
        Throwable error = this.error;
        // Errors of this type do not fail the observer. It gets a canned action 4, code 0 reply
        // instead.
        if (error instanceof f.j0.j.u) {
            String packageName = this.parent.file.packageName;
            observer.e("{\"action\":4,\"code\":0}");
        } else {
            Throwable result;
            // A 413 or 417 status means the file is too big. The error becomes a ScanException,
            // and no background retry is queued.
            if (error instanceof i.g_2 && (((i.g_2) error).b == 417 || ((i.g_2) error).b == 413)) {
                Log.e("AcmeSendFile", "File too big!");
                ScanException scanException = new ScanException();
                result = scanException;
                AppHelper.reportFailure(this.parent.fileSize, scanException);
            } else {
                Log.e("AcmeSendFile", error.toString());
                AppHelper.reportFailure(this.parent.fileSize, (Exception) this.error);
                // let the background worker retry later
                b.b0.x.l.e(BaseApplication.appContext).b("background_wkr", b.b0.g_2.KEEP, new b.b0.n.a_2(BackgroundWorker.class).d(b.b0.c_2.i).e(0L, TimeUnit.MILLISECONDS).a());
                result = this.error;
            }
            observer.b(result);
        }
    }
}
