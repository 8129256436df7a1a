package com.daltetra.dip.logging;

import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LimitedLogFactory {

    public static final int DEFAULT_LIMIT = 100;
    public static final String CONF_PREFIX = "logging.limit.";
    public static final String SPARK_CONF = "spark.dku.limitedLogs";

    /**
     * Guarded by its own monitor. A null value marks a limit that failed to parse.
     */
    private static final Map<String, Long> REGISTRY = new HashMap<>();

    public static LimitedLogContext get(Logger logger, String id) {
        return get(logger, id, Level.DEBUG);
    }
    
    /**
     * The limit is fixed when the context is created, so later configure calls leave existing
     * contexts unchanged. A missing, null or non-positive entry falls back to DEFAULT_LIMIT.
     */
    public static LimitedLogContext get(Logger logger, String id, Level level) {
        long limit = DEFAULT_LIMIT;
        synchronized (REGISTRY) {
            if (REGISTRY.containsKey(id)) {
                if (REGISTRY.get(id) == null) {
                    logger.info("NaN limited logger " + id + ", defaulting to " + limit);
                } else if (REGISTRY.get(id) <= 0) {
                    logger.info("Limited logger " + id + " <= 0, defaulting to " + limit);
                } else {
                    limit = REGISTRY.get(id);
                }
            }
        }
        return new LimitedLogContext(logger, limit, level);
    }

    /** 
     * Configures the registry from properties. Only keys starting with "logging.limit." are used;
     * they are registered under the rest of the key, with the parsed value as limit.
     * Invalid limits are registered as NULL. For example, "logging.limit.a = text" gives the entry:
     *   "a -> NULL".
     */
    public static void configure(Properties conf) {
        for (final String name : conf.stringPropertyNames()) {
            if (!name.startsWith(CONF_PREFIX)) continue;
            final String value = conf.getProperty(name);
            Long limit;
            try {
                limit = Long.parseLong(value);
            } catch (NumberFormatException nfe) {
                limit = null;
            }
            // "logging.limit.a = 50" registers "a" with limit 50.
            register(name.substring(CONF_PREFIX.length()), limit);
        }
    }

    public static void configure(String json) {
        Map<String, Long> map = JSON.parse(json, new TypeToken<Map<String, Long>>(){});
        // Entries are merged; ids absent from the JSON keep their previous limits, and a JSON null
        // registers null.
        for (String id: map.keySet()) {
            register(id, map.get(id));
        }
    }

    /** 
     * Returns the current internal registry as a JSON string.
     */
    public static String toJSON() {
        synchronized (REGISTRY) {
            return JSON.toJsonObject(REGISTRY).toString();
        }
    }

    private static void register(String id, @Nullable Long limit) {
        synchronized (REGISTRY) {
            REGISTRY.put(id, limit);
        }
    }
}
