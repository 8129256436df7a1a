package com.daltetra.dip.utils.polyjson;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Reads the type mappings declared by a @PolyJSON annotation.
 */
public class PolyJSONUtils {
    private PolyJSONUtils() {
    }

    /**
     * @return the types mapped in the @PolyJSON annotation of annotatedClass, in declaration order
     */
    public static Set<String> getTypes(Class<?> annotatedClass) {
        return getTypes(annotatedClass, mapping -> true);
    }

    /**
     * @return the types of the mappings, declared in the @PolyJSON annotation of annotatedClass,
     *         that the filter accepts, in declaration order
     */
    public static Set<String> getTypes(Class<?> annotatedClass, Predicate<Mapping> filter) {
        PolyJSON annotation = annotatedClass.getAnnotation(PolyJSON.class);
        if (annotation == null) {
            throw new IllegalArgumentException("Expected " + annotatedClass + " to have PolyJSON() annotation");
        }
        Set<String> types = new LinkedHashSet<>();
        for (Mapping mapping : annotation.value()) {
            if (filter.test(mapping)) {
                types.add(mapping.type());
            }
        }
        return Collections.unmodifiableSet(types);
    }
}
