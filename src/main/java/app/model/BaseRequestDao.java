package app.model;

import io.reactivex.Single;

/**
 * What callers holding only the database interface use of the request DAO (RequestDaoImpl).
 */
public interface BaseRequestDao {
    /**
     * Emits the request with this requestId; fails with EmptyResultSetException when there is none.
     */
    Single<NetworkRequest> getRequestById(long requestId);
}
