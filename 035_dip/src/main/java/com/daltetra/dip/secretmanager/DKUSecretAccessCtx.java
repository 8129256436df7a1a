/*
 * Builds the context record handed to secret encrypt and decrypt calls. It holds an auth ctx, a
 * visibility mode, a category and a JSON usage object of string properties. A static entry point
 * fixes the mode, then a staged builder walks AuthStep, CategoryStep, FieldStep (repeatable) and
 * FinalStep in that order. A single Builder implements every step interface and returns itself
 * from each one, so all steps fill the same usage object. That object becomes the record's usage,
 * and build insists that a FIELD entry is present.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * Data class representing the context of a secret (un)ciphering operation
 */
public record DKUSecretAccessCtx(AuthCtx authCtx, SecretVisibility accessType, Category category, JsonObject usage) {

    /**
     * Only usage is checked. authCtx, accessType and category may be null: internalAdminAuthCtx
     * stores a null auth ctx, and category(null) is accepted.
     */
    public DKUSecretAccessCtx {
        Objects.requireNonNull(usage, "usage cannot be null");
    }

    /**
     * The factories below pair WRITE with encryption only, and HIDDEN or VISIBLE with decryption.
     */
    public enum SecretVisibility {
        HIDDEN,
        VISIBLE,
        WRITE
    }

    /**
     * Only WRITE is rejected here; a null accessType passes the check and is stored in the builder
     * as is.
     */
    public static AuthStep forDecryption(SecretVisibility accessType) {
        if( accessType == SecretVisibility.WRITE ) {
            throw new IllegalArgumentException("Cannot use WRITE for decryption");
        }
        return new Builder(accessType);
    }

    /**
     * Starts a decryption context in 'HIDDEN' mode, for callers that have already verified the secret visibility.
     */
    public static AuthStep forDecryptionWithVisibilityAlreadyVerified() {
        return new Builder(SecretVisibility.HIDDEN);
    }

    /**
     * Encryption contexts always carry WRITE, with no way for the caller to choose another mode.
     */
    public static AuthStep forEncryption() {
        return new Builder(SecretVisibility.WRITE);
    }

    /**
     * Builds a visible context with an internal admin auth ctx, the DSS_CORE category and the "LEGACY" field.
     */
    public static DKUSecretAccessCtx legacy() {
        // Traced through the builder, this yields authCtx null, accessType VISIBLE and category
        // DSS_CORE, with usage {"FIELD":"LEGACY"}, because category() records no
        // USER_SUPPLIER_TYPE entry.
        return new Builder(SecretVisibility.VISIBLE).internalAdminAuthCtx().category(Category.DSS_CORE).field("LEGACY").build();
    }

    /**
     * Each constant carries the usage key under which its helper method stores the main value.
     * TO_BE_DEFINED has a null key, so setCategoryAndProperty adds no property for it.
     */
    public enum Category{
        DSS_CORE("USER_SUPPLIER_TYPE"),
        FILE_FORMAT("FILE_FORMAT_TYPE"),
        EMAIL_SENDER("EMAIL_SENDER_TYPE"),
        CLI("CLI_NAME"),
        CONNECTIONS("CONNECTION_TYPE"),
        WEB_APP("WEB_APP_NAME"),
        GIT("GIT_REPO"),
        CLUSTER("TYPE"),
        PLUGINS("PLUGIN_ID"),
        AGENT_TOOL("AGENT_TOOL_NAME"),
        USER("USER_LOGIN"),
        HTTP_EVENT_HANDLER("HTTP_EVENT_HANDLER_TYPE"),
        TO_BE_DEFINED(null),
        ;
        private final String propertyKey;

        Category(String propertyKey) {
            this.propertyKey = propertyKey;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }

    /**
     * Only reachable after field(), so a context cannot be built without passing through that
     * step.
     */
    public interface FinalStep {
        DKUSecretAccessCtx build();
    }

    /**
     * field() closes the property phase: once it returns FinalStep, property() can no longer be
     * chained.
     */
    public interface FieldStep {
        FinalStep field(String field);

        /**
         * Adds a custom property to the usage
         */
        FieldStep property(String key, String value);

    }

    /**
     * category() sets the category alone. Every other method here also writes that category's key,
     * and some write extra keys such as CLUSTER_ID or CONNECTION_NAME.
     */
    public interface CategoryStep {
        FieldStep category(Category category);

        FieldStep webapp(String name);
        FieldStep cluster(String type);
        FieldStep cluster(String type, String clusterId);
        FieldStep connection(String type, String connectionName);
        FieldStep git(String repo);
        FieldStep plugin(String pluginId, String paramName, String presetId, String paramSetId);
        FieldStep cliName(String name);
        FieldStep httpEventHandler(String type, String name);
        FieldStep agentTool(String name, String projectKey);
        FieldStep user(String login);

        FieldStep mailSender(String type);
        FieldStep userSupplier(String type);
        FieldStep fileFormat(String type);
    }


    /**
     * First step after any static factory; choosing the auth ctx is required before a category can
     * be set.
     */
    public interface AuthStep {
        /**
         * Set a specific auth ctx
         */
        CategoryStep authCtx(AuthCtx authCtx);

        /**
         * Set a null auth ctx specifying that the secret can be accessed by the admin on any of its configuration page
         */
        CategoryStep internalAdminAuthCtx();
    }

    /**
     * Private concrete 'Builder' class implementing all interfaces for the step builder.
     */
    private static class Builder implements AuthStep, CategoryStep, FieldStep, FinalStep {
        /**
         * Fixed at creation by the factory; there is no step that changes it later.
         */
        private final SecretVisibility accessType;
        private AuthCtx authCtx;
        private Category category;
        /**
         * This instance is passed straight into the record, so a second build() call on the same
         * builder gives a record sharing this same object.
         */
        private final JsonObject usage = new JsonObject();

        private Builder(SecretVisibility accessType) {
            this.accessType = accessType;
        }

        @Override
        public CategoryStep authCtx(AuthCtx authCtx) {
            this.authCtx = authCtx;
            return this;
        }

        @Override
        public CategoryStep internalAdminAuthCtx() {
            this.authCtx = null;
            return this;
        }

        /**
         * Example: cluster("x") sets category CLUSTER and usage {"TYPE":"x"}. With a null value
         * the category is still set but no key is written.
         */
        private FieldStep setCategoryAndProperty(Category cat, String value) {
            this.category = cat;
            if (cat.getPropertyKey() != null && value != null) {
                this.usage.addProperty(cat.getPropertyKey(), value);
            }
            return this;
        }

        @Override
        public FieldStep cluster(String type) {
            return setCategoryAndProperty(Category.CLUSTER, type);
        }

        @Override
        public FieldStep cluster(String type, String clusterId) {
            // CLUSTER_ID is added whatever type is; a null clusterId is stored by Gson as JsonNull
            // rather than skipped.
            setCategoryAndProperty(Category.CLUSTER, type);
            usage.addProperty("CLUSTER_ID", clusterId);
            return this;
        }

        @Override
        public FieldStep connection(String type, String connectionName) {
            setCategoryAndProperty(Category.CONNECTIONS, type);
            usage.addProperty("CONNECTION_NAME", connectionName);
            return this;
        }

        @Override
        public FieldStep git(String repo) {
            return setCategoryAndProperty(Category.GIT, repo);
        }

        @Override
        public FieldStep webapp(String name) {
            return setCategoryAndProperty(Category.WEB_APP, name);
        }

        @Override
        public FieldStep plugin(String pluginId, String paramName, String presetId, String paramSetId) {
            // The three extra plugin keys are always written, even when the pluginId itself was
            // null and left out.
            setCategoryAndProperty(Category.PLUGINS, pluginId);

            usage.addProperty("PLUGIN_PARAM_NAME", paramName);
            usage.addProperty("PLUGIN_PRESET_ID", presetId);
            usage.addProperty("PLUGIN_PARAM_SET_ID", paramSetId);
            return this;
        }

        @Override
        public FieldStep cliName(String name) {
            return setCategoryAndProperty(Category.CLI, name);
        }

        @Override
        public FieldStep httpEventHandler(String type, String name) {
            setCategoryAndProperty(Category.HTTP_EVENT_HANDLER, type);
            usage.addProperty("HTTP_EVENT_HANDLER_NAME", name);
            return this;
        }

        @Override
        public FieldStep category(Category category) {
            // Unlike the helper methods, this writes no usage entry, even for categories that have
            // a property key.
            this.category = category;
            return this;
        }

        @Override
        public FieldStep agentTool(String name, String projectKey) {
            setCategoryAndProperty(Category.AGENT_TOOL, name);
            usage.addProperty("AGENT_TOOL_PROJECT_KEY", projectKey);
            return this;
        }

        @Override
        public FieldStep user(String login) {
            return this.setCategoryAndProperty(Category.USER, login);
        }

        @Override
        public FieldStep mailSender(String type) {
            return this.setCategoryAndProperty(Category.EMAIL_SENDER, type);
        }

        @Override
        public FieldStep userSupplier(String type) {
            return this.setCategoryAndProperty(Category.DSS_CORE, type);
        }

        @Override
        public FieldStep fileFormat(String type) {
            return this.setCategoryAndProperty(Category.FILE_FORMAT, type);
        }

        @Override
        public FinalStep field(String field) {
            // Gson replaces an existing key, so this overrides any earlier property("FIELD", ...).
            usage.addProperty("FIELD", field);
            return this;
        }

        @Override
        public FieldStep property(String key, String value) {
            // A custom key may overwrite a category key written earlier, for example "TYPE" after
            // cluster().
            usage.addProperty(key, value);

            return this;
        }

        @Override
        public DKUSecretAccessCtx build() {
            // field(null) still passes this check, because Gson stores the key with a JsonNull
            // value and has() then returns true.
            if(!usage.has("FIELD")) {
                throw new IllegalStateException("The 'FIELD' property is mandatory");
            }
            return new DKUSecretAccessCtx(authCtx, accessType, category, usage);
        }
    }

}
