package com.daltetra.dip.transactions.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one object implementing an interface out of several objects, each implementing a part of
 * it. A call goes to the first added object that has a public method with the same name and
 * parameter types, through the hook given with that object if any.
 */
public class InterfaceCombiner {

    /**
     * Runs around every call that goes to the object it was added with.
     */
    public abstract static class Hook {
        public interface HookedCall {
            void doCall() throws Throwable;
        }

        /**
         * Must call callMe.doCall() for the call to happen.
         */
        public abstract void hook(HookedCall callMe) throws Throwable;
    }

    private static class Part {
        final Object impl;
        final Hook hook;

        Part(Object impl, Hook hook) {
            this.impl = impl;
            this.hook = hook;
        }
    }

    private final List<Part> parts = new ArrayList<>();

    public void add(Object impl) {
        add(impl, null);
    }

    public void add(Object impl, Hook hook) {
        parts.add(new Part(impl, hook));
    }

    @SuppressWarnings("unchecked")
    public <T> T as(Class<T> iface) {
        final List<Part> frozenParts = new ArrayList<>(parts);
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return "Combined" + describe(frozenParts);
                    }
                }
                for (Part part : frozenParts) {
                    Method target = findMethod(part.impl, method);
                    if (target != null) {
                        return call(part, target, args);
                    }
                }
                throw new UnsupportedOperationException("No combined object implements " + method);
            }
        };
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, handler);
    }

    private static Method findMethod(Object impl, Method method) {
        try {
            Method m = impl.getClass().getMethod(method.getName(), method.getParameterTypes());
            // Public methods of non-public classes (e.g. anonymous ones) are reached through here
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object call(Part part, Method target, Object[] args) throws Throwable {
        if (part.hook == null) {
            return invoke(part.impl, target, args);
        }
        final Object[] result = new Object[1];
        part.hook.hook(() -> result[0] = invoke(part.impl, target, args));
        return result[0];
    }

    private static Object invoke(Object impl, Method target, Object[] args) throws Throwable {
        try {
            return target.invoke(impl, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static String describe(List<Part> parts) {
        List<String> names = new ArrayList<>();
        for (Part part : parts) {
            names.add(String.valueOf(part.impl));
        }
        return names.toString();
    }
}
