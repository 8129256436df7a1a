package com.daltetra.dip.utils;

import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Stream collectors.
 */
public class CollectorUtils {

    /** Collects map entries into a map (a duplicate key is an error) */
    public static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> toMap() {
        return Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue);
    }
}
