package app.device.agent;

import d.b.u;

public final class UpdateObserver implements c.b.a.b.l.e_2 {
    public final u emitter;

    public UpdateObserver(u emitter) {
        this.emitter = emitter;
    }

    /**
     * Casts the result and forwards its a() value; any other result type fails with
     * ClassCastException.
     */
    @Override
    public final void e(Object it) {
        this.emitter.e(((c.b.a.b.i.d_2.b_2) it).a());
    }
}
