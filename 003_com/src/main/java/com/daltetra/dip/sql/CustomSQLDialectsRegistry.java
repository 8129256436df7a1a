/*
 * Holds one shared, static map from each loaded dialect's type to the dialect, filled and emptied
 * through register and deregister; registering a type again replaces the earlier entry.
 */
package com.daltetra.dip.sql;

import java.util.HashMap;
import java.util.Map;

public class CustomSQLDialectsRegistry {

    private static Map<String, LoadedJavaDialect> dialects = new HashMap<>();

    private CustomSQLDialectsRegistry() {}

    public static void register(LoadedJavaDialect dialect) {
        dialects.put(dialect.getType(), dialect);
    }
    
    public static void deregister(String dialectType) {
        dialects.remove(dialectType);
    }
    
    public static LoadedJavaDialect getDialect(String dialectType) {
        // Missing types raise IllegalArgumentException rather than returning null; call hasDialect
        // first to avoid it.
        if (!dialects.containsKey(dialectType)) {
            throw new IllegalArgumentException("Dialect " + dialectType + " is not loaded.");
        }
        return dialects.get(dialectType);
    }
    
    public static boolean hasDialect(String dialectType) {
    		return dialects.containsKey(dialectType);
    }
}
