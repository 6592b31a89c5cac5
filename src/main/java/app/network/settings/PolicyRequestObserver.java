package app.network.settings;

import app.model.NetworkRequest;
import app.model.RequestBundle;

import java.util.List;

public class PolicyRequestObserver implements d.b.c_2 {

    public final List<NetworkRequest> results;
    public final RequestBundle request;

    public PolicyRequestObserver(Object trace, RequestBundle request, List<NetworkRequest> results) {
        this.request = request;
        this.results = results;
    }

    @Override public void c(d.b.z.c_2 disposable) { }

    @Override
    public void a() {
        if (request.request.endpoint == 4)
            request.request.status = 1;
        else
            request.request.status = 4;
        results.add(request.request);
    }

    @Override public void b(Throwable ex) { }

}
