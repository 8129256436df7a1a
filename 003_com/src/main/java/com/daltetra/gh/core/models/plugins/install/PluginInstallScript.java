/*
 * Models a plugin install script as one of two JSON-polymorphic kinds: an instance action with an
 * id and params, or a Python script file with params. The PolyJSON mappings pick the subclass from
 * each TYPE constant, and accept dispatches to the matching visitor overload, so callers handle
 * each kind without casts.
 */
package com.daltetra.gh.core.models.plugins.install;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * Each type string must match its subclass TYPE constant, so a new subclass needs a mapping here
 * and an overload in the visitor.
 */
@PolyJSON({
        @Mapping(type = PluginInstallScript.InstanceActionPluginInstallScript.TYPE, value = PluginInstallScript.InstanceActionPluginInstallScript.class),
        @Mapping(type = PluginInstallScript.PythonScriptPluginInstallScript.TYPE, value = PluginInstallScript.PythonScriptPluginInstallScript.class),
})
abstract public class PluginInstallScript {
    public abstract void accept(final IPluginInstallScriptVisitor v);

    public static class InstanceActionPluginInstallScript extends PluginInstallScript {
        public static final String TYPE = "INSTANCE_ACTION";
        public String id;
        public JsonObject params;

        @Override
        public void accept(final IPluginInstallScriptVisitor v) {
            v.visit(this);
        }
    }

    public static class PythonScriptPluginInstallScript extends PluginInstallScript {
        public static final String TYPE = "PYTHON_SCRIPT";

        public JsonObject params = new JsonObject();
        public String scriptFile;

        /**
         * The resolved script file, on disk
         */
        public transient File resolvedFile;

        @Override
        public void accept(final IPluginInstallScriptVisitor v) {
            v.visit(this);
        }
    }
}
