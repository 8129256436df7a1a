package com.daltetra.dip.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ClassUtils;

/**
 * Access by name to methods and fields of objects whose classes are only known at runtime (JDBC
 * driver internals...). Non-public members are reached too.
 */
public class ReflectionUtils {

    /**
     * Calls the method of that name whose parameters accept the arguments, looked up in the
     * object's class and its superclasses.
     */
    public static Object invokeMethod(Object target, String methodName, Object... args) throws ReflectiveOperationException {
        Class<?>[] argTypes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            argTypes[i] = args[i] == null ? null : args[i].getClass();
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && ClassUtils.isAssignable(argTypes, m.getParameterTypes(), true)) {
                    m.trySetAccessible();
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
    }

    /**
     * Same as invokeMethod(target, methodName, args), with the result typed as returnType (a
     * primitive type stands for its wrapper).
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeMethod(Class<T> returnType, Object target, String methodName, Object... args) throws ReflectiveOperationException {
        return (T) invokeMethod(target, methodName, args);
    }

    /**
     * The value of the field of that name, looked up in the object's class and its superclasses.
     */
    public static Object getFieldValue(Object target, String fieldName) throws ReflectiveOperationException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.trySetAccessible();
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // Look in the superclass
            }
        }
        throw new NoSuchFieldException(target.getClass().getName() + "." + fieldName);
    }

    /**
     * The method of that name and exact parameter types, looked up in the class and its
     * superclasses, made callable.
     */
    public static Method getMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(methodName, parameterTypes);
                m.trySetAccessible();
                return m;
            } catch (NoSuchMethodException e) {
                // Look in the superclass
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }
}
