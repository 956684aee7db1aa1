/*
 * Marks classes generated with ASM as listeners; CLASS retention keeps it in the class file but
 * out of reach of reflection.
 */
package io.github.cyvilix.eventdispatcher.internal.asm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.objectweb.asm.Type;

/**
 * An {@link io.github.cyvilix.eventdispatcher.EventListener} that was generated through ASM.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ASMGeneratedEventListener {

    /**
     * Internal name as ASM computes it, for matching in bytecode.
     */
    String INTERNAL_NAME = Type.getInternalName(ASMGeneratedEventListener.class);
}
