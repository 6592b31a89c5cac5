package app.enroll;

import io.reactivex.functions.Function;

/**
 * Shared stateless mapper that turns any error value into null. Raw, so it fits onErrorReturn of a
 * source of any type.
 */
public final class ErrorToNullMapper implements Function {
   public static final ErrorToNullMapper INSTANCE = new ErrorToNullMapper();

   @Override
   public final Object apply(Object error) {
      return null;
   }
}
