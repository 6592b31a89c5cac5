/*
 * Turns an incoming list into a Single that queries packages with a scan result and status at most
 * a set value. It hands those rows and the list to StaleResultFilter. The query runs on RxJava's
 * single-thread scheduler, and on any error the original list is emitted instead.
 */
package app.dashboard2;

import app.model.BasePackageDao;
import app.packages.dao.PackageDao;
import app.packages.dao.PackageResultsQuery;

import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

public class StalePackageLoader implements Function {
	@Override
	public Object apply(Object o) {
		List list = (List) o;

		BasePackageDao basePackageDao = AppComponents.getScanDatabase().getPackageDao();
		PackageDao packageDao = (PackageDao) basePackageDao;

		Objects.requireNonNull(packageDao);
		// The LEFT JOIN with the non-null resultId check keeps only packages that have a result,
		// one row per result.
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport FROM packages LEFT JOIN results ON results.packageId = packages.packageId " +
				"WHERE results.resultId is not null AND  packages.status <= ?", 1);
		// The one placeholder takes minStatus, so a status equal to it still matches.
		query.bindLong(1, minStatus);


		return RxRoom.createSingle(new PackageResultsQuery(packageDao, query))
				.subscribeOn(Schedulers.single())
				.flatMap(new StaleResultFilter(this, list))
				.onErrorResumeNext(new ErrorFallback(this, list));
	}


	public final int minStatus;

	public StalePackageLoader(AppComponents components, int status) {
		this.minStatus = status;
	}
}
