/*
 * Holds a plugin's stored settings: permissions, parameter set and app template settings, a JSON
 * config object, the code env name, presets, git config and a CDE exclusion flag, all initialized
 * non-null except codeEnvName.
 */
package com.daltetra.dip.plugins.model;

import com.daltetra.dip.plugins.presets.PluginPreset;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PluginSettings {
	public PermissionItem defaultPermission = new PermissionItem();
    public List<PermissionItem> permissions = new ArrayList<>();
    public List<ParameterSetSettings> parameterSets = Lists.newArrayList();
    public List<AppTemplateSettings> appTemplates = Lists.newArrayList();
    public JsonObject config = new JsonObject();

    // Plugin code env
    public String codeEnvName;

    public List<PluginPreset> presets = Lists.newArrayList();

    /**
     * A new item may view components but is not admin; the copy constructor duplicates all three
     * fields.
     */
    public static class PermissionItem {
        public String group;
        public boolean admin;
        public boolean canViewComponents;

        public PermissionItem() {
            canViewComponents = true;
        }

        public PermissionItem(PermissionItem key) {
            this.group = key.group;
            this.admin = key.admin;
            this.canViewComponents = key.canViewComponents;
        }

        public PermissionItem deepCopy() {
            return new PermissionItem(this);
        }

        /**
         * Looks only at admin, so an item with just canViewComponents set returns false.
         */
        public boolean any() {
            return this.admin;
        }
    }

    public PluginGitConfig gitConfig = new PluginGitConfig();

    public boolean excludedFromCDE = false;

    /**
     * A non-static inner class, so each instance needs an enclosing PluginSettings.
     */
    public class PluginGitConfig {
        public String defaultRemoteName;
    }
}
