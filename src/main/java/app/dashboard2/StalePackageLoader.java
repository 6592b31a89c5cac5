package app.dashboard2;

import app.model.BaseEntity;
import app.packages.dao.PackageDao;
import app.packages.dao.PackageResultsQuery;
import java.util.List;
import java.util.Objects;

public class StalePackageLoader implements d.b.b0.c_2 {
	@Override
	public Object a(Object o) {
		List list = (List) o;

		BaseEntity baseEntity = DatabaseHolder.dao.getDao();
		int minStatus = this.minStatus;
		PackageDao packageDao = (PackageDao) baseEntity;

		Objects.requireNonNull(packageDao);
		// Only packages with at least one result and a status at most minStatus match; a package
		// with several results appears once per result.
		b.u.j query = b.u.j.c("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport FROM packages LEFT JOIN results ON results.packageId = packages.packageId " +
				"WHERE results.resultId is not null AND  packages.status <= ?", 1);
		query.d(1, minStatus);


		// Failures in loading or filtering yield the incoming list unchanged through
		// ErrorFallback.
		return b.u.l.b(new PackageResultsQuery(packageDao, query))
				.p(d.b.e0.a_2.a)
				.g(new StaleResultFilter(this, list))
				.k(new ErrorFallback(this, list));
	}


	public final int minStatus;

	public StalePackageLoader(DatabaseHolder dbHolder, int status) {
		this.minStatus = status;
	}
}
