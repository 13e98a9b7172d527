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
 * Events published before the first zza() call are queued and then replayed in order; after that,
 * publish dispatches directly.
 */
class zzh implements Publisher, Subscriber {
    private final Executor zzc;
    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza = new HashMap();
    // Holds events published before the first flush; null once flushed.
    @GuardedBy("this")
    private Queue<Event<?>> zzb = new ArrayDeque();

    zzh(Executor executor) {
        this.zzc = executor;
    }

    /**
     * Matches only the exact event type, not supertypes. The live set is iterated outside the lock
     * and is weakly consistent, so concurrent subscribe or unsubscribe calls do not throw.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> zza(Event<?> event) {
        Map<EventHandler<Object>, Executor> subscribers = this.zza.get(event.getType());
        if (subscribers == null) {
            return Collections.emptySet();
        }
        return subscribers.entrySet();
    }

    @Override // com.google.firebase.events.Publisher
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        // The check and enqueue share the lock with the swap in zza(), so no event is queued after
        // draining starts.
        synchronized (this) {
            if (this.zzb != null) {
                this.zzb.add(event);
                return;
            }
        }
        for (Map.Entry<EventHandler<Object>, Executor> entry : zza(event)) {
            // Each handler runs on the executor it subscribed with.
            entry.getValue().execute(zzi.zza(entry, event));
        }
    }

    @Override // com.google.firebase.events.Subscriber
    public <T> void subscribe(Class<T> eventType, EventHandler<? super T> handler) {
        // Uses the executor given to the constructor as the default.
        subscribe(eventType, this.zzc, handler);
    }

    @Override // com.google.firebase.events.Subscriber
    public synchronized <T> void subscribe(Class<T> eventType, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(eventType);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if (!this.zza.containsKey(eventType)) {
            this.zza.put(eventType, new ConcurrentHashMap<>());
        }
        // Subscribing the same handler again replaces its executor rather than adding a second
        // entry.
        this.zza.get(eventType).put((EventHandler<Object>) handler, executor);
    }

    @Override // com.google.firebase.events.Subscriber
    public synchronized <T> void unsubscribe(Class<T> eventType, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(eventType);
        Preconditions.checkNotNull(handler);
        if (this.zza.containsKey(eventType)) {
            ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.zza.get(eventType);
            handlers.remove(handler);
            // Dropping empty maps lets zza(event) return the shared empty set.
            if (handlers.isEmpty()) {
                this.zza.remove(eventType);
            }
        }
    }

    /**
     * Only the first call drains the queue; later calls do nothing.
     */
    final void zza() {
        Queue<Event<?>> pendingEvents;
        synchronized (this) {
            if (this.zzb != null) {
                pendingEvents = this.zzb;
                this.zzb = null;
            } else {
                pendingEvents = null;
            }
        }
        if (pendingEvents != null) {
            for (Event<?> event : pendingEvents) {
                // zzb is already null here, so publish dispatches directly. An event published
                // concurrently may run before queued ones.
                publish(event);
            }
        }
    }
}
