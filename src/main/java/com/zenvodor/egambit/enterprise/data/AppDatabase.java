/*
 * Declares the Room database as an abstract class that also acts as the DaoProvider, leaving each
 * DAO getter abstract for the generated subclass to supply.
 */
package com.zenvodor.egambit.enterprise.data;

import androidx.room.RoomDatabase;

import app.model.DaoProvider;
import app.packages.dao.RequestDao;
import app.packages.dao.ResultStore;
import app.packages.dao.PackageStore;

public abstract class AppDatabase extends RoomDatabase
  implements DaoProvider
{
  @Override
  public abstract RequestDao getRequestDao();

  @Override
  public abstract PackageStore getPackageDao();

  @Override
  public abstract ResultStore getStatsDao();
}
