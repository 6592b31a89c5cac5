/*
 * Observes one package's network-policy check. On completion it sets the loaded request's status
 * from its endpoint and appends the request to the list shared with PolicyWorkScheduler, which
 * writes it to the database.
 */
package app.network.settings;

import app.model.NetworkRequest;
import app.model.RequestBundle;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class PolicyRequestObserver implements CompletableObserver {

    public final List<NetworkRequest> results;
    public final RequestBundle request;

    /**
     * The dialog argument is accepted but not kept.
     */
    public PolicyRequestObserver(Object dialog, RequestBundle request, List<NetworkRequest> results) {
        this.request = request;
        this.results = results;
    }

    @Override public void onSubscribe(Disposable disposable) { }

    @Override
    public void onComplete() {
        if (request.request.endpoint == 4)
            request.request.status = 1;
        else
            request.request.status = 4;
        results.add(request.request);
    }

    /**
     * Errors are ignored, so a request whose check fails is never added and keeps its stored
     * status.
     */
    @Override public void onError(Throwable ex) { }

}
