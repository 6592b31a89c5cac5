/*
 * Reacts to a package broadcast by looking up the named package in the scan database and passing
 * the stored record to AppHelper.submitAppForScan. The lookup runs on RxJava's single scheduler,
 * so onReceive returns before any result arrives. Nothing happens while
 * BaseApplication.components.isEnabled() returns false.
 */
package com.zenvodor.egambit.common.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.core.BaseApplication;
import app.dashboard2.AppComponents;
import app.model.AndroidPackage;
import app.model.DaoProvider;
import app.network.tasks.AppHelper;
import app.packages.dao.PackageDao;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class PackageRemovedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (BaseApplication.components.isEnabled()) {
            Uri data = intent.getData();
            if (data != null) {
                // For a URI such as package:com.example.app the scheme-specific part is
                // com.example.app, the bare package name used as the lookup key.
                String packageName = data.getSchemeSpecificPart();
                DaoProvider database = AppComponents.getScanDatabase();

                ((PackageDao) database.getPackageDao()).findByName(packageName)
                        .subscribeOn(Schedulers.single())
                        .observeOn(Schedulers.single())
                        .subscribe(new SingleObserver() {
                            @Override
                            public void onSuccess(Object o) {
                                // o is whatever findByName emitted, cast to AndroidPackage without
                                // a check.
                                AppHelper.submitAppForScan((AndroidPackage) o);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any lookup error is only logged, and no scan is submitted for
                                // that broadcast.
                                Log.e("PackageRemoved", e.toString());
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                            }
                        });
            } else {
                // Reached when the intent carries no URI, so there is no name to look up.
                Log.e("PackageRemovedBR", "onReceive: Empty data ??");
            }
        }
    }
}
