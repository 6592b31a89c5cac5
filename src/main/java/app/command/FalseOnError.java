package app.command;

import d.b.b0.c_2;

/**
 * Maps any error to false and ignores the error itself; one shared instance is enough.
 */
public final class FalseOnError implements c_2<Throwable, Boolean> {
    public static final FalseOnError INSTANCE = new FalseOnError();

    @Override // d.b.b0.c_2
    public final Boolean a(Throwable error) {
        return Boolean.FALSE;
    }
}
