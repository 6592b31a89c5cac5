package app.core;

import android.util.Log;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.net.SocketException;

/**
 * Handles undeliverable errors: I/O and interruption errors are ignored,
 * programming errors go to the thread's uncaught exception handler, the rest is logged.
 */
public final class UndeliverableErrorHandler implements Consumer<Object> {

    public static final UndeliverableErrorHandler INSTANCE = new UndeliverableErrorHandler();

    @Override
    public void accept(Object error) {
        Throwable throwable = (Throwable) error;
        // The wrapper is unwrapped so that the type checks below see the exception it carries.
        if (throwable instanceof UndeliverableException) {
            throwable = throwable.getCause();
        }

        // Checked before the branch below, so these are dropped silently even when thrown on the
        // current thread.
        if (throwable instanceof IOException
                || throwable instanceof SocketException
                || throwable instanceof InterruptedException)
        {
            // ignored
            return;
        }

        // Handing these to the current thread's handler treats them as crashes, not as log noise.
        if (throwable instanceof NullPointerException
                || throwable instanceof IllegalArgumentException
                || throwable instanceof IllegalStateException)
        {
            // passed on to the thread's uncaught exception handler
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
            return;
        }

        // Anything not matched above is only logged as a warning under this tag.
        Log.w("UndeliverableException", throwable.toString());
    }
}
