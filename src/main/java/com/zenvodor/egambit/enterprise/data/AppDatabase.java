package com.zenvodor.egambit.enterprise.data;

import androidx.room.RoomDatabase;

import app.model.DaoProvider;
import app.packages.dao.RequestDao;
import app.packages.dao.RequestDao2;
import app.packages.dao.ResultSource;

/**
 * Declares the DAO accessors; AppDatabase_Impl creates each one lazily, once per database object.
 */
public abstract class AppDatabase extends RoomDatabase
  implements DaoProvider
{
  @Override
  public abstract RequestDao getRequestDao();

  @Override
  public abstract ResultSource getPackageDao();

  @Override
  public abstract RequestDao2 getStatsDao();
}
