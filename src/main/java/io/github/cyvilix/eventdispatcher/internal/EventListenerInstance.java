/*
 * Wraps a listener with its priority and checks cancellation on every call, so an event already
 * cancelled when it reaches this listener is skipped.
 */
package io.github.cyvilix.eventdispatcher.internal;

import io.github.cyvilix.eventdispatcher.Cancellable;
import io.github.cyvilix.eventdispatcher.Event;
import io.github.cyvilix.eventdispatcher.EventListener;

public record EventListenerInstance(int priority, EventListener listener) implements EventListener {
    @Override
    public void handle(Event event) {
        if (event instanceof Cancellable cn && cn.isCancelled()) return;
        listener.handle(event);
    }
}
