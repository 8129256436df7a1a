/*
 * A mutable preset that names a type and carries permissions and two JSON config objects. The
 * no-argument constructor creates every collection and object, so fresh presets never hold null
 * there.
 */
package com.daltetra.dip.plugins.presets;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PluginPreset {
    public String type;
    public String name;
    public String description;

    public String owner;

    public PermissionItem defaultPermission;
    public List<PluginPreset.PermissionItem> permissions;

    public JsonObject pluginConfig;
    public JsonObject config;

    public PluginPreset() {
        permissions = new ArrayList<>();
        pluginConfig = new JsonObject();
        config = new JsonObject();
        defaultPermission = new PermissionItem();
    }

    public static class PermissionItem {
        public boolean use;
        public String group;

        public PermissionItem() {}

        /**
         * Copies both fields, and group is a String shared with the source, so the copy stands on
         * its own.
         */
        public PermissionItem(PermissionItem other) {
            group = other.group;
            use = other.use;
        }

        public PermissionItem deepCopy() {
            return new PermissionItem(this);
        }

        /**
         * Reflects only the use flag; group plays no part.
         */
        public boolean any() {
            return use;
        }
    }

}
