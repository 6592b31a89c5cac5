package app.network.api;

import android.util.Log;

/**
 * Logs the message of the Throwable it receives under the QueryBackendError tag. A non-Throwable
 * argument makes the cast throw.
 */
public final class QueryErrorLogger implements d.b.b0.b_2 {
    public static final QueryErrorLogger INSTANCE = new QueryErrorLogger();

    @Override // d.b.b0.b_2
    public final void l(Object obj) {
        Log.e("QueryBackendError", ((Throwable) obj).getMessage());
    }
}
