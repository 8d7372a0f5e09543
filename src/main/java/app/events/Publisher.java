/*
 * Accepts an event of any payload type for delivery.
 */
package app.events;

public interface Publisher {
    void post(Event<?> event);
}
