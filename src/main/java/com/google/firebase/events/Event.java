package com.google.firebase.events;

/**
 * An event published on the bus: its type, which decides the handlers it reaches, and its payload.
 */
public class Event<T> {
    /**
     * The bus routes by this exact Class, so handlers of a supertype never get the event.
     */
    private final Class<T> type;
    private final T payload;

    /**
     * Neither argument is checked; the payload plays no part in routing.
     */
    public Event(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<T> getType() {
        return type;
    }

    public T getPayload() {
        return payload;
    }
}
