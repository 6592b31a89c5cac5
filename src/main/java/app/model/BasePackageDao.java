package app.model;

/**
 * What callers holding only the database interface use of the package DAO (PackageDao).
 */
public interface BasePackageDao {
    /**
     * Deletes the stored row with the package's id.
     */
    void delete(AndroidPackage androidPackage);
}
