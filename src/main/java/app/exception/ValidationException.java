/*
 * Adds nothing to IOException except a distinct type for catch clauses.
 */
package app.exception;

import java.io.IOException;

public class ValidationException extends IOException {
}
