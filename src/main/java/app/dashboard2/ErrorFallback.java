/*
 * Replaces a failed stream with a Single holding the list given to the constructor, whatever the
 * error.
 */
package app.dashboard2;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.List;

public class ErrorFallback implements Function {
	@Override
	public Object apply(Object o) {
		return Single.just(this.items);
	}

	public final List items;

	public ErrorFallback(StalePackageLoader loader, List list) {
		this.items = list;
	}
}
