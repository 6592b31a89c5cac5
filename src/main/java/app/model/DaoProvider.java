/*
 * Hands out the package writer and the request, result and package DAOs.
 */
package app.model;

public interface DaoProvider {
    PackageWriter getWriter();

    BaseRequestDao getRequestDao();

    BaseResultDao getStatsDao();

    BasePackageDao getPackageDao();
}
