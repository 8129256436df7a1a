package com.daltetra.dip.module;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Opens the packages of a java module to all code, as the --add-opens option does, so that the
 * reflection that libraries use on JDK classes keeps working. The JDK's own lookup, read through
 * sun.misc.Unsafe, calls Module.implAddOpens without any --add-opens option on the command line.
 */
public class AddOpens {
    /**
     * Returns false when a package could not be opened.
     */
    public static boolean open(Module module, String[] packages) {
        try {
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            Field implLookup = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
            MethodHandles.Lookup lookup = (MethodHandles.Lookup) unsafe.getObject(unsafe.staticFieldBase(implLookup), unsafe.staticFieldOffset(implLookup));
            MethodHandle implAddOpens = lookup.findVirtual(Module.class, "implAddOpens", MethodType.methodType(void.class, String.class));
            for (String pkg : packages) {
                implAddOpens.invoke(module, pkg);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
