/*
 * IOException subtype with no members, letting callers catch it separately.
 */
package app.exception;

import java.io.IOException;

public class ArchiveException extends IOException {
}
