/*
 * Collects a bus's settings and turns them into an unstarted EventBusImpl: its name, the type
 * every event must extend, and an ordered list of interceptors. Each setter returns the same
 * builder so calls can be chained in any order before build. Each build call creates a separate
 * bus from the settings held at that moment.
 */
package io.github.cyvilix.eventdispatcher.internal;

import io.github.cyvilix.eventdispatcher.Event;
import io.github.cyvilix.eventdispatcher.EventBus;
import io.github.cyvilix.eventdispatcher.EventInterceptor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A builder of {@link EventBus event buses}.
 */
public final class BusBuilder {

    private final String name;
    private final List<EventInterceptor> interceptors = new ArrayList<>();
    /**
     * Defaults to Event, so without setBaseEventType the bus accepts every event and every
     * listener type.
     */
    private Class<? extends Event> baseEventType = Event.class;

    private BusBuilder(String name) {
        this.name = name;
    }

    /**
     * Creates a new builder.
     *
     * @param busName the name of the bus
     * @return the builder
     */
    public static BusBuilder builder(String busName) {
        return new BusBuilder(busName);
    }

    /**
     * Sets the type that every event of the bus must be of. Defaults to {@link Event}.
     *
     * @param baseEventType the base event type
     * @return this builder
     */
    public BusBuilder setBaseEventType(@NotNull Class<? extends Event> baseEventType) {
        this.baseEventType = baseEventType;
        return this;
    }

    /**
     * Adds an interceptor. Interceptors are called in the order they were added.
     *
     * @param interceptor the interceptor
     * @return this builder
     */
    public BusBuilder addInterceptor(@NotNull EventInterceptor interceptor) {
        interceptors.add(interceptor);
        return this;
    }

    /**
     * {@return a new, not yet started, bus}
     */
    public EventBus build() {
        // All interceptors are wrapped into one MultiEventInterceptor, which the bus consults on
        // each post and on each listener exception. The bus comes back unstarted, so posts are
        // ignored until start is called.
        return new EventBusImpl(name, baseEventType, new MultiEventInterceptor(interceptors));
    }
}
