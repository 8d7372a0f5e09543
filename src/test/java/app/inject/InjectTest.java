/*
 * Plain unit tests, without Robolectric, for DelayedProvider's one-time delegate, EventBus
 * buffering and delivery, and the message of DependencyCycleException.
 */
package app.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.events.Event;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class InjectTest {

    @Test
    public void delayedProviderIsNullUntilItsDelegateIsSetOnce() {
        DelayedProvider<String> provider = DelayedProvider.create();
        assertNull(provider.get());

        provider.setDelegate(() -> "value");
        assertEquals("value", provider.get());
        // A second delegate is refused, and the first one keeps answering.
        assertThrows(IllegalStateException.class, () -> provider.setDelegate(() -> "other"));
        assertEquals("value", provider.get());
    }

    @Test
    public void eventBusBuffersUntilDrainedThenDeliversByExactTypeOnEachHandlersExecutor() {
        List<String> log = new ArrayList<>();
        // The bus's executor runs each task at once on the calling thread, so the whole test stays
        // synchronous.
        EventBus bus = new EventBus(Runnable::run);
        Executor first = command -> { log.add("first:"); command.run(); };
        Executor second = command -> { log.add("second:"); command.run(); };
        bus.subscribe(String.class, first, event -> log.add("a " + event.getPayload()));
        bus.subscribe(Integer.class, second, event -> log.add("b " + event.getPayload()));
        // Delivery is by exact event type, so this CharSequence handler never fires for String
        // events; each handler runs on its own executor, whose log entry comes first.
        bus.subscribe(CharSequence.class, second, event -> log.add("supertype " + event.getPayload()));

        bus.post(new Event<>(String.class, "one"));
        bus.post(new Event<>(Integer.class, 2));
        // Posts made before drainQueue are only buffered.
        assertTrue(log.isEmpty());

        bus.drainQueue();
        assertEquals(Arrays.asList("first:", "a one", "second:", "b 2"), log);

        // Once the queue is drained, later posts are delivered at once.
        bus.post(new Event<>(String.class, "three"));
        assertEquals(Arrays.asList("first:", "a one", "second:", "b 2", "first:", "a three"), log);
    }

    @Test
    public void dependencyCycleMessageListsTheComponents() {
        Component<String> a = new Component<String>() {
            @Override
            public String toString() {
                return "A";
            }
        };
        Component<Integer> b = new Component<Integer>() {
            @Override
            public String toString() {
                return "B";
            }
        };
        // The message lists the components by their toString, in the order given, repeats
        // included.
        DependencyException error = new DependencyCycleException(Arrays.asList(a, b, a));
        assertEquals("Dependency cycle detected: [A, B, A]", error.getMessage());
    }
}
