/*
 * Receives an event whose type is T or a subtype of T.
 */
package app.events;

public interface EventHandler<T> {
    void handle(Event<? extends T> event);
}
