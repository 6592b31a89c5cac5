package app.network.api;

import io.reactivex.functions.Function;

/**
 * Passes a response body on as a String. A non-String argument makes the cast throw.
 */
public final class StringResponseMapper implements Function<Object, String> {
    public static final StringResponseMapper INSTANCE = new StringResponseMapper();

    @Override
    public String apply(Object obj) {
        return (String) obj;
    }
}
