package app.network.api;

/**
 * Takes a String and does nothing with it. A non-String argument makes the cast throw.
 */
public final class StringIgnoreC implements d.b.b0.b_2 {
    public static final StringIgnoreC INSTANCE = new StringIgnoreC();

    @Override // d.b.b0.b_2
    public final void l(Object obj) {
        String it = (String) obj;
    }
}
