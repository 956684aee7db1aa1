package io.github.cyvilix.eventdispatcher;

import io.github.cyvilix.eventdispatcher.internal.BusBuilder;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * An event bus. An event bus can be used to communicate around your code by means of posting events and registering listeners
 * for those events.
 *
 * <p>To get an event bus, you can use the {@link #builder(String)}. The builder allows easily setting up settings such as
 * an {@linkplain io.github.cyvilix.eventdispatcher.internal.BusBuilder#setBaseEventType(Class) event base type}, or
 * an {@linkplain BusBuilder#addInterceptor(EventInterceptor) interceptor}.
 *
 * @see BusBuilder
 */
public interface EventBus {

    /**
     * Posts an event to this bus. The event will be dispatched to the listeners.
     *
     * @param event the event
     */
    void post(@NotNull Event event);

    /**
     * Adds a listener, with the specified priority, for an event.
     *
     * @param priority the priority for the listener. Listeners with higher priority get called first
     * @param handler  the handler
     * @param <E>      the type of event
     * @see #addListener(Consumer)
     */
    <E extends Event> void addListener(int priority, @NotNull Consumer<E> handler);

    /**
     * Adds a listener.
     * 
     * @param handler the handler 
     * @param <E>     the type of event
     */
    default <E extends Event> void addListener(@NotNull Consumer<E> handler) {
        // Shorthand for priority 0, the same default that SubscribeEvent uses. Higher priority
        // runs first, so this listener runs after any with a positive priority and before any with
        // a negative one. This interface does not fix the order among listeners of equal priority.
        addListener(0, handler);
    }

    /**
     * Adds a generic listener with the specified priority.
     *
     * @param priority      the priority
     * @param genericFilter the type the generic event is over. For example, events of type {@code EntityEvent<Entity>} should have {@code Entity.class} here
     * @param consumer      the consumer
     * @param <F>           the generic event type
     * @param <E>           the event
     */
    <F, E extends GenericEvent<F>> void addGenericListener(int priority, @NotNull Class<F> genericFilter, @NotNull Consumer<E> consumer);

    /**
     * Adds a generic listener.
     *
     * @param genericFilter the type the generic event is over. For example, events of type {@code EntityEvent<Entity>} should have {@code Entity.class} here
     * @param consumer      the consumer
     * @param <F>           the generic event type
     * @param <E>           the event
     */
    default <F, E extends GenericEvent<F>> void addGenericListener(@NotNull Class<F> genericFilter, @NotNull Consumer<E> consumer) {
        // Generic counterpart of the shorthand above, also at priority 0. The filter is the type
        // argument the event is declared over, so a listener for EntityEvent<Entity> passes
        // Entity.class. F ties the filter to the consumer's event type at compile time, so the two
        // must agree.
        addGenericListener(0, genericFilter, consumer);
    }

    /**
     * Registers an object. The object's methods annotated with {@link SubscribeEvent} will be used as listeners.
     * Listeners can be both {@code static} and instance methods.
     *
     * @param obj the object
     */
    void register(@NotNull Object obj);

    /**
     * Registers {@code static} listeners from the specified class.
     *
     * @param staticHolder the class to register from
     */
    void register(@NotNull Class<?> staticHolder);

    /**
     * Unregisters the listeners of the specified object.
     *
     * @param obj the object
     */
    void unregister(@NotNull Object obj);

    /**
     * Unregisters the {@code static} listeners from the specified holder.
     *
     * @param staticHolder the holder
     */
    void unregister(@NotNull Class<?> staticHolder);

    /**
     * {@return the base event type}
     */
    Class<? extends Event> getBaseEventType();

    /**
     * {@return the name of this event bus}
     */
    String getName();

    /**
     * Starts this event bus. After starting it, the bus will handle {@linkplain #post(Event) posted} events
     * and {@linkplain #addListener(Consumer) listeners} can be added.
     * 
     * @see #shutdown() 
     */
    void start();
    
    /**
     * Shuts down this event bus. After calling this method, the bus will no longer be able to process events.
     */
    void shutdown();

    /**
     * {@return whether the bus has been {@linkplain #shutdown() shut down}}
     */
    boolean isShutdown();

    /**
     * Creates a new {@link BusBuilder}.
     *
     * @param busName the name of the bus
     * @return a new bus builder
     */
    static BusBuilder builder(String busName) {
        // Delegates to BusBuilder.builder, whose package is marked internal. This keeps bus
        // construction reachable from the public interface without callers importing that package
        // themselves.
        return BusBuilder.builder(busName);
    }
}
