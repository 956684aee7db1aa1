/*
 * For one @SubscribeEvent method, builds a class implementing EventListener whose handle casts the
 * event to the method's parameter type and calls the method, on a stored instance unless the
 * method is static. The bytecode is written with an ASM ClassWriter and defined as a hidden class
 * in the nest of the method's declaring class. That class is constructed once with the instance,
 * so each event reaches the method by a direct call rather than by reflection.
 */
package io.github.cyvilix.eventdispatcher.internal.asm;

import io.github.cyvilix.eventdispatcher.Event;
import io.github.cyvilix.eventdispatcher.EventListener;
import io.github.cyvilix.eventdispatcher.internal.asm.annotation.ASMGeneratedEventHandlerInvoker;
import io.github.cyvilix.eventdispatcher.internal.asm.annotation.ASMGeneratedEventListener;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates, with ASM, the {@link EventListener} that calls a {@link io.github.cyvilix.eventdispatcher.SubscribeEvent} method.
 *
 * <p>The generated class is a hidden nestmate of the method's class, so it may call methods that are private or
 * that belong to non-public classes.
 */
public final class ASMEventHandlerInvokerFactory implements Opcodes {

    private static final String OBJECT = "java/lang/Object";
    private static final String INSTANCE = "instance";
    private static final String INSTANCE_DESCRIPTOR = "Ljava/lang/Object;";

    private ASMEventHandlerInvokerFactory() {
    }

    /**
     * Creates a listener calling the specified method.
     *
     * @param method   the method, taking one event
     * @param instance the object to call the method on, or {@code null} if the method is {@code static}
     * @return the listener
     */
    public static EventListener create(Method method, @Nullable Object instance) {
        final var holder = method.getDeclaringClass();
        final var holderName = Type.getInternalName(holder);
        // The name must lie in holder's package, because defineHiddenClass defines into the lookup
        // class's package. The JVM appends a unique suffix to hidden class names, so overloads
        // sharing a method name do not clash.
        final var name = holderName + "$" + method.getName() + "$ASMEventListener";

        // COMPUTE_FRAMES also computes maximum stack and locals, which is why both visitMaxs calls
        // pass zeros.
        final var writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        writer.visit(V17, ACC_PUBLIC | ACC_FINAL | ACC_SUPER | ACC_SYNTHETIC, name, null, OBJECT, new String[] {Type.getInternalName(EventListener.class)});
        writer.visitAnnotation(Type.getObjectType(ASMGeneratedEventListener.INTERNAL_NAME).getDescriptor(), false).visitEnd();
        // Holds the target object, or null for a static method, in which case handle never reads
        // it.
        writer.visitField(ACC_PRIVATE | ACC_FINAL, INSTANCE, INSTANCE_DESCRIPTOR, null, null).visitEnd();

        // The constructor takes that object as its only argument and runs Object's constructor
        // before storing it.
        var visitor = writer.visitMethod(ACC_PUBLIC, "<init>", "(" + INSTANCE_DESCRIPTOR + ")V", null, null);
        visitor.visitCode();
        visitor.visitVarInsn(ALOAD, 0);
        visitor.visitMethodInsn(INVOKESPECIAL, OBJECT, "<init>", "()V", false);
        visitor.visitVarInsn(ALOAD, 0);
        visitor.visitVarInsn(ALOAD, 1);
        visitor.visitFieldInsn(PUTFIELD, name, INSTANCE, INSTANCE_DESCRIPTOR);
        visitor.visitInsn(RETURN);
        visitor.visitMaxs(0, 0);
        visitor.visitEnd();

        visitor = writer.visitMethod(ACC_PUBLIC, "handle", Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Event.class)), null, null);
        visitor.visitAnnotation(Type.getObjectType(ASMGeneratedEventHandlerInvoker.INTERNAL_NAME).getDescriptor(), false).visitEnd();
        visitor.visitCode();
        final boolean isStatic = Modifier.isStatic(method.getModifiers());
        // For an instance method the receiver is loaded first. INVOKEVIRTUAL then works even on a
        // private method such as the test's onBase, because nestmates may call each other's
        // private members.
        if (!isStatic) {
            visitor.visitVarInsn(ALOAD, 0);
            visitor.visitFieldInsn(GETFIELD, name, INSTANCE, INSTANCE_DESCRIPTOR);
            // Casting to holder lets the call target holder's method, and being a nestmate allows
            // naming holder even when it is private.
            visitor.visitTypeInsn(CHECKCAST, holderName);
        }
        visitor.visitVarInsn(ALOAD, 1);
        // An event not of the exact parameter type would fail this cast with ClassCastException;
        // the bus's wrapper filters by type first.
        visitor.visitTypeInsn(CHECKCAST, Type.getInternalName(method.getParameterTypes()[0]));
        // A registered object's class is never an interface, so only a static method can be an interface's.
        visitor.visitMethodInsn(isStatic ? INVOKESTATIC : INVOKEVIRTUAL, holderName, method.getName(), Type.getMethodDescriptor(method), holder.isInterface());
        // A value the method returns is left on the stack, which the return discards.
        visitor.visitInsn(RETURN);
        visitor.visitMaxs(0, 0);
        visitor.visitEnd();
        writer.visitEnd();

        try {
            // privateLookupIn grants the full access that defineHiddenClass needs to place the
            // class in holder's nest with NESTMATE. Passing true initializes the class at once.
            final var lookup = MethodHandles.privateLookupIn(holder, MethodHandles.lookup())
                    .defineHiddenClass(writer.toByteArray(), true, MethodHandles.Lookup.ClassOption.NESTMATE);
            // The constructor is found on the hidden class itself, the returned lookup's
            // lookupClass, and invoked once with instance.
            return (EventListener) lookup.findConstructor(lookup.lookupClass(), MethodType.methodType(void.class, Object.class)).invoke(instance);
        } catch (Throwable throwable) {
            // Any failure while defining or constructing surfaces to register as an
            // IllegalStateException naming the method.
            throw new IllegalStateException("Could not generate a listener for " + method, throwable);
        }
    }
}
