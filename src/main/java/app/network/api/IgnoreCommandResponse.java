package app.network.api;

import io.reactivex.functions.Consumer;

/**
 * Ignores the String it receives. The ApiClient argument is not kept.
 */
public class IgnoreCommandResponse implements Consumer<Object> {
    public IgnoreCommandResponse(ApiClient apiClient) {
    }

    @Override // Consumer
    public void accept(Object obj) {
        String it = (String) obj;
    }
}
