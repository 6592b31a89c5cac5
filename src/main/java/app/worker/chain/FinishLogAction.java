/*
 * The completion action for one request's scan. It holds the bundle so that its message can name
 * the request. The owner argument is not kept.
 */
package app.worker.chain;

import app.model.RequestBundle;

import io.reactivex.functions.Action;

public class FinishLogAction implements Action {

    public final RequestBundle request;

    public FinishLogAction(DelayedRequestSource.RequestProcessor owner, RequestBundle request) {
        this.request = request;
    }

    @Override
    public void run() {
        new StringBuilder().append("apply: FINISHED ").append(this.request.request).toString();
    }
}
