/*
 * Adapts a loaded Python runnable to the DSSRunnableMeta contract: label and parameter list come
 * from the loaded descriptor, and buildRunnable creates a Spring-autowired PythonDSSRunnable for
 * each call.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PythonRunnableMeta implements DSSRunnableMeta {
    private final LoadedPythonRunnable loaded;

    public PythonRunnableMeta(LoadedPythonRunnable loaded, CustomPythonRunnablesService pythonRunnablesService) {
        this.loaded = loaded;
    }

    @Override
    public String getType() {
        return loaded.getType();
    }

    @Override
    public String getLabel() {
        // A null meta block, or a label that is empty or whitespace-only, falls back to the raw
        // runnableType.
        if (loaded.desc.meta != null && StringUtils.isNotBlank(loaded.desc.meta.label)) {
            return loaded.desc.meta.label;
        } else {
            return loaded.runnableType;
        }
    }
    
    @Override
    public DSSRunnable buildRunnable(AuthCtx authCtx, String projectKey, JsonObject params) {
        DSSRunnable runnable = new PythonDSSRunnable(authCtx, projectKey, loaded, params);
        // Autowiring happens before the runnable is returned, so callers get it with Spring
        // dependencies injected.
        SpringUtils.getInstance().autowire(runnable);
        return runnable;
    }

    @Override
    public boolean runOutOfCore() {
        // Unlike the Java variant, no descriptor flag is consulted; Python runnables always report
        // false.
        return false;
    }

    @Override
    public List<ParamDesc> getParams() {
        // A fresh list holds the admin parameters first, then the regular ones, without removing
        // duplicates.
        List<ParamDesc> allParams = Lists.newArrayList();
        allParams.addAll(loaded.desc.adminParams);
        allParams.addAll(loaded.desc.params);
        return allParams;
    }

    @Override
    public LoadedRunnable<? extends DSSRunnableDesc> getLoadedDesc() {
        return loaded;
    }
}
