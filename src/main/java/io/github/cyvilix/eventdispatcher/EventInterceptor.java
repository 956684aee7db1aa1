package io.github.cyvilix.eventdispatcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An event interceptor. An event interceptor can change the events posted to an {@link EventBus}. 
 */
@SuppressWarnings("null")
public interface EventInterceptor {

    /**
     * Called when an event is posted to the bus.
     *
     * @param bus   the bus
     * @param event the event posted to the bus
     * @param <E>   the type of the event
     * @return the event, or {@code null} to cancel dispatching
     */
    @Nullable
    default <E extends Event> E onEvent(@NotNull EventBus bus, @NotNull E event) {
        // By default the event passes through unchanged, so an interceptor that only overrides
        // onException never alters or drops events. Returning null instead stops dispatch.
        return event;
    }

    /**
     * Called when an exception occurs when dispatching an event to a listener.
     *
     * @param bus       the bus
     * @param event     the event
     * @param throwable the exception
     * @param listener  the listener
     */
    default void onException(@NotNull EventBus bus, @NotNull Event event, @NotNull Throwable throwable, @NotNull EventListener listener) {

    }
}
