package app.dashboard2;

import app.model.NetworkRequest;
import app.packages.dao.RequestDaoImpl;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

/**
 * Moves a stored request to the given endpoint and status (4 and 2: upload in progress) before
 * its package is uploaded. Emits the number of rows updated.
 */
public class RequestStateCheck implements Function<NetworkRequest, SingleSource<Integer>> {
    public final int endpoint;
    public final int status;

    public RequestStateCheck(int endpoint, int status) {
        this.endpoint = endpoint;
        this.status = status;
    }

    @Override
    public SingleSource<Integer> apply(NetworkRequest request) {
        request.endpoint = endpoint;
        request.status = status;
        return Single.just(((RequestDaoImpl) AppComponents.getScanDatabase().getRequestDao()).update(request));
    }
}
