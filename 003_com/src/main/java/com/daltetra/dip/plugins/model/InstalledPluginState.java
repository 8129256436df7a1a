/*
 * Plain data holder for a plugin's recorded state: a list of action records and a Git state block,
 * both preset to empty instances.
 */
package com.daltetra.dip.plugins.model;

import java.util.ArrayList;
import java.util.List;

public class InstalledPluginState {
    public static final String FILENAME = "state.json";

    public static enum PluginActionType {
        INSTALL,
        UPGRADE,
        INSTALLED_DEPS_PYTHON,
        INSTALLED_DEPS_R,
        INSTALLED_DEPS_CUSTOM
    }

    public static class PluginActionRecord {
        public long ts;
        public PluginActionType action;
        public String user;
    }

    public static class PluginGitState {
        public boolean enabled;
        public String repository;
        public String path;
        public String checkout;
    }

    /**
     * Starts as an empty list rather than null, so records can be appended without a null check.
     */
    public List<PluginActionRecord> actions = new ArrayList<>();
    public PluginGitState gitState = new PluginGitState();
}
