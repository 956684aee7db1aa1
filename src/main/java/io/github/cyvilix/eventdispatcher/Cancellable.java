package io.github.cyvilix.eventdispatcher;

/**
 * Indicates that the event can be cancelled.
 *
 * <p>A cancelled event will signal to the listeners that they should not actually listen to it.
 */
public interface Cancellable {

    /**
     * {@return whether the event has been cancelled}
     */
    boolean isCancelled();

    /**
     * Sets whether the event has been cancelled.
     *
     * @param cancelled whether the event should be cancelled
     */
    void setCancelled(boolean cancelled);
}
