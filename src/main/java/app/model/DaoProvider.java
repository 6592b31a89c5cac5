package app.model;

/**
 * PackageWriter casts getStatsDao to ResultDao and getRequestDao to RequestDaoImpl.
 */
public interface DaoProvider {
    PackageWriter getWriter();

    BaseDao getRequestDao();

    BaseDao2 getStatsDao();

    BaseEntity getPackageDao();
}
