package app.network.api;

/**
 * Ignores the String it receives. The ApiClient argument is not kept.
 */
public class IgnoreH implements d.b.b0.b_2 {
    public IgnoreH(ApiClient apiClient) {
    }

    @Override // d.b.b0.b_2
    public void l(Object obj) {
        String it = (String) obj;
    }
}
