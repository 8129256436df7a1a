/*
 * Base for runnables tied to a project: it keeps the project key and the loaded runnable, and lets
 * subclasses reset admin-only parameters in a JSON config to their declared defaults.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.apache.log4j.Logger;

public abstract class AbstractDSSRunnable<LoadedDesc extends LoadedRunnable<?>> implements DSSRunnable {
    protected final LoadedDesc loaded;
    protected final String projectKey;

    public AbstractDSSRunnable(String projectKey, LoadedDesc loaded) {
        this.projectKey = projectKey;
        this.loaded = loaded;
    }
    
    /**
     * Mutates config in place and logs once for each admin param in desc, even when config does
     * not hold it.
     */
    protected void forceAdminParamsToDefault(JsonObject config, DSSRunnableDesc desc) {
        for (ParamDesc param: desc.adminParams) {
            logger.info("User is not admin, force param " + param.name + " to its default value");

            // A null default removes the key rather than storing a JSON null; otherwise add
            // overwrites any existing value.
            if (param.defaultValue == null) {
                config.remove(param.name);
            } else {
                config.add(param.name, JSON.toJsonElement(param.defaultValue));
            }
        }
    }
    
    private static Logger logger = Logger.getLogger("dip.runnables.abstract");
}
