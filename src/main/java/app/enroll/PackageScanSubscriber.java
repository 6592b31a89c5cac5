/*
 * Reconciles the installed packages held by a ForegroundService scan task with the previously
 * stored known apps, synchronously inside subscribe, then signals completion. The two lists are
 * merged by package name. An installed package with no stored counterpart gets a new record, and a
 * stored app with no installed counterpart is submitted through AppHelper. A name present in both
 * is re-examined when its version changed or it is debuggable. After each step a pair of percent
 * and next package name goes to the task's progress emitter, and leftovers and orphaned stats and
 * request rows are handled after the merge.
 */
package app.enroll;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import app.core.BaseApplication;
import app.dashboard2.PlanRepository;
import app.device.agent.DeviceAgent;
import app.model.AndroidPackage;
import app.model.ScanRecord;
import app.network.tasks.AppHelper;
import app.packages.dao.PackageDao;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.ResultDao;

import com.zenvodor.egambit.enterprise.services.ForegroundService;
import com.zenvodor.egambit.enterprise.services.ForegroundService.ScanTask;

import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.ObservableEmitter;

import java.util.List;

public class PackageScanSubscriber implements CompletableSource {
   public final ScanTask task;
   public final List knownApps;

   @Override
   public void subscribe(CompletableObserver completion) {
      int knownCount = this.knownApps.size();
      // total is the sum of both list lengths and is the denominator of the progress percent; when
      // both lists are empty the loop never runs, so no division happens.
      int total = this.task.packageCount + knownCount;
      ObservableEmitter progressEmitter = this.task.emitter;
      progressEmitter.onNext(new Pair<>(0.0D, ""));
      int installedIndex = 0;
      int knownIndex = 0;

      int packageCount;
      // Both lists are sorted by package name and walked side by side
      while(true) {
         packageCount = this.task.packageCount;
         // The loop stops once either list is exhausted; because total equals both lengths
         // combined, at least one index has reached its end on exit.
         if (installedIndex >= packageCount || knownIndex >= knownCount || installedIndex + knownIndex >= total) {
            break;
         }

         PackageInfo info = (PackageInfo)this.task.packages.get(installedIndex);
         AndroidPackage known = (AndroidPackage)this.knownApps.get(knownIndex);
         // compareTo is case-sensitive and ordinal, so both lists must be sorted by that same
         // ordering or matching names are missed.
         int order = info.packageName.compareTo(known.name);
         if (order < 0) {
            try {
               PackageDao packageDao = this.task.packageDao;
               AndroidPackage record = ForegroundService.buildPackageRecord(this.task.service, info);
               packageDao.insert(record);
            } catch (PackageManager.NameNotFoundException e) {
               e.printStackTrace();
            }

            ++installedIndex;
         } else {
            // The stored name sorts first, so it is absent from the installed list.
            if (order > 0) {
               AppHelper.submitAppForScan(known);
            } else {
               long versionCode;
               // getLongVersionCode exists from API 28; older releases only have the int
               // versionCode.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                  versionCode = info.getLongVersionCode();
               } else {
                  versionCode = info.versionCode;
               }

               boolean debuggable = (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

               // Debuggable apps are re-examined even when their version is unchanged.
               if (versionCode != known.version || debuggable) {
                  try {
                     AndroidPackage record = ForegroundService.buildPackageRecord(this.task.service, info);
                     // Only a changed hash leads to a submit and a new record; an equal hash
                     // leaves the stored entry as it is.
                     if (!record.hash.equals(known.hash)) {
                        AppHelper.submitAppForScan(known);
                        // The returned row id links the scan record or plan to this package
                        // record.
                        long packageId = this.task.packageDao.insert(record);
                        // The app's own package, compared case-insensitively, gets a scan record
                        // instead of a plan.
                        if (record.name.equalsIgnoreCase(BaseApplication.appContext.getPackageName())) {
                           ScanRecord scanRecord = AppHelper.createScanRecord(packageId, 1, 3);
                           ResultDao resultDao = (ResultDao)DeviceAgent.getDatabase().getStatsDao();
                           // Room rejects a blocking transaction inside a suspending one; begin,
                           // mark successful and end must stay in this order.
                           resultDao.db.assertNotSuspendingTransaction();
                           resultDao.db.beginTransaction();
                           // The finally block makes sure endTransaction() runs even if the insert throws.
                           try {
                              resultDao.insertAdapter.insert(scanRecord);
                              resultDao.db.setTransactionSuccessful();
                           } finally {
                              resultDao.db.endTransaction();
                           }
                        } else if (this.task.notifyThreats) {
                           // blockingGet makes this thread wait for the plan insert before the
                           // merge continues.
                           PlanRepository.insertPlan(packageId, 3, 1, 2).onErrorReturn(ErrorToNullMapper.INSTANCE).blockingGet();
                        }
                     }
                  } catch (PackageManager.NameNotFoundException e) {
                     e.printStackTrace();
                  }
               }

               // A match consumes one entry from each list.
               ++installedIndex;
            }

            ++knownIndex;
         }

         Pair progress;
         if (installedIndex < task.packageCount) {
            // Example: 3 installed and 2 known give total 5; after one match both indices are 1,
            // so progress is 2 / 5 × 100 = 40.0 with the next installed name. A match advances two
            // indices at once, and the percent reaches 100 only when both lists end together.
            progress = new Pair<>(Double.valueOf((double)(installedIndex + knownIndex) * 1.0D / (double)total * 100.0D), ((PackageInfo)this.task.packages.get(installedIndex)).packageName);
         } else {
            progress = new Pair<>(Double.valueOf((double)(installedIndex + knownIndex) * 1.0D / (double)total * 100.0D), "");
         }

         task.emitter.onNext(progress);
      }

      // packageCount holds the value read at the last loop check. At most one list has entries
      // left, so the else-if covers the other case.
      if (installedIndex < packageCount) {
         while(installedIndex < this.task.packageCount) {
            try {
               PackageDao packageDao = this.task.packageDao;
               AndroidPackage record = ForegroundService.buildPackageRecord(this.task.service, (PackageInfo)this.task.packages.get(installedIndex));
               packageDao.insert(record);
            } catch (PackageManager.NameNotFoundException e) {
               e.printStackTrace();
            }

            ++installedIndex;
         }
      } else if (knownIndex < knownCount) {
         while(knownIndex < knownCount) {
            AppHelper.submitAppForScan((AndroidPackage)this.knownApps.get(knownIndex));
            ++knownIndex;
         }
      }

      ((ResultDao)DeviceAgent.getDatabase().getStatsDao()).deleteOrphaned();
      ((RequestDaoImpl)DeviceAgent.getDatabase().getRequestDao()).deleteOrphaned();
      completion.onComplete();
   }

   public PackageScanSubscriber(ScanTask task, List knownApps) {
      super();
      this.task = task;
      this.knownApps = knownApps;
   }
}
