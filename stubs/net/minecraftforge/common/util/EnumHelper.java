// Stand-in for Forge's net.minecraftforge.common.util.EnumHelper: adds constants to enums at runtime.
package net.minecraftforge.common.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

/** Adds a constant to an enum so that {@code values()} and {@code valueOf} know it. */
public class EnumHelper {

    /** Creates the constant with the enum's (name, ordinal, extra...) constructor and appends it to the enum. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Enum<?>> T addEnum(final Class<T> enumType, final String name,
                                                             final Class<?>[] paramTypes, final Object[] paramValues) {
        try {
            final Class<?>[] types = new Class<?>[paramTypes.length + 2];
            types[0] = String.class;
            types[1] = int.class;
            System.arraycopy(paramTypes, 0, types, 2, paramTypes.length);
            final MethodHandle ctor = MethodHandles.privateLookupIn(enumType, MethodHandles.lookup())
                .findConstructor(enumType, MethodType.methodType(void.class, types));
            final T[] old = enumType.getEnumConstants();
            final Object[] args = new Object[types.length];
            args[0] = name;
            args[1] = old.length;
            System.arraycopy(paramValues, 0, args, 2, paramValues.length);
            final T constant = (T) ctor.invokeWithArguments(args);

            final T[] values = (T[]) Array.newInstance(enumType, old.length + 1);
            System.arraycopy(old, 0, values, 0, old.length);
            values[old.length] = constant;
            final Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            final Unsafe unsafe = (Unsafe) f.get(null);
            final Field valuesField = enumType.getDeclaredField("$VALUES");
            unsafe.putObject(unsafe.staticFieldBase(valuesField), unsafe.staticFieldOffset(valuesField), values);
            unsafe.putObject(enumType, unsafe.objectFieldOffset(Class.class.getDeclaredField("enumConstants")), null);
            unsafe.putObject(enumType, unsafe.objectFieldOffset(Class.class.getDeclaredField("enumConstantDirectory")), null);
            return constant;
        } catch (Throwable t) {
            throw new IllegalStateException("Could not add " + name + " to " + enumType.getName(), t);
        }
    }
}
