/*
 * Plain record of one network request for a package. packageId is a boxed Long, so it can be null;
 * the other fields default to zero.
 */
package app.model;

public class NetworkRequest {

    public long requestId;

    public Long packageId;

    public int endpoint;
    public int status;
    public long timestamp;
    public int priority;

    public String toString() {
        return "NetworkRequest{" +
                "requestId: " + requestId +
                ", packageId: " + packageId +
                ", endpoint: " + endpoint +
                ", status: " + status +
                ", timestamp: " + timestamp +
                ", priority: " + priority +
                '}';
    }

}
