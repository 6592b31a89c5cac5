package app.model;

/**
 * PackageWriter casts getStatsDao to ResultDao and getRequestDao to RequestDaoImpl.
 */
public interface AppDatabase2 {
    PackageWriter getWriter();

    BaseDao getRequestDao();

    BaseDao2 getStatsDao();

    BaseEntity getPackageDao();
}
