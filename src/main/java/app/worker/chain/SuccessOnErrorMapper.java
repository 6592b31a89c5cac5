package app.worker.chain;

import androidx.work.ListenableWorker;

public final class SuccessOnErrorMapper implements d.b.b0.c_2 {

    public static final SuccessOnErrorMapper INSTANCE = new SuccessOnErrorMapper();

    /**
     * Ignores the error; every call returns a newly built result object.
     */
    @Override
    public final Object a(Object error) {
        return new ListenableWorker.a_2.b_2();
    }
}
