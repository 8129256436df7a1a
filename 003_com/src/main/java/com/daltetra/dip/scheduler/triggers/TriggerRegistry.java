/*
 * Keeps a process-wide map from trigger type strings to their TriggerMeta, resolves triggers
 * against it and builds Spring-autowired runners. Registration, removal and string lookup are
 * synchronized on the class, so they share one lock over the map.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.custom.UnavailablePluginItemInfo;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Maps;

import java.util.Map;

public class TriggerRegistry {
    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.scheduler.triggers");

    /**
     * Insertion-ordered; registering a type that is already present replaces its meta in place.
     */
    private static final Map<String, TriggerMeta> library = Maps.newLinkedHashMap();

    public static TriggerRunner buildRunner(Scenario scenario, Trigger trigger) {
        TriggerRunner runner = getMeta(trigger).buildRunner(scenario, trigger);
        // Dependencies are injected after the meta has built the runner, so buildRunner needs the
        // Spring instance to be reachable.
        SpringUtils.getInstance().autowire(runner);
        return runner;
    }

    public static TriggerMeta getMeta(Trigger trigger) {
        try {
            return getMeta(trigger.getType());
        } catch (CodedRuntimeException cre) {
            UnavailablePluginItemInfo info = new UnavailablePluginItemInfo(trigger.getType(), null);
            logger.errorV(cre, "(triggerId: %s) Could not find trigger type %s", trigger.id, trigger.getType());
            return new DeletedPythonPluginTriggerMeta(info.pluginId, info.elementId);
        }
    }

    public synchronized static TriggerMeta getMeta(String type) {
        if (library.containsKey(type)) {
            return library.get(type);
        } else if (type.startsWith("pytrigger")) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED,
                    "Unknown trigger type: " + type);
        } else {
            throw new IllegalStateException("Unknown trigger type " + type);
        }
    }

    public synchronized static void register(TriggerMeta meta) {
        library.put(meta.getType(), meta);
    }

    public synchronized static void deregister(String triggerType) {
        library.remove(triggerType);
    }
}
