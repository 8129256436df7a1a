/*
 * Runs Java reflection against one class loader, so callers can load classes by name, build
 * instances, call methods, and read or write fields, including non-public ones. Each lookup first
 * tries the exact declared member matching the runtime classes of the arguments. It then falls
 * back to a Commons Lang search for a compatible accessible member, and throws
 * NoSuchMethodException or NoSuchFieldException if both fail. Found members are made accessible
 * before use.
 */
package com.daltetra.hproxy.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.lang.reflect.ConstructorUtils;
import org.apache.commons.lang.reflect.FieldUtils;
import org.apache.commons.lang.reflect.MethodUtils;

public class Reflector {

    /**
     * Every name lookup and every proxy class go through this loader; the no-argument constructor
     * uses the loader that loaded Reflector.
     */
    private ClassLoader classLoader;

    public Reflector() {
        this.classLoader = getClass().getClassLoader();
    }

    public Reflector(ClassLoader cl) {
        this.classLoader = cl;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * A null argument gives a null entry. Because runtime classes are used, an int argument
     * appears as Integer, so an exact lookup of a member declared with int does not match.
     */
    private static Class[] getTypes(Object[] params) {
        Class[] classes = new Class[params.length];
        for (int i=0; i<params.length; i++) {
            if (params[i] != null) {
                classes[i] = params[i].getClass();
            } else {
                classes[i] = null;
            }
        }
        return classes;
    }

    public Class getClassForName(String className) throws ClassNotFoundException {
        return classLoader.loadClass(className);
    }

    /**
     * Only classes declared directly in parentClass are searched, by simple name; the first match
     * is returned.
     */
    public Class getInnerClass(Class parentClass, String innerClass) throws ClassNotFoundException {
        for (Class c : parentClass.getDeclaredClasses()) {
            if (c.getSimpleName().equals(innerClass)) return c;
        }
        throw new ClassNotFoundException("Unable to find inner class " + innerClass + " in " + parentClass.getName());
    }

    /**
     * Any exception from the exact lookup is swallowed so that the fallback still runs. The
     * fallback only finds accessible constructors.
     */
    public Object newInstance(Class cl, Object... params) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Constructor ctor = null;
        try {
            ctor = cl.getDeclaredConstructor(getTypes(params));
        } catch (Exception e) {}
        if (ctor == null){
            ctor = ConstructorUtils.getMatchingAccessibleConstructor(cl, getTypes(params));
        }
        if (ctor == null) {
            throw new NoSuchMethodException("constructor of " + cl.getName());
        }
        // This lets a non-public constructor found by the exact lookup be invoked.
        ctor.setAccessible(true);
        return ctor.newInstance(params);
    }

    public Object newInstance(String className, Object... params) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException  {
        Class cl = getClassForName(className);
        return newInstance(cl, params);
    }

    /**
     * o must not be null. getDeclaredMethod sees only methods declared on the runtime class
     * itself, so inherited methods can come only from the fallback.
     */
    public Object call(Object o, String method, Object... params) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method m = null;
        Class cl = o.getClass();

        try {
            m = cl.getDeclaredMethod(method, getTypes(params));
        } catch (Exception e) {}
        if (m == null) {
            m = MethodUtils.getMatchingAccessibleMethod(cl, method, getTypes(params));
        }
        if (m == null) {
            throw new NoSuchMethodException(method + " in " + cl.getName());
        }

        m.setAccessible(true);
        return m.invoke(o, params);
    }

    /**
     * The lookup works the same way as in call, but on the named class. Because the target is
     * null, a match that is an instance method fails with a NullPointerException when invoked.
     */
    public Object callStatic(String className, String method, Object... params) throws NoSuchMethodException, ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method m = null;
        Class cl = getClassForName(className);
        try {
            m = cl.getDeclaredMethod(method, getTypes(params));
        } catch (Exception e) {}

        if (m == null) {
            m = MethodUtils.getMatchingAccessibleMethod(cl, method, getTypes(params));
        }
        if (m == null) {
            throw new NoSuchMethodException(method + " in " + cl.getName());
        }

        m.setAccessible(true);
        return m.invoke(null, params);
    }

    /**
     * value must be the exact name of a constant, or Enum.valueOf throws IllegalArgumentException.
     */
    public Object getEnumValue(String enumName, String value) throws ClassNotFoundException {
        return Enum.valueOf(getClassForName(enumName), value);
    }

    /**
     * The fallback with forceAccess also searches superclasses and interfaces, which the exact
     * lookup does not.
     */
    public Object getAttribute(Object o, String name) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field f = null;
        try {
            f = o.getClass().getDeclaredField(name);
        } catch (Exception e) {}
        if (f == null) {
            f = FieldUtils.getField(o.getClass(), name, true /* forceAccess */);
        }
        if (f == null) {
            throw new NoSuchFieldException(name + " in " + o.getClass().getName());
        }
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The static getter and setter below share this accessible field and pass a null target, which
     * works only for static fields.
     */
    public Field getStaticField(String className, String attr) throws Exception {
        Class cl = getClassForName(className);
        Field f = null;
        try {
            f = cl.getDeclaredField(attr);
        } catch (Exception e) { }
        if (f == null) {
            f = FieldUtils.getField(getClassForName(className), attr, true /* forceAccess */);
        }
        if (f == null) {
            throw new NoSuchFieldException(attr + " in " + className);
        }
        f.setAccessible(true);
        return f;
    }

    public Object getStaticAttribute(String className, String attr) throws IllegalArgumentException, IllegalAccessException, Exception {
        return getStaticField(className, attr).get(null);
    }

    /**
     * Setting a static final field still throws IllegalAccessException, even after setAccessible.
     */
    public void setStaticAttribute(String className, String attr, Object val) throws IllegalArgumentException, IllegalAccessException, Exception {
        getStaticField(className, attr).set(null, val);
    }

    /**
     * Returns false when className cannot be loaded, when o is null, and when o is not an instance
     * of the class.
     */
    public boolean isInstanceOf(Object o, String className) {
        try {
            Class c = getClassForName(className);
            return c.isInstance(o);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Provides a proxy object that implements the interface named `interfaceName` with the
     * passed `handler`.
     */
    public Object getImplementationOf(String interfaceName, InvocationHandler handler) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        Class<?> interfaceClass = getClassForName(interfaceName);
        // The interface must be visible from this loader. The proxy's public constructor takes the
        // handler, so every call on the returned object goes to that handler.
        Class<?> implementationClass = Proxy.getProxyClass(
                this.getClassLoader(),
                interfaceClass);
        Object implementation = implementationClass.getConstructor(
                InvocationHandler.class).newInstance(
                handler);

        return implementation;
    }
}
