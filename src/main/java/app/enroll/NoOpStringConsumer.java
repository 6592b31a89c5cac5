/*
 * Consumer that ignores every value; it accepts a ForegroundService argument but does not store
 * it.
 */
package app.enroll;

import com.zenvodor.egambit.enterprise.services.ForegroundService;

import io.reactivex.functions.Consumer;

public class NoOpStringConsumer implements Consumer<Object> {
   public NoOpStringConsumer(ForegroundService service) {
   }

   @Override
   public void accept(Object value) {
   }
}
