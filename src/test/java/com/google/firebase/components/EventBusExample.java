package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.concurrent.Executor;

/**
 * Creates the bus with an executor, subscribes, publishes before and after the flush, unsubscribes
 * and prints what the handlers got. Run with: mvn test -Dtest=EventBusExample
 */
public class EventBusExample {
    @Test
    public void run() {
        // Prints before running, so the output shows each delivery passing through the executor.
        Executor executor = command -> {
            System.out.println("executor runs a handler");
            command.run();
        };
        EventBus bus = new EventBus(executor);
        EventHandler<String> handler = event -> System.out.println("handler got: " + event.getPayload());
        bus.subscribe(String.class, handler);

        // Queued, not delivered, until enablePublishing() below.
        bus.publish(new Event<>(String.class, "published before the flush"));
        System.out.println("before enablePublishing(): nothing delivered yet");
        // Replays the queued event through the executor.
        bus.enablePublishing();
        bus.publish(new Event<>(String.class, "published after the flush"));

        bus.unsubscribe(String.class, handler);
        // No handler is left for String, so nothing prints.
        bus.publish(new Event<>(String.class, "published after unsubscribe"));
        System.out.println("after unsubscribe: nothing more delivered");
    }
}
