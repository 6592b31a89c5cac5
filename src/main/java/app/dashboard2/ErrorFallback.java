package app.dashboard2;

import java.util.List;

public class ErrorFallback implements d.b.b0.c_2 {
	@Override
	public Object a(Object o) {
		Throwable e = (Throwable) o;
		// The throwable is ignored; the list given at construction is used instead.
		return d.b.s.i(this.items);
	}

	public final List items;

	public ErrorFallback(StalePackageLoader loader, List list) {
		this.items = list;
	}
}
