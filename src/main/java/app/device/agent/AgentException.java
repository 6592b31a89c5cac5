/*
 * Unchecked exception that carries only a message string.
 */
package app.device.agent;

public class AgentException extends RuntimeException {

    public AgentException(String message) {
        super(message);
    }
}
