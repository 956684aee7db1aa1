package io.github.cyvilix.eventdispatcher;

/**
 * An event. This interface serves for indicating an object is an event.
 */
public interface Event {

}
