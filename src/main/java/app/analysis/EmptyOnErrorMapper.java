package app.analysis;

public final class EmptyOnErrorMapper implements d.b.b0.c_2 {

    public static final EmptyOnErrorMapper instance = new EmptyOnErrorMapper();

    /**
     * Ignores its input and always returns the same shared constant.
     */
    @Override
    public final Object a(Object o) {
        return d.b.c0.e.a.c_2.a;
    }
}
