/*
 * The incoming value must be a List, or the cast throws ClassCastException. The list goes to
 * startScan as it is, and the returned Completable becomes the mapper's result.
 */
package app.enroll;

import com.zenvodor.egambit.enterprise.services.ForegroundService;

import io.reactivex.Completable;
import io.reactivex.functions.Function;

import java.util.List;

/**
 * Maps the installed package list to the scan returned by ForegroundService.startScan.
 */
public class PackageListMapper implements Function<Object, Completable> {
   public final ForegroundService service;

   @Override
   public Completable apply(Object value) {
      List packages = (List) value;
      packages.size();
      return this.service.startScan(packages);
   }

   public PackageListMapper(ForegroundService service) {
      super();
      this.service = service;
   }
}
