/*
 * Method annotation kept at runtime so reflection can read it; EventBus.register treats annotated
 * methods as listeners, and higher priority values run first.
 */
package io.github.cyvilix.eventdispatcher;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {

    /**
     * The priority of this listener.
     */
    int priority() default 0;
}
