package app.network.api;

import app.command.Command;

/**
 * Hands every observer an IllegalArgumentException that names the status. The ApiClient argument
 * is not kept.
 */
public class UnknownStatusSingle extends d.b.s<String> {
    public final Command.ResultCode status;

    public UnknownStatusSingle(ApiClient apiClient, Command.ResultCode status) {
        this.status = status;
    }

    @Override // d.b.s
    public void o(d.b.u<? super String> observer) {
        observer.b(new IllegalArgumentException("Status " + this.status + "is unknown"));
    }
}
