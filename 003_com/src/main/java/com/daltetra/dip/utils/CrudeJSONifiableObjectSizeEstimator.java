/*
 * Estimates, by walking an object graph, roughly how many bytes an object and everything it
 * reaches take, using fixed costs per kind of value rather than the JVM's real layout. estimate
 * recurses through strings, boxed values, collections, maps, arrays and, by reflection, the
 * instance fields of other objects, sharing one identity map so that each object is counted once.
 * dumpObjectStructure walks the same graph to print one indented line per reachable reference
 * field, each line carrying its own separate estimate.
 */
package com.daltetra.dip.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A rough estimate of the memory held by an object made to be serialized to JSON (plain fields,
 * strings, boxed values, collections, maps and arrays), for diagnosis of memory use.
 */
public class CrudeJSONifiableObjectSizeEstimator {
    /**
     * Flat header cost charged to every object counted; like REFERENCE, it is a rough constant,
     * not a measured size.
     */
    private static final int OBJECT_OVERHEAD = 16;
    private static final int REFERENCE = 8;

    public static long estimateObjectSize(Object o) {
        // A fresh identity map per call: an object shared inside o is counted once, at its first
        // visit, and a cycle stops there instead of recursing forever.
        return estimate(o, new IdentityHashMap<>());
    }

    private static long estimate(Object o, IdentityHashMap<Object, Boolean> seen) {
        // Identity, not equals: two equal but distinct strings are both counted.
        if (o == null || seen.put(o, Boolean.TRUE) != null) {
            return 0;
        }
        if (o instanceof String) {
            // E.g. "abc" costs 16 + 24 + 2 * 3 = 46.
            return OBJECT_OVERHEAD + 24 + 2L * ((String) o).length();
        }
        if (o instanceof Number || o instanceof Boolean || o instanceof Character || o instanceof Enum) {
            return OBJECT_OVERHEAD + 8;
        }
        if (o instanceof Collection) {
            long ret = OBJECT_OVERHEAD + 32;
            for (Object item : (Collection<?>) o) {
                // E.g. a list holding "a" and "b" costs 16 + 32 + 2 * (8 + 42) = 148.
                ret += REFERENCE + estimate(item, seen);
            }
            return ret;
        }
        if (o instanceof Map) {
            long ret = OBJECT_OVERHEAD + 48;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                ret += 32 + estimate(e.getKey(), seen) + estimate(e.getValue(), seen);
            }
            return ret;
        }
        if (o.getClass().isArray()) {
            int len = Array.getLength(o);
            if (o.getClass().getComponentType().isPrimitive()) {
                // Every primitive element counts 8 bytes whatever its type, so int[10] gives 16 +
                // 80 = 96.
                return OBJECT_OVERHEAD + 8L * len;
            }
            long ret = OBJECT_OVERHEAD;
            for (int i = 0; i < len; i++) {
                ret += REFERENCE + estimate(Array.get(o, i), seen);
            }
            return ret;
        }
        long ret = OBJECT_OVERHEAD;
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                if (f.getType().isPrimitive()) {
                    ret += 8;
                } else if (f.trySetAccessible()) {
                    try {
                        ret += REFERENCE + estimate(f.get(o), seen);
                    } catch (IllegalAccessException ignored) {
                        ret += REFERENCE;
                    }
                }
            }
        }
        return ret;
    }

    /** The fields of the object, one per line and indented by depth, each with its estimated size */
    public static String dumpObjectStructure(Object o) {
        StringBuilder sb = new StringBuilder();
        dump(o, "", 0, sb, new IdentityHashMap<>());
        return sb.toString();
    }

    private static void dump(Object o, String name, int depth, StringBuilder sb, IdentityHashMap<Object, Boolean> seen) {
        // Each line gets its own estimate with a fresh seen map, so a parent's size already
        // includes the sizes printed below it.
        sb.append(DKUtils.indent(depth)).append(name.isEmpty() ? "" : name + ": ")
                .append(o == null ? "null" : o.getClass().getSimpleName())
                .append(" (").append(estimateObjectSize(o)).append(" bytes)\n");
        // The line is printed before the seen check, so an object met again is listed but not
        // expanded a second time.
        if (o == null || seen.put(o, Boolean.TRUE) != null || o instanceof String || o instanceof Number
                || o instanceof Boolean || o instanceof Enum || o.getClass().isArray()) {
            return;
        }
        // Collections and maps stay one line with their total; their elements are not listed.
        if (o instanceof Collection || o instanceof Map) {
            return;
        }
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || !f.trySetAccessible()) {
                    continue;
                }
                try {
                    dump(f.get(o), f.getName(), depth + 1, sb, seen);
                } catch (IllegalAccessException ignored) {
                    // not readable
                }
            }
        }
    }
}
