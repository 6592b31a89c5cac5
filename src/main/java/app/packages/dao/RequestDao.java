package app.packages.dao;

import app.model.BaseDao;

/**
 * DAO for the requests database
 */
public interface RequestDao extends BaseDao {}
