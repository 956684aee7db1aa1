/*
 * Keeps an ordered list of listener wrappers and dispatches posted events through it. Listeners
 * arrive as lambdas via addListener, as lambdas with a generic filter via addGenericListener, or
 * as @SubscribeEvent methods found by register and turned into ASM-generated invokers. Every one
 * passes through listener, which checks the base type and adds an instance-and-filter test, and
 * then through add, which re-sorts the list. post checks the event type and ignores the event
 * unless start was called and shutdown was not. It then lets the interceptor replace or drop the
 * event and calls each listener in priority order.
 */
package io.github.cyvilix.eventdispatcher.internal;

import io.github.cyvilix.eventdispatcher.Event;
import io.github.cyvilix.eventdispatcher.EventBus;
import io.github.cyvilix.eventdispatcher.EventInterceptor;
import io.github.cyvilix.eventdispatcher.EventListener;
import io.github.cyvilix.eventdispatcher.GenericEvent;
import io.github.cyvilix.eventdispatcher.SubscribeEvent;
import io.github.cyvilix.eventdispatcher.internal.asm.ASMEventHandlerInvokerFactory;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link EventBus} that {@link BusBuilder#build()} creates.
 */
final class EventBusImpl implements EventBus {

    /**
     * reversed turns the ascending priority comparison into descending, so priority 5 sorts before
     * 1 and 0.
     */
    private static final Comparator<EventListenerInstance> ORDER = Comparator.comparingInt(EventListenerInstance::priority).reversed();

    private final String name;
    private final Class<? extends Event> baseEventType;
    private final EventInterceptor interceptor;
    // Highest priority first; listeners of equal priority keep the order they were added in.
    private final List<EventListenerInstance> listeners = new CopyOnWriteArrayList<>();
    // What each registered object or class added, so that unregistering removes exactly that.
    private final Map<Object, List<EventListenerInstance>> registered = new IdentityHashMap<>();
    /**
     * Both flags only ever go from false to true, and volatile makes a change on one thread
     * visible to posts on another. Because post tests both flags, calling start after shutdown
     * does not revive the bus.
     */
    private volatile boolean started;
    private volatile boolean shutdown;

    EventBusImpl(String name, Class<? extends Event> baseEventType, EventInterceptor interceptor) {
        this.name = name;
        this.baseEventType = baseEventType;
        this.interceptor = interceptor;
    }

    @Override
    public void post(@NotNull Event event) {
        // The type check comes before the started test, so an event outside the base type throws
        // even on an unstarted or shut-down bus.
        checkType(event.getClass(), event);
        if (!started || shutdown) return;
        final Event intercepted = interceptor.onEvent(this, event);
        // A null from the interceptor drops the event; otherwise the returned event, which may be
        // a different object, is what every listener receives.
        if (intercepted == null) return;
        // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed during
        // dispatch only take effect on the next post.
        for (final var listener : listeners) {
            try {
                listener.handle(intercepted);
            } catch (Throwable throwable) {
                // The interceptor is told which listener failed, then the same throwable is
                // rethrown, so listeners after the failing one are not called for this event.
                interceptor.onException(this, intercepted, throwable, listener.listener());
                throw throwable;
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Event> void addListener(int priority, @NotNull Consumer<E> handler) {
        // The event type is resolved from the lambda's Consumer parameter, e.g. Sub for (Sub e) ->
        // ..., and listener checks it against the base type. Lambda listeners never enter
        // registered, so unregister cannot remove them.
        add(List.of(listener(priority, TypeResolver.resolveRawArgument(Consumer.class, handler.getClass()), null, e -> handler.accept((E) e))));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <F, E extends GenericEvent<F>> void addGenericListener(int priority, @NotNull Class<F> genericFilter, @NotNull Consumer<E> consumer) {
        // Works like addListener, with genericFilter compared against each event's getGenericType.
        add(List.of(listener(priority, TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass()), genericFilter, e -> consumer.accept((E) e))));
    }

    @Override
    public void register(@NotNull Object obj) {
        // An object is its own key and contributes both its instance and its static
        // @SubscribeEvent methods. The class overload uses the class as key and null as instance,
        // and it takes static methods only.
        register(obj, obj, obj.getClass(), false);
    }

    @Override
    public void register(@NotNull Class<?> staticHolder) {
        register(staticHolder, null, staticHolder, true);
    }

    @Override
    public void unregister(@NotNull Object obj) {
        // Keys are compared by identity, so only the very object or Class that was registered
        // removes its listeners; an unknown key changes nothing.
        final var removed = registered.remove(obj);
        if (removed != null) listeners.removeAll(removed);
    }

    @Override
    public void unregister(@NotNull Class<?> staticHolder) {
        unregister((Object) staticHolder);
    }

    @Override
    public Class<? extends Event> getBaseEventType() {
        return baseEventType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    private void register(Object key, @Nullable Object instance, Class<?> holder, boolean staticOnly) {
        final var added = new ArrayList<EventListenerInstance>();
        // getDeclaredMethods covers only holder's own methods, not inherited ones.
        for (final var method : holder.getDeclaredMethods()) {
            final var annotation = method.getAnnotation(SubscribeEvent.class);
            // In static-only mode, annotated instance methods are skipped silently rather than
            // rejected.
            if (annotation == null || staticOnly && !Modifier.isStatic(method.getModifiers())) continue;
            // A bad method throws before add is reached, so none of the holder's methods become
            // listeners.
            if (method.getParameterCount() != 1 || !baseEventType.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("A @SubscribeEvent method must take exactly one event of type " + baseEventType.getName() + ": " + method);
            }
            final var eventType = method.getParameterTypes()[0];
            // A parameter such as Named<String> listens only to events whose generic type is String.
            Type filter = null;
            // Only a concrete argument becomes a filter. A raw parameter is not a
            // ParameterizedType, and a wildcard such as Named<?> is skipped, so both leave filter
            // null and accept every generic type.
            if (GenericEvent.class.isAssignableFrom(eventType) && method.getGenericParameterTypes()[0] instanceof ParameterizedType parameterized
                    && !(parameterized.getActualTypeArguments()[0] instanceof WildcardType)) {
                filter = parameterized.getActualTypeArguments()[0];
            }
            added.add(listener(annotation.priority(), eventType, filter, ASMEventHandlerInvokerFactory.create(method, instance)));
        }
        add(added);
        // Registering the same key twice accumulates both sets of listeners, and one unregister
        // removes them all.
        registered.computeIfAbsent(key, k -> new ArrayList<>()).addAll(added);
    }

    private EventListenerInstance listener(int priority, Class<?> eventType, @Nullable Type genericFilter, EventListener listener) {
        // The check rejects a listener whose event type lies outside the base type when the
        // listener is added, not when an event arrives.
        checkType(eventType, eventType);
        return new EventListenerInstance(priority, event -> {
            // The wrapper skips events not of eventType, so a Base listener hears Sub but a Sub
            // listener ignores Base. With a filter, the event must also be a GenericEvent whose
            // getGenericType equals the filter.
            if (eventType.isInstance(event) && (genericFilter == null
                    || event instanceof GenericEvent<?> generic && genericFilter.equals(generic.getGenericType()))) {
                listener.handle(event);
            }
        });
    }

    private void add(List<EventListenerInstance> instances) {
        listeners.addAll(instances);
        // Sorting after every addition keeps ORDER. Because List.sort is stable, new listeners
        // land after existing ones of equal priority.
        listeners.sort(ORDER);
    }

    private void checkType(Class<?> type, Object source) {
        if (!baseEventType.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Not of the base event type " + baseEventType.getName() + ": " + source);
        }
    }
}
