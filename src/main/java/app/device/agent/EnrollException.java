/*
 * Unchecked enrollment failure with a message, used when RSA key generation fails.
 */
package app.device.agent;

public class EnrollException extends RuntimeException {

    public EnrollException(String message) {
        super(message);
    }
}
