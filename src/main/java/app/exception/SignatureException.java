/*
 * Member-free IOException subtype, set apart only by its type.
 */
package app.exception;

import java.io.IOException;

public class SignatureException extends IOException {
}
