/*
 * Maps any input to an already completed Completable, letting a failure resume as plain
 * completion.
 */
package app.analysis;

import io.reactivex.Completable;
import io.reactivex.functions.Function;

public final class EmptyOnErrorMapper implements Function {

    public static final EmptyOnErrorMapper INSTANCE = new EmptyOnErrorMapper();

    @Override
    public final Object apply(Object o) {
        return Completable.complete();
    }
}
