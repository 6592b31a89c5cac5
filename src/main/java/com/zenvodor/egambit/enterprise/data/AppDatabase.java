package com.zenvodor.egambit.enterprise.data;

import b.u.h_2;

import app.scan.core.common.model.AnalysisDatabase;
import app.packages.dao.RequestDao;
import app.packages.dao.RequestDao2;
import app.packages.dao.ResultSource;

/**
 * Declares the DAO accessors; AppDatabase_Impl creates each one lazily, once per database object.
 */
public abstract class AppDatabase extends h_2
  implements AnalysisDatabase
{
  @Override
  public abstract RequestDao getRequestDao();

  @Override
  public abstract ResultSource getPackageDao();

  @Override
  public abstract RequestDao2 getStatsDao();
}
