package com.daltetra.dip.module;

import java.lang.reflect.Method;

/**
 * Opens the packages of a java module to all code, as the --add-opens option does, so that the
 * reflection that libraries use on JDK classes keeps working.
 */
public class AddOpens {
    /**
     * Returns false when a package could not be opened, for example when the JVM forbids the
     * reflective call because java.base/java.lang is not itself opened to this code.
     */
    public static boolean open(Module module, String[] packages) {
        try {
            Method implAddOpens = Module.class.getDeclaredMethod("implAddOpens", String.class);
            implAddOpens.setAccessible(true);
            for (String pkg : packages) {
                implAddOpens.invoke(module, pkg);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
