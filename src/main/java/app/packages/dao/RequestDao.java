package app.packages.dao;

import app.model.BaseRequestDao;

/**
 * DAO for the requests database
 */
public interface RequestDao extends BaseRequestDao {}
