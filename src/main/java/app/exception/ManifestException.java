/*
 * Marker subtype of IOException; it adds no state or behavior.
 */
package app.exception;

import java.io.IOException;

public class ManifestException extends IOException {
}
