/*
 * Unit tests of EventBus. Events published before enablePublishing() are held, then delivered in
 * order when it is called. Later events go straight to an executor, and each handler runs on the
 * executor it last subscribed with. Delivery is by exact event type, and null arguments throw
 * NullPointerException. The shared list records every payload the handler receives.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class EventBusTest {
    /**
     * Fresh for each test, since JUnit creates a new instance per test method.
     */
    private final List<Object> received = new ArrayList<>();
    private final EventHandler<Object> handler = event -> received.add(event.getPayload());

    /** Runs each task at once and counts them. */
    private static class CountingExecutor implements Executor {
        /**
         * Lets a test check how many deliveries went through this executor.
         */
        int count;

        @Override
        public void execute(Runnable task) {
            count++;
            task.run();
        }
    }

    @Test
    public void queuesUntilFlushThenDispatchesDirectly() {
        CountingExecutor executor = new CountingExecutor();
        // Becomes the executor for handlers subscribed without one.
        EventBus bus = new EventBus(executor);
        bus.subscribe(String.class, handler);
        bus.publish(new Event<>(String.class, "first"));
        bus.publish(new Event<>(String.class, "second"));
        // Both events are held until enablePublishing.
        assertTrue(received.isEmpty());
        bus.enablePublishing();
        assertEquals(List.of("first", "second"), received);
        bus.publish(new Event<>(String.class, "third"));
        // A second call must not redeliver held events: the list still has three entries.
        bus.enablePublishing();
        assertEquals(List.of("first", "second", "third"), received);
        // Three deliveries, one per event, each through the default executor.
        assertEquals(3, executor.count);
    }

    @Test
    public void handlerRunsOnTheExecutorItSubscribedWithLast() {
        EventBus bus = new EventBus(command -> {
            // Fails the test if any delivery falls back to the default executor.
            throw new AssertionError("default executor used");
        });
        bus.enablePublishing();
        CountingExecutor first = new CountingExecutor();
        CountingExecutor second = new CountingExecutor();
        bus.subscribe(String.class, first, handler);
        bus.publish(new Event<>(String.class, "a"));
        // Resubscribing the same handler swaps its executor rather than adding a second entry: "b"
        // arrives once and only through second.
        bus.subscribe(String.class, second, handler);
        bus.publish(new Event<>(String.class, "b"));
        assertEquals(List.of("a", "b"), received);
        assertEquals(1, first.count);
        assertEquals(1, second.count);
    }

    @Test
    public void unsubscribedAndSupertypeHandlersGetNothing() {
        // Runnable::run delivers on the publishing thread.
        EventBus bus = new EventBus(Runnable::run);
        bus.enablePublishing();
        bus.subscribe(CharSequence.class, handler);
        // A CharSequence handler gets no String event, so matching is not by supertype.
        bus.publish(new Event<>(String.class, "subtype"));
        bus.subscribe(String.class, handler);
        bus.unsubscribe(String.class, handler);
        // After unsubscribe the String handler gets nothing either.
        bus.publish(new Event<>(String.class, "after unsubscribe"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void nullArgumentsThrow() {
        EventBus bus = new EventBus(Runnable::run);
        assertThrows(NullPointerException.class, () -> bus.publish(null));
        assertThrows(NullPointerException.class, () -> bus.subscribe(null, handler));
        assertThrows(NullPointerException.class, () -> bus.subscribe(String.class, null));
        // A null executor must throw too.
        assertThrows(NullPointerException.class, () -> bus.subscribe(String.class, null, handler));
        assertThrows(NullPointerException.class, () -> bus.unsubscribe(String.class, null));
    }
}
