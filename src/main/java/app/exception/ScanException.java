/*
 * Plain IOException subtype with no members, catchable apart from others.
 */
package app.exception;

import java.io.IOException;

public class ScanException extends IOException {
}
