package app.dashboard2;

import app.model.NetworkRequest;
import app.packages.dao.RequestDaoImpl;

import io.reactivex.functions.Function;

/**
 * Gives a plan a new status and the time it is due again, and stores it. Emits the number of
 * rows updated.
 */
public class PlanExpiryUpdater implements Function<NetworkRequest, Integer> {
    public final int status;
    public final long expiry;

    public PlanExpiryUpdater(int status, long expiry) {
        this.status = status;
        this.expiry = expiry;
    }

    @Override
    public Integer apply(NetworkRequest request) {
        request.status = status;
        request.timestamp = expiry;
        return ((RequestDaoImpl) AppComponents.getScanDatabase().getRequestDao()).update(request);
    }
}
