package io.github.cyvilix.eventdispatcher;

import java.lang.reflect.Type;

/**
 * A generic event. Generic events can contain a generic type argument. 
 * Listeners of generic events can filter the generic type of events to listen for.
 * 
 * @param <T> the type of the generic event
 */
public interface GenericEvent<T> extends Event {

    /**
     * {@return the generic type of the event}
     */
    Type getGenericType();
}
