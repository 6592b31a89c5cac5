/*
 * A shared singleton mapper that turns any error into a Retry result, whatever the error value is.
 */
package app.worker.chain;

import androidx.work.ListenableWorker;

import io.reactivex.functions.Function;

public final class SuccessOnErrorMapper implements Function {

    public static final SuccessOnErrorMapper INSTANCE = new SuccessOnErrorMapper();

    @Override
    public final Object apply(Object error) {
        return new ListenableWorker.Result.Retry();
    }
}
