package app.enroll;

/**
 * Shared stateless mapper that turns any error value into null.
 */
public final class ErrorToNullMapper implements d.b.b0.c_2 {
   public static final ErrorToNullMapper INSTANCE = new ErrorToNullMapper();

   @Override
   public final Object a(Object error) {
      return null;
   }
}
