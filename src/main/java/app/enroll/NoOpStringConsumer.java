package app.enroll;

import com.zenvodor.egambit.enterprise.services.ForegroundService;

/**
 * Consumer that ignores every value. The service argument is not stored.
 */
public class NoOpStringConsumer implements d.b.b0.b_2 {
   public NoOpStringConsumer(ForegroundService service) {
   }

   @Override
   public void l(Object value) {
   }
}
