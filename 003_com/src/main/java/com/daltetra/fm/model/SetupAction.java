/*
 * Models one configurable setup step for an instance: its type, a free-form JSON parameter object
 * and an enabled flag. A static block registers a custom adapter with the project's JSON utility.
 * On deserialization the adapter rejects a missing type and fills in defaults. canBeReplayed
 * decides from the type and params whether a step may run again.
 */
package com.daltetra.fm.model;

import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SetupAction {
    public static enum SetupActionType {
        RUN_ANSIBLE_TASKS,
        INSTALL_SYSTEM_PACKAGES,
        INSTALL_DSS_PLUGINS_FROM_STORE,
        SETUP_K8S_AND_SPARK,
        SETUP_RUNTIME_DATABASE,
        SETUP_MUS_AUTOCREATE,
        SETUP_UI_CUSTOMIZATION,
        SETUP_MEMORY_SETTINGS,
        SETUP_GRAPHICS_EXPORT,
        ADD_AUTHORIZED_KEY,
        INSTALL_JDBC_DRIVER,
        SETUP_ADVANCED_SECURITY,
        SETUP_INSTANCE_NAME,
        SETUP_SECURE_COOKIES,
        ADD_ENV_VARIABLES,
        ADD_SSH_KEY,
    }

    public SetupAction(SetupActionType type) {
        this.type = type;
    }

    public SetupActionType type;
    public JsonObject params;
    public boolean enabled = true;

    static {
        // Registration runs once, when SetupAction is first initialized, so the adapter is in
        // place only after this class has been loaded.
        JSON.registerAdapter(SetupAction.class, new JSON.Adapter<SetupAction>() {
            @Override
            public SetupAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                // A plain Gson instance binds fields reflectively without this adapter, so this
                // call does not re-enter deserialize.
                SetupAction setupAction = new Gson().fromJson(json, SetupAction.class);
                // Gson maps an unrecognized enum name to null, so both unknown and absent types
                // are rejected here.
                if (setupAction.type == null) {
                    throw new IllegalArgumentException("Unable to create a setup action with unknown or undefined type");
                }
                // Gson bypasses field initializers, so restore the default when the flag is absent
                if (!((JsonObject) json).has("enabled")) {
                    setupAction.enabled = true;
                }
                // Params is null when the key is absent or explicitly null, and an empty object
                // keeps later params.get calls from failing.
                if (setupAction.params == null) {
                    setupAction.params = new JsonObject();
                }
                return setupAction;
            }

            @Override
            public JsonElement serialize(SetupAction task, Type type, JsonSerializationContext ctx) {
                return new Gson().toJsonTree(task);
            }
        });
    }

    public static class SetupActionList extends ArrayList<SetupAction> {
        private static final long serialVersionUID = 1L;
    }

    {
        // Runs before the constructor body, so every SetupAction built in code starts with an
        // empty, non-null params object.
        params = new JsonObject();
    }

    /* System packages and authorized keys can always be replayed; Ansible tasks only when their stage is "after_dss_startup" */
    public boolean canBeReplayed() {
        if (type == SetupActionType.INSTALL_SYSTEM_PACKAGES || type == SetupActionType.ADD_AUTHORIZED_KEY) {
            return true;
        } else if (type == SetupActionType.RUN_ANSIBLE_TASKS) {
            JsonElement jsonStage = params.get("stage");
            // A missing stage becomes null, and equalsIgnoreCase then returns false, so an Ansible
            // task without a stage is not replayable.
            String stage = jsonStage == null ? null : jsonStage.getAsString();
            return "after_dss_startup".equalsIgnoreCase(stage);
        }

        return false;
    }
}
