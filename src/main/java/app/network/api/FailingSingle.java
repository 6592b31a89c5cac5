package app.network.api;

/**
 * Hands every observer a CancelledException. The ApiClient argument is not kept.
 */
public class FailingSingle extends d.b.s<String> {
    public FailingSingle(ApiClient apiClient) {
    }

    @Override // d.b.s
    public void o(d.b.u<? super String> observer) {
        observer.b(new ApiClient.CancelledException());
    }
}
