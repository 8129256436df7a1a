/*
 * Global registry of check types keyed by their type string, with both methods synchronized on the
 * class. Registering a second type with the same string replaces the first.
 */
package com.daltetra.dip.metrics.checks;

import com.google.common.collect.Maps;

import java.util.Map;

public abstract class CheckType {
    public String type;

    public String getType() {
        return type;
    }

    public abstract CheckMetadata getMeta();

    private static final Map<String, CheckType> types = Maps.newHashMap();

    public static synchronized void register(CheckType checkType) {
        types.put(checkType.getType(), checkType);
    }

    public static synchronized CheckType getCheckType(String type) {
        return types.get(type);
    }
}
