/*
 * Keeps a process-wide map from step type to StepMeta, filled by register and deregister. It
 * resolves a step's meta when building runners and when handling a step's JSON.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Maps;

import java.util.Map;

public class StepRegistry {
    /**
     * Keeps insertion order, and register replaces any meta with the same type. Every direct
     * access goes through a synchronized static method.
     */
    private static final Map<String, StepMeta> library = Maps.newLinkedHashMap();
    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.scheduler.steps");
    
    public static StepRunner buildRunner(final Scenario scenario, final Step step) {
        final StepRunner runner = getMeta(step).buildRunner(scenario, step);
        // Spring autowires the runner after the meta creates it.
        SpringUtils.getInstance().autowire(runner);
        return runner;
    }

    /**
     * An unavailable pystep type resolves to a DeletedPythonPluginStepMeta built from the
     * exception's plugin and element ids, so callers still get a meta. Unknown types without the
     * pystep prefix still throw IllegalStateException.
     */
    public static StepMeta getMeta(final Step step) {
        try {
            return getMeta(step.getType());
        } catch(UnavailableDSSObjectException uoe) {
            logger.error("Could not find step type " + step.getType(), uoe);
            return new DeletedPythonPluginStepMeta(uoe.unavailableStepInfo.pluginId, uoe.unavailableStepInfo.elementId);
        }
    }

    public synchronized static StepMeta getMeta(String type) {
        if(library.containsKey(type)) {
            return library.get(type);
        } else {
            if(type.startsWith("pystep")) {
                throw UnavailableDSSObjectException.fromObjectTypeAndType("pystep", type);
            } else {
                throw new IllegalStateException("Unknown step type " + type);
            }
        }
    }

    public synchronized static void register(StepMeta meta) {
        library.put(meta.getType(), meta);
    }

    public synchronized static void deregister(String type) {
        library.remove(type);
    }

}
