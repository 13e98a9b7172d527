/*
 * Posts an event to the handlers registered for its type.
 */
package com.google.firebase.events;

public interface Publisher {
    void publish(Event<?> event);
}
