package app.packages.dao;

import app.model.BaseEntity;

/**
 * Marker interface; it declares nothing beyond what BaseEntity has.
 */
public interface ResultSource extends BaseEntity {
}
