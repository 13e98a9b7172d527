/*
 * Registers or removes a handler for an event type; the Executor overload picks where that
 * handler's deliveries run.
 */
package com.google.firebase.events;

import java.util.concurrent.Executor;

public interface Subscriber {
    <T> void subscribe(Class<T> eventType, EventHandler<? super T> handler);

    <T> void subscribe(Class<T> eventType, Executor executor, EventHandler<? super T> handler);

    <T> void unsubscribe(Class<T> eventType, EventHandler<? super T> handler);
}
