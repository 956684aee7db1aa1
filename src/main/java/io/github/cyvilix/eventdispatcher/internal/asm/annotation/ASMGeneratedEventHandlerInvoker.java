package io.github.cyvilix.eventdispatcher.internal.asm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.objectweb.asm.Type;

/**
 * An invoker of an event handler that is generated through ASM.
 * <p>
 * This annotation is invisible and therefore not accessible through Reflection, but ASM allows
 * to collect the generated methods.
 * 
 * @see io.github.cyvilix.eventdispatcher.internal.asm.ASMEventHandlerInvokerFactory
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface ASMGeneratedEventHandlerInvoker {

    /**
     * Holds the slash-separated internal name, such as
     * io/github/cyvilix/eventdispatcher/internal/asm/annotation/ASMGeneratedEventHandlerInvoker,
     * without an L prefix or a trailing semicolon.
     */
    String INTERNAL_NAME = Type.getInternalName(ASMGeneratedEventHandlerInvoker.class);
}
