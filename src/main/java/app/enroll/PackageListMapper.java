package app.enroll;

import com.zenvodor.egambit.enterprise.services.ForegroundService;

import java.util.List;

/**
 * Maps the installed package list to the stream returned by ForegroundService.scanPackages.
 */
public class PackageListMapper implements d.b.b0.c_2 {
   public final ForegroundService service;

   @Override
   public Object a(Object value) {
      List packages = (List) value;
      packages.size();
      return this.service.scanPackages(packages);
   }

   public PackageListMapper(ForegroundService service) {
      super();
      this.service = service;
   }
}
