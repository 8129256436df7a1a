/*
 * Hands out one shared Guava RateLimiter per name, created on first request and kept for the life
 * of the process; synchronized so concurrent callers get the same instance.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.DKUApp;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;

import java.util.HashMap;
import java.util.Map;

public class RateLimiterRegistry {

    private static final Map<String, RateLimiter> map = new HashMap<>();

    public static synchronized RateLimiter forName(String name, double defaultPermitsPerSecond) {
        if (map.containsKey(name)) {
            return map.get(name);
        } else {
            // The configured dku.ratelimiters.<name>.permitsPerSecond overrides the default, and
            // only the first caller's default counts.
            double permitsPerSecond = DKUApp.getParams().getDoubleParam("dku.ratelimiters." + name + ".permitsPerSecond", defaultPermitsPerSecond);
            RateLimiter rl = RateLimiter.create(permitsPerSecond);
            map.put(name, rl);
            return rl;
        }
    }
    
}
