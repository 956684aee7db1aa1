/*
 * Exercises a bus end to end through EventBus.builder: settings, the start/shutdown window,
 * priority order, generic filters, annotated registration, interceptors, exceptions and type
 * checks. Listeners append to the shared static log, and each test asserts the exact sequence, so
 * order matters as much as content. The constructor clears log and starts the shared bus, relying
 * on JUnit's default of a fresh test instance per test method.
 */
package io.github.cyvilix.eventdispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventBusTest {

    static class Base implements Event {
    }

    /**
     * Sub is both a Base and Cancellable, so Base listeners hear it and a listener can mark it
     * cancelled.
     */
    static class Sub extends Base implements Cancellable {
        boolean cancelled;

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    /**
     * The component is named getGenericType so its accessor implements GenericEvent's method. T
     * appears only in the type; the stored Type is what filters compare.
     */
    record Named<T>(Type getGenericType) implements GenericEvent<T> {
    }

    /**
     * Static so the static listener methods can write to it, which is also why the constructor
     * must clear it.
     */
    static final List<String> log = new ArrayList<>();

    /**
     * Holds a private instance listener, a public static one, a package-private static one with a
     * generic parameter, and an unannotated method that must never fire.
     */
    static class Holder {
        @SubscribeEvent(priority = 1)
        private void onBase(Base event) {
            log.add("instance");
        }

        @SubscribeEvent(priority = 2)
        public static void onSub(Sub event) {
            log.add("static");
        }

        @SubscribeEvent
        static void onNamed(Named<String> event) {
            log.add("named");
        }

        void notAListener(Base event) {
            log.add("unannotated");
        }
    }

    /**
     * Two parameters make this method invalid, so register must throw.
     */
    static class TwoParameters {
        @SubscribeEvent
        void on(Base event, Base other) {
        }
    }

    private final EventBus bus = EventBus.builder("test").build();

    EventBusTest() {
        log.clear();
        bus.start();
    }

    @Test
    void buildsBusWithItsSettings() {
        final var builder = EventBus.builder("named");
        assertSame(builder, builder.setBaseEventType(Base.class));
        assertSame(builder, builder.addInterceptor(new EventInterceptor() {}));
        final var built = builder.build();
        assertEquals("named", built.getName());
        assertEquals(Base.class, built.getBaseEventType());
        assertEquals(Event.class, bus.getBaseEventType());
    }

    @Test
    void dispatchesOnlyBetweenStartAndShutdown() {
        // The first post comes before start and the last after shutdown, so only the middle one
        // reaches the listener.
        final var fresh = EventBus.builder("fresh").build();
        fresh.addListener((Base e) -> log.add("heard"));
        fresh.post(new Base());
        fresh.start();
        fresh.post(new Base());
        fresh.shutdown();
        fresh.post(new Base());
        assertTrue(fresh.isShutdown());
        assertEquals(List.of("heard"), log);
    }

    @Test
    void lambdaListenersHearSubtypesHighestPriorityFirst() {
        bus.addListener(1, (Sub e) -> log.add("sub1"));
        bus.addListener((Base e) -> log.add("base0"));
        bus.addListener(5, (Base e) -> log.add("base5"));
        // Sorted, the list is base5, sub1, base0. A Sub reaches all three, while a Base skips
        // sub1, giving the five expected entries.
        bus.post(new Sub());
        bus.post(new Base());
        assertEquals(List.of("base5", "sub1", "base0", "base5", "base0"), log);
    }

    @Test
    void genericListenersFilterByGenericType() {
        bus.addGenericListener(String.class, (Named<String> e) -> log.add("string"));
        // The Integer-typed event fails the String filter; only the String one is heard.
        bus.post(new Named<Integer>(Integer.class));
        bus.post(new Named<String>(String.class));
        assertEquals(List.of("string"), log);
    }

    @Test
    void registeredObjectListensUntilUnregistered() {
        final var holder = new Holder();
        bus.register(holder);
        // Sub reaches onSub (priority 2) before onBase (1). Named<Integer> fails onNamed's String
        // filter and Named<String> passes it. After unregister, the second Sub reaches nobody.
        bus.post(new Sub());
        bus.post(new Named<Integer>(Integer.class));
        bus.post(new Named<String>(String.class));
        bus.unregister(holder);
        bus.post(new Sub());
        assertEquals(List.of("static", "instance", "named"), log);
    }

    @Test
    void registeredClassListensWithItsStaticMethodsOnly() {
        // Registering the class keeps only static methods, so onBase is skipped and onNamed sees
        // no Named event here.
        bus.register(Holder.class);
        bus.post(new Sub());
        bus.unregister(Holder.class);
        bus.post(new Sub());
        assertEquals(List.of("static"), log);
    }

    @Test
    void cancelledEventSkipsLaterListeners() {
        // The priority 3 listener runs before Holder's listeners at 2 and 1 and cancels the Sub,
        // and the test expects none of them to log.
        bus.addListener(3, (Sub e) -> e.setCancelled(true));
        bus.register(new Holder());
        bus.post(new Sub());
        assertEquals(List.of(), log);
    }

    @Test
    void interceptorsReplaceOrDropEventsInOrder() {
        // The first interceptor drops any Sub and replaces everything else with a new Sub. Posting
        // Base yields a Sub that the second interceptor sees and the listener hears. Posting Sub
        // is dropped before the second interceptor runs.
        final var intercepted = EventBus.builder("intercepted")
                .addInterceptor(new EventInterceptor() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <E extends Event> E onEvent(EventBus bus, E event) {
                        return event instanceof Sub ? null : (E) new Sub();
                    }
                })
                .addInterceptor(new EventInterceptor() {
                    @Override
                    public <E extends Event> E onEvent(EventBus bus, E event) {
                        log.add("second saw " + event.getClass().getSimpleName());
                        return event;
                    }
                })
                .build();
        intercepted.start();
        intercepted.addListener((Base e) -> log.add("heard " + e.getClass().getSimpleName()));
        intercepted.post(new Base());
        intercepted.post(new Sub());
        assertEquals(List.of("second saw Sub", "heard Sub"), log);
    }

    @Test
    void listenerExceptionReachesEveryInterceptorThenLeavesPost() {
        final var failure = new IllegalStateException("listener failed");
        final var interceptor = new EventInterceptor() {
            @Override
            public void onException(EventBus bus, Event event, Throwable throwable, EventListener listener) {
                log.add(bus.getName() + " " + event.getClass().getSimpleName() + " " + throwable.getMessage());
            }
        };
        // The same interceptor added twice is expected to be notified twice before post rethrows
        // the exact listener exception.
        final var failing = EventBus.builder("failing").addInterceptor(interceptor).addInterceptor(interceptor).build();
        failing.start();
        failing.addListener((Base e) -> {
            throw failure;
        });
        assertSame(failure, assertThrows(IllegalStateException.class, () -> failing.post(new Base())));
        assertEquals(List.of("failing Base listener failed", "failing Base listener failed"), log);
    }

    @Test
    void rejectsEventsAndListenersOutsideTheBaseType() {
        final var subBus = EventBus.builder("sub").setBaseEventType(Sub.class).build();
        subBus.start();
        // On a Sub-based bus, a Base is rejected on post, and a Base lambda is rejected when it is
        // added.
        assertThrows(IllegalArgumentException.class, () -> subBus.post(new Base()));
        assertThrows(IllegalArgumentException.class, () -> subBus.addListener((Base e) -> log.add("base")));
        // Among Holder's static methods, onSub takes a Sub and passes, while onNamed takes Named,
        // which is not a Sub, so the message names it.
        final var registering = assertThrows(IllegalArgumentException.class, () -> subBus.register(Holder.class));
        assertTrue(registering.getMessage().contains("onNamed"), registering.getMessage());
        // This uses the Event-based bus, so only the parameter count causes the rejection.
        final var twoParameters = assertThrows(IllegalArgumentException.class, () -> bus.register(new TwoParameters()));
        assertTrue(twoParameters.getMessage().contains("TwoParameters.on("), twoParameters.getMessage());
    }
}
