/*
 * An unchecked exception that carries only a message.
 */
package app.inject;

public class DependencyException extends RuntimeException {

    public DependencyException(String message) {
        super(message);
    }
}
