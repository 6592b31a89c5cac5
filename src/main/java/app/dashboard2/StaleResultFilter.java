/*
 * Keeps the package info of each bundle whose result is over a day old, then appends the given
 * list and emits both together.
 */
package app.dashboard2;

import app.dashboard.ScanBundle;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StaleResultFilter implements Function {
	@Override
	public Object apply(Object o) {
		List<ScanBundle> list = (List<ScanBundle>) o;

		// collect packages whose last result is older than one day
		ArrayList staleItems = new ArrayList<>();
		for (ScanBundle item : list) {
			long diff = System.currentTimeMillis() - item.scanRecord.timestamp;
			long dayTime = TimeUnit.DAYS.toMillis(1);

			// The check is strictly greater, so a result exactly 86400000 ms old is not stale.
			if (diff > dayTime)
				staleItems.add(item.packageInfo);
		}

		staleItems.addAll(this.items);
		return Single.just(staleItems);
	}

	public final List items;

	public StaleResultFilter(StalePackageLoader loader, List list) {
		this.items = list;
	}
}
