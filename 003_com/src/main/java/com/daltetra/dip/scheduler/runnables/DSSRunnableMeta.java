/*
 * Describes one kind of runnable by its type, label and parameters, and builds runnables for a
 * project from a JSON config.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import java.util.List;

public interface DSSRunnableMeta extends IPluginifiedMeta {
    public String getType();
    public String getLabel();
    public DSSRunnable buildRunnable(AuthCtx authCtx, String projectKey, JsonObject config);
    public boolean runOutOfCore();
    public List<ParamDesc> getParams();
    /**
     * Narrows the inherited loaded descriptor to one whose descriptor is a runnable descriptor.
     */
    @Override
    public LoadedRunnable<? extends DSSRunnableDesc> getLoadedDesc();
}
