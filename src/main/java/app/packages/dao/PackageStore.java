package app.packages.dao;

import app.model.BasePackageDao;

/**
 * Marker interface; it declares nothing beyond what BasePackageDao has.
 */
public interface PackageStore extends BasePackageDao {
}
