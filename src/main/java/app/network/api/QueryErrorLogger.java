package app.network.api;

import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * Logs the message of the Throwable it receives under the QueryBackendError tag. A non-Throwable
 * argument makes the cast throw.
 */
public final class QueryErrorLogger implements Consumer<Object> {
    public static final QueryErrorLogger INSTANCE = new QueryErrorLogger();

    @Override // Consumer
    public final void accept(Object error) {
        Log.e("QueryBackendError", ((Throwable) error).getMessage());
    }
}
