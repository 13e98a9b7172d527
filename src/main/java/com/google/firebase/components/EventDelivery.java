package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The task that EventBus hands to a subscriber's executor: it passes the event to that subscriber's
 * handler.
 */
final class EventDelivery implements Runnable {
    /**
     * Holds the handler-to-executor entry; only its key, the handler, is used when the task runs.
     */
    private final Map.Entry<EventHandler<Object>, Executor> entry;
    private final Event<?> event;

    private EventDelivery(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        this.entry = entry;
        this.event = event;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    static Runnable of(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        return new EventDelivery(entry, event);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        // The unchecked cast holds because EventBus only pairs an event with handlers subscribed
        // under event.getType().
        this.entry.getKey().handle((Event<Object>) this.event);
    }
}
