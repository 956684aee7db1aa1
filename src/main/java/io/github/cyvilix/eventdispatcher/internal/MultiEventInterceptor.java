/*
 * Chains several interceptors into one, running them in list order. On posting, each receives the
 * event returned by the one before it, and an empty list returns the event unchanged. Every
 * interceptor is told about each exception. The list is copied at construction, so later changes
 * to the caller's list are not seen.
 */
package io.github.cyvilix.eventdispatcher.internal;

import io.github.cyvilix.eventdispatcher.Event;
import io.github.cyvilix.eventdispatcher.EventBus;
import io.github.cyvilix.eventdispatcher.EventInterceptor;
import io.github.cyvilix.eventdispatcher.EventListener;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A multi event interceptor. Multiple interceptors invoked in a sequence.
 */
public final class MultiEventInterceptor implements EventInterceptor {

    private final List<EventInterceptor> interceptors;

    public MultiEventInterceptor(List<EventInterceptor> interceptors) {
        this.interceptors = List.copyOf(interceptors);
    }

    @Override
    public <E extends Event> @Nullable E onEvent(@NotNull EventBus bus, @NotNull E event) {
        var newEvent = event;
        for (final var inter : interceptors) {
            // Checked before each call so no interceptor gets null; once one returns null, the
            // rest are skipped and null is returned.
            if (newEvent == null) return null;
            newEvent = inter.onEvent(bus, newEvent);
        }
        return newEvent;
    }

    @Override
    public void onException(@NotNull EventBus bus, @NotNull Event event, @NotNull Throwable throwable, @NotNull EventListener listener) {
        interceptors.forEach(i -> i.onException(bus, event, throwable, listener));
    }
}
