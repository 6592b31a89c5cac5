/*
 * Maps any Throwable to false, so a failing Single<Boolean> yields false; the single stateless
 * instance is shared.
 */
package app.command;

import io.reactivex.functions.Function;

public final class FalseOnError implements Function<Throwable, Boolean> {
    public static final FalseOnError INSTANCE = new FalseOnError();

    @Override // io.reactivex.functions.Function
    public final Boolean apply(Throwable error) {
        return Boolean.FALSE;
    }
}
