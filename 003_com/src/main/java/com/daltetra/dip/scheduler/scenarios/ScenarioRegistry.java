/*
 * Static map from scenario type string to its ScenarioMeta. Registering the same type again
 * replaces the earlier meta.
 */
package com.daltetra.dip.scheduler.scenarios;

import com.daltetra.dip.server.SpringUtils;
import com.google.common.collect.Maps;

import java.util.Map;

public class ScenarioRegistry {
    private static final Map<String, ScenarioMeta> library = Maps.newLinkedHashMap();

    public static ScenarioRunner buildRunner(Scenario scenario) {
        ScenarioRunner runner = getMeta(scenario).buildRunner(scenario);
        // Wiring happens after construction, because the runner's @Autowired services are not set
        // by its constructor.
        SpringUtils.getInstance().autowire(runner);
        return runner;
    }

    public static ScenarioMeta getMeta(Scenario scenario) {
        return getMeta(scenario.getType());
    }

    public static synchronized ScenarioMeta getMeta(String type) {
        if (library.containsKey(type)) {
            return library.get(type);
        }
        // An unknown type throws Error, so catch blocks for Exception do not stop it.
        throw new Error("Unknown scenario type " + type);
    }

    public static synchronized void register(ScenarioMeta meta) {
        library.put(meta.getType(), meta);
    }
}
