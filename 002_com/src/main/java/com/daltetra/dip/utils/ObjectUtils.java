/*
 * Makes a shallow copy of any object by allocating an instance of its runtime class without
 * running a constructor, then copying every non-static field, inherited ones included, by
 * reflection; objects referenced by fields end up shared between source and copy.
 */
package com.daltetra.dip.utils;

import com.daltetra.dss.shadelib.com.google.gson.internal.UnsafeAllocator;

import java.lang.reflect.Modifier;

import org.springframework.util.ReflectionUtils;

public class ObjectUtils {


    private static final UnsafeAllocator UNSAFE_ALLOCATOR = UnsafeAllocator.INSTANCE;


    @SuppressWarnings("unchecked")
    public static <T> T shallowCopy(T src) {
        try {
            Class<?> c = src.getClass();
            T ret = (T)UNSAFE_ALLOCATOR.newInstance(c);

            ReflectionUtils.doWithFields(c, f -> {
                if (Modifier.isStatic(f.getModifiers())) return;
                f.setAccessible(true);
                f.set(ret, f.get(src));
            });

            return ret;
        } catch(Exception e) {
            // Any allocation or reflection failure is rethrown as a RuntimeException.
            throw new RuntimeException("Error instantiating " + src.getClass().getCanonicalName() + ". Does it have a default constructor ?");
        }
    }
}
