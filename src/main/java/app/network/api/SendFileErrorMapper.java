package app.network.api;

import app.dashboard.PackageInspector;

import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

/**
 * Maps each upload error to a SendFileErrorSingle that carries the inspected package and the id
 * AppComponents passes (held in requestId), which AppHelper.handleNetworkError looks the request up
 * by. The ApiClient argument is not kept.
 */
public class SendFileErrorMapper implements Function<Object, SingleSource<String>> {
    public final PackageInspector file;
    public final long requestId;

    public SendFileErrorMapper(ApiClient apiClient, PackageInspector file, long requestId) {
        this.file = file;
        this.requestId = requestId;
    }

    @Override // Function
    public SingleSource<String> apply(Object obj) {
        Throwable error = (Throwable) obj;
        return new SendFileErrorSingle(this, error);
    }
}
