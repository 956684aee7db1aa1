package io.github.cyvilix.eventdispatcher;

/**
 * An event listener. Represents a part of code responsible for handling an event posted to a bus.
 * Multiple listeners can be attached to one event.
 */
@FunctionalInterface
public interface EventListener {

    /**
     * Called when the event is posted to the bus.
     *
     * @param event the event
     */
    void handle(Event event);
}
