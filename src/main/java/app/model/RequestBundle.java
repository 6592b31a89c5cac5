package app.model;

/**
 *
 * Simple class to bundle requests with their associated package info.
 *
 */
public class RequestBundle {
    /**
     * Holds one request and its package; nothing here checks they match.
     */
    public NetworkRequest request;
    public AndroidPackage pkg;
}
