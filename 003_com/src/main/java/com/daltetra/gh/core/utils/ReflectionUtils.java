package com.daltetra.gh.core.utils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class ReflectionUtils {

    /**
     * Get an object ref from the root object, going down using the path.
     *
     * WARNING
     *
     * Non null objects are assumed to be of only one type amongst :
     * ** Map
     * ** List
     * ** Pojos (public fields only)
     *
     * Type inference based on which type is assignable, in the order of the list.
     *
     * If a null object is found while traversing the path, the search stops and returns null.
     * A missing key, an invalid list index or an unknown field also return null.
     *
     */
    public static Object getObjectFromPath(final Object base, List<String> path) {
        // A null or empty path returns base itself, even when base is null.
        if (CollectionUtils.isEmpty(path)) {
            return base;
        }

        Object currentObject = base;

        for (var pathItem : path) {
            if (currentObject == null) {
                return null;
            }
            // Map is tried before List and public fields, so an object that is both a Map and a
            // List is read as a Map. Keys are looked up by the path string.
            if (Map.class.isAssignableFrom(currentObject.getClass())) {
                var map = (Map<?, ?>) currentObject;
                currentObject = map.get(pathItem);
            } else if (List.class.isAssignableFrom(currentObject.getClass())) {
                int index;
                try {
                    index = Integer.parseInt(pathItem);
                } catch (NumberFormatException e) {
                    return null;
                }
                var list = (List<?>) currentObject;
                // A negative or out-of-range index returns null instead of throwing.
                if (index >= 0 && index < list.size()) {
                    currentObject = list.get(index);
                } else {
                    return null;
                }
            } else {
                Field f;
                try {
                    // getField finds only public fields, inherited ones included.
                    f = currentObject.getClass().getField(pathItem);
                } catch (NoSuchFieldException e) {
                    return null;
                }
                f.setAccessible(true);
                try {
                    currentObject = f.get(currentObject);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }

        return currentObject;
    }

}
