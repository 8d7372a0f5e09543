/*
 * Registers a handler for payloads of type T, with an executor to run it.
 */
package app.events;

import java.util.concurrent.Executor;

public interface Subscriber {
    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
