package com.google.firebase.components;

import androidx.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Events published before the first enablePublishing() call are queued and then replayed in
 * order; after that, publish dispatches directly.
 */
class EventBus implements Publisher, Subscriber {
    /**
     * Used only by the two-argument subscribe.
     */
    private final Executor defaultExecutor;
    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType = new HashMap<>();
    // Holds events published before the first flush; null once flushed.
    @GuardedBy("this")
    private Queue<Event<?>> queuedEvents = new ArrayDeque<>();

    /**
     * Not checked here. A null executor fails at the first two-argument subscribe, through the
     * check in the three-argument one.
     */
    EventBus(Executor executor) {
        this.defaultExecutor = executor;
    }

    /**
     * Matches only the exact event type, not supertypes. The live set is iterated outside the lock
     * and is weakly consistent, so concurrent subscribe or unsubscribe calls do not throw.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map<EventHandler<Object>, Executor> subscribers = this.handlersByType.get(event.getType());
        if (subscribers == null) {
            return Collections.emptySet();
        }
        return subscribers.entrySet();
    }

    @Override // com.google.firebase.events.Publisher
    public void publish(Event<?> event) {
        // Throws NullPointerException for null even while events are still being queued.
        Preconditions.checkNotNull(event);
        // The check and enqueue share the lock with the swap in enablePublishing(), so no event is
        // queued after draining starts.
        synchronized (this) {
            if (this.queuedEvents != null) {
                this.queuedEvents.add(event);
                return;
            }
        }
        // Dispatch runs outside the lock, so handlers that an executor runs inline never run while
        // the bus is locked.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            // Each handler runs on the executor it subscribed with.
            entry.getValue().execute(EventDelivery.of(entry, event));
        }
    }

    @Override // com.google.firebase.events.Subscriber
    public <T> void subscribe(Class<T> eventType, EventHandler<? super T> handler) {
        // Uses the executor given to the constructor as the default.
        subscribe(eventType, this.defaultExecutor, handler);
    }

    @Override // com.google.firebase.events.Subscriber
    public synchronized <T> void subscribe(Class<T> eventType, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(eventType);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // One ConcurrentHashMap per type is created on first subscription. Its weakly consistent
        // iteration is what lets publish loop over it without the lock.
        if (!this.handlersByType.containsKey(eventType)) {
            this.handlersByType.put(eventType, new ConcurrentHashMap<>());
        }
        // Subscribing the same handler again replaces its executor rather than adding a second
        // entry.
        this.handlersByType.get(eventType).put((EventHandler<Object>) handler, executor);
    }

    @Override // com.google.firebase.events.Subscriber
    public synchronized <T> void unsubscribe(Class<T> eventType, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(eventType);
        Preconditions.checkNotNull(handler);
        // Unsubscribing from a type nobody subscribed to, or a handler never added, does nothing.
        if (this.handlersByType.containsKey(eventType)) {
            ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlersByType.get(eventType);
            handlers.remove(handler);
            // Dropping empty maps lets getHandlers(event) return the shared empty set.
            if (handlers.isEmpty()) {
                this.handlersByType.remove(eventType);
            }
        }
    }

    /**
     * Only the first call drains the queue; later calls do nothing.
     */
    final void enablePublishing() {
        Queue<Event<?>> pendingEvents;
        synchronized (this) {
            if (this.queuedEvents != null) {
                // The swap happens under the lock and the drain after it, so queued handlers also
                // run without the lock held.
                pendingEvents = this.queuedEvents;
                this.queuedEvents = null;
            } else {
                pendingEvents = null;
            }
        }
        if (pendingEvents != null) {
            // ArrayDeque iterates in insertion order, so queued events replay in the order they
            // were published.
            for (Event<?> event : pendingEvents) {
                // queuedEvents is already null here, so publish dispatches directly. An event
                // published concurrently may run before queued ones.
                publish(event);
            }
        }
    }
}
