package app.network.api;

import app.dashboard.PackageInspector;

/**
 * Maps each upload error to a SendFileErrorSingle that carries the inspected package and its size.
 * The ApiClient argument is not kept.
 */
public class SendFileErrorMapper implements d.b.b0.c_2 {
    public final PackageInspector file;
    public final long fileSize;

    public SendFileErrorMapper(ApiClient apiClient, PackageInspector file, long fileSize) {
        this.file = file;
        this.fileSize = fileSize;
    }

    @Override // d.b.b0.c_2
    public Object a(Object obj) {
        Throwable error = (Throwable) obj;
        return new SendFileErrorSingle(this, error);
    }
}
