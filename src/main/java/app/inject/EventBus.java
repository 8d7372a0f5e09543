/*
 * Delivers events to handlers registered per event type, each handler running on the executor it
 * subscribed with. Until drainQueue() is first called, post() only queues events. Draining
 * publishes the queue once, in order, and switches the bus to direct delivery. The type map is
 * guarded by the object's lock, while each per-type map is concurrent so delivery can iterate it
 * outside the lock.
 */
package app.inject;

import app.events.Event;
import app.events.EventHandler;
import app.events.Publisher;
import app.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements Subscriber, Publisher {
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribers =
            new HashMap<>();
    /**
     * Null marks the bus as ready; it is non-null at start, so early events wait here.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
    private final Executor executor;

    EventBus(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized <T> void subscribe(
            Class<T> type,
            Executor executor,
            EventHandler<? super T> handler) {
        Checks.checkNotNull(type);
        Checks.checkNotNull(handler);
        Checks.checkNotNull(executor);

        if (!subscribers.containsKey(type)) {
            subscribers.put(type, new ConcurrentHashMap<>());
        }
        // A handler registered again for the same type keeps one entry, and the newer executor
        // replaces the old one.
        subscribers.get(type).put((EventHandler<Object>) handler, executor);
    }

    // Publishes the events queued before the bus was ready; later events go out directly.
    void drainQueue() {
        Queue<Event<?>> localCopy;
        synchronized (this) {
            // A second drainQueue() finds null and returns, so queued events go out only once.
            if (pendingEvents != null) {
                localCopy = pendingEvents;
                pendingEvents = null;
            } else {
                localCopy = null;
            }
        }

        if (localCopy == null) {
            return;
        }

        // The queue is now null, so each post goes straight to delivery in queue order; this runs
        // outside the lock because post locks by itself.
        for (Event<?> event : localCopy) {
            post(event);
        }
    }

    public void post(Event<?> event) {
        Checks.checkNotNull(event);

        synchronized (this) {
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }

        // The lookup uses the event's exact getType() as key, so entries for other classes,
        // supertypes included, do not match.
        for (Map.Entry<EventHandler<Object>, Executor> subscriberEntry : subscribersFor(event)) {
            subscriberEntry.getValue().execute(() -> deliver(subscriberEntry, event));
        }
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> subscribersFor(
            Event<?> event
    ) {
        Map<EventHandler<Object>, Executor> subscribes = subscribers.get(event.getType());

        if (subscribes == null) {
            return Collections.emptySet();
        }

        return subscribes.entrySet();
    }

    private static void deliver(
            Map.Entry<EventHandler<Object>, Executor> subscriberEntry,
            Event<?> event
    ) {
        subscriberEntry.getKey().handle(event);
    }
}
