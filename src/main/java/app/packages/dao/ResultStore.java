package app.packages.dao;

import app.model.BaseResultDao;

/**
 * Declares no members of its own; everything comes from BaseResultDao.
 */
public interface ResultStore extends BaseResultDao {
}
