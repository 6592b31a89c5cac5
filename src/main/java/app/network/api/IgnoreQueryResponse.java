package app.network.api;

import io.reactivex.functions.Consumer;

/**
 * Takes a String and does nothing with it. A non-String argument makes the cast throw.
 */
public final class IgnoreQueryResponse implements Consumer<Object> {
    public static final IgnoreQueryResponse INSTANCE = new IgnoreQueryResponse();

    @Override // Consumer
    public final void accept(Object obj) {
        String it = (String) obj;
    }
}
