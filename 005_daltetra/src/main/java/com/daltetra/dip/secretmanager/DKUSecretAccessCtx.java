/*
 * Describes one request to use a secret: who asks (an AuthCtx or internal use), the access level
 * wanted, a Category and a JSON object of usage details. Callers go through a staged builder. A
 * static entry point fixes the access level, then AuthStep, CategoryStep, FieldStep and FinalStep
 * must be used in that order, because each method returns only the next stage's interface. The
 * builder collects usage keys in upper snake case, and the record constructor rewrites every key
 * through normalizeUsageKey, so a built record only ever holds the normalized form.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;

/**
 * A data context for a secret access to check if the call was allowed.
 *
 * A {@link DKUSecretAccessCtx} is immutable and should be built by using the builder returned by
 * {@link #forDecryption(SecretVisibility)}, {@link #forEncryption()} or {@link #forSecretWrite()}
 *
 * @param authCtx             The optional {@link AuthCtx} that allowed this call. It can be {@code null} if the {@link #internalUsage()} is {@code true}
 * @param internalUsage       Is dss itself using the secret manager code. In this case, the {@link #authCtx()} is always {@code null}.
 * @param accessType          The access needed ({@link SecretVisibility#HIDDEN}, {@link SecretVisibility#VISIBLE} or {@link SecretVisibility#WRITE}).
 * @param category       The category of usage. ie. when the access comes from the CLI, the category would be "CLI"
 * @param usage              Free context to allow admin to understand how a secret is used. To ease logs understanding, as {@link JsonObject} in which the keys are normalized. For example, `PLUGIN_NAME` and `plugin_name` are translated to `pluginName`. Additionally, if a field is all upper case, it 's converted lower case
 */
public record DKUSecretAccessCtx(
        AuthCtx authCtx,
        boolean internalUsage,
        SecretVisibility accessType,
        Category category,
        JsonObject usage
) {

    /**
     * Compact constructor that normalizes the usage JsonObject keys
     */
    public DKUSecretAccessCtx {
        // A null usage fails fast with a NullPointerException; the builder always passes a
        // non-null object.
        Objects.requireNonNull(usage, "usage cannot be null");
        // Keys are copied into a fresh object instead of being renamed in place, so the object
        // passed in keeps its original keys. If two keys normalize to the same name, such as
        // PLUGIN_ID and pluginId, the one iterated later replaces the earlier.
        final JsonObject normalizedUsage = new JsonObject();
        usage.entrySet().forEach(
                e -> normalizedUsage.add(normalizeUsageKey(e.getKey()), e.getValue())
        );
        // Reassigning the compact constructor parameter makes the record field hold the normalized
        // copy.
        usage = normalizedUsage;
    }

    /**
     * Keys without underscores are kept unless they are fully upper case, in which case they are
     * lowered: FIELD gives field, TYPE gives type, and pluginName stays as it is. Keys with
     * underscores become camel case: in CONNECTION_NAME the first word is lowered to connection,
     * the underscore arms the flag, and N stays upper, giving connectionName. Repeated underscores
     * count once (A__B gives aB), and a trailing underscore simply vanishes.
     */
    private static String normalizeUsageKey(String key) {
        if (!key.contains("_")) {
            if (key.equals(key.toUpperCase(Locale.ROOT))) {
                return key.toLowerCase(Locale.ROOT);
            }
            return key;
        }
        final StringBuilder sb = new StringBuilder(key.length());
        boolean uppercase = false;
        for (int i = 0; i < key.length(); i++) {
            final char c = key.charAt(i);
            if (c == '_') {
                // The flag is only armed once something has been appended, so a leading underscore
                // is dropped without capitalizing anything (_ID gives id).
                uppercase = sb.length() > 0;
                continue;
            }
            if (uppercase) {
                sb.append(Character.toUpperCase(c));
                uppercase = false;
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /**
     * Stage after AuthStep. Each method records a category and, through setCategoryAndProperty,
     * its identifying usage value; the multi-argument variants add extra fixed keys.
     */
    public interface CategoryStep {

        FieldStep cluster(String anyOrCloudProvider, String clusterId);

        FieldStep cluster(String anyOrCloudProvider);

        FieldStep connection(String type, String name);

        FieldStep git(String repositoryURL);

        FieldStep webapp(String type);

        FieldStep plugin(String pluginId, String paramName, String presetId, String paramSetId);

        FieldStep cliName(String commandName);

        FieldStep httpEventHandler(String type, String name);

        FieldStep category(Category category);

        FieldStep agentTool(String name, String projectKey);

        FieldStep user(String login);

        FieldStep mailSender(String id);

        FieldStep userSupplier(String id);

        FieldStep fileFormat(String id);

        FieldStep damInfra(String name, String id);
    }

    /**
     * Any number of property calls may come before field, which is the only way to reach
     * FinalStep, so FIELD is always set before build can be called.
     */
    public interface FieldStep {

        FinalStep field(String fieldName);

        FieldStep property(String key, String value);

    }

    public interface FinalStep {
        DKUSecretAccessCtx build();
    }

    /**
     * First stage after an entry point: choose between a caller's AuthCtx and internal use.
     */
    public interface AuthStep {

        CategoryStep authCtx(AuthCtx authCtx);

        CategoryStep internalAdminAuthCtx();
    }

    /**
     * Internal, VISIBLE context in DSS_CORE with field LEGACY. Because category(...) writes no
     * property key, usage ends up holding only field.
     */
    public static DKUSecretAccessCtx legacy() {
        return new DKUSecretAccessCtx.Builder(SecretVisibility.VISIBLE)
                .internalAdminAuthCtx()
                .category(Category.DSS_CORE)
                .field("LEGACY")
                .build();
    }

    /**
     * Decryption allows HIDDEN or VISIBLE and rejects WRITE here, while forEncryption always uses
     * HIDDEN and forSecretWrite uses WRITE.
     */
    public static AuthStep forDecryption(SecretVisibility accessType) {
        if (accessType == SecretVisibility.WRITE) {
            throw new IllegalArgumentException("Cannot use WRITE for decryption");
        }
        return new Builder(accessType);
    }

    public static AuthStep forEncryption() {
        return new Builder(SecretVisibility.HIDDEN);
    }

    public static AuthStep forSecretWrite() {
        return new Builder(SecretVisibility.WRITE);
    }

    /**
     * One mutable object implements every stage and returns itself, so the stage interfaces only
     * restrict which call the compiler allows next. build hands this builder's usage object to the
     * record, which normalizes it into a copy.
     */
    private static class Builder implements AuthStep, CategoryStep, FieldStep, FinalStep {

        private final SecretVisibility accessType;
        private AuthCtx authCtx;
        private boolean internalUsage;
        private Category category;
        private final JsonObject usage = new JsonObject();

        private Builder(SecretVisibility accessType) {
            this.accessType = accessType;
        }

        @Override
        public CategoryStep authCtx(AuthCtx authCtx) {
            // A null AuthCtx here leaves authCtx null and internalUsage false, which
            // DKUSecretsPermissionService denies with the no-auth-ctx principal.
            this.authCtx = authCtx;
            this.internalUsage = false;
            return this;
        }

        @Override
        public CategoryStep internalAdminAuthCtx() {
            // Clearing authCtx keeps the record rule that internal usage has no AuthCtx.
            this.authCtx = null;
            this.internalUsage = true;
            return this;
        }

        /**
         * Writes the category's propertyKey with the given value. It is skipped when the key is
         * null (TO_BE_DEFINED) or the value is null, whereas the extra keys added by the callers
         * below are written unconditionally.
         */
        private FieldStep setCategoryAndProperty(Category cat, String value) {
            this.category = cat;
            if (cat.getPropertyKey() != null && value != null) {
                usage.addProperty(cat.getPropertyKey(), value);
            }
            return this;
        }

        @Override
        public FieldStep cluster(String anyOrCloudProvider) {
            return setCategoryAndProperty(Category.CLUSTER, anyOrCloudProvider);
        }

        @Override
        public FieldStep cluster(String anyOrCloudProvider, String clusterId) {
            setCategoryAndProperty(Category.CLUSTER, anyOrCloudProvider);
            usage.addProperty("CLUSTER_ID", clusterId);
            return this;
        }

        @Override
        public FieldStep connection(String type, String name) {
            setCategoryAndProperty(Category.CONNECTIONS, type);
            usage.addProperty("CONNECTION_NAME", name);
            return this;
        }

        @Override
        public FieldStep git(String repositoryURL) {
            return setCategoryAndProperty(Category.GIT, repositoryURL);
        }

        @Override
        public FieldStep webapp(String type) {
            return setCategoryAndProperty(Category.WEB_APP, type);
        }

        @Override
        public FieldStep plugin(String pluginId, String paramName, String presetId, String paramSetId) {
            setCategoryAndProperty(Category.PLUGINS, pluginId);
            usage.addProperty("PLUGIN_PARAM_NAME", paramName);
            usage.addProperty("PLUGIN_PRESET_ID", presetId);
            usage.addProperty("PLUGIN_PARAM_SET_ID", paramSetId);
            return this;
        }

        @Override
        public FieldStep cliName(String commandName) {
            return setCategoryAndProperty(Category.CLI, commandName);
        }

        @Override
        public FieldStep httpEventHandler(String type, String name) {
            setCategoryAndProperty(Category.HTTP_EVENT_HANDLER, type);
            usage.addProperty("HTTP_EVENT_HANDLER_NAME", name);
            return this;
        }

        @Override
        public FieldStep category(Category category) {
            // Sets only the category; no usage property is written, even when the category has a
            // propertyKey.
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
            return setCategoryAndProperty(Category.USER, login);
        }

        @Override
        public FieldStep mailSender(String id) {
            return setCategoryAndProperty(Category.EMAIL_SENDER, id);
        }

        @Override
        public FieldStep userSupplier(String id) {
            // User suppliers share DSS_CORE, whose property key is USER_SUPPLIER_TYPE.
            return setCategoryAndProperty(Category.DSS_CORE, id);
        }

        @Override
        public FieldStep fileFormat(String id) {
            return setCategoryAndProperty(Category.FILE_FORMAT, id);
        }

        @Override
        public FieldStep damInfra(String type, String id) {
            setCategoryAndProperty(Category.DAM_INFRA, type);
            usage.addProperty("DAM_INFRA_ID", id);
            return this;
        }

        @Override
        public FinalStep field(String fieldName) {
            usage.addProperty("FIELD", fieldName);
            return this;
        }

        @Override
        public FieldStep property(String key, String value) {
            // Free-form keys are normalized too, and a key equal to one already set replaces it.
            usage.addProperty(key, value);
            return this;
        }

        @Override
        public DKUSecretAccessCtx build() {
            // Checked on the raw builder keys, before normalization turns FIELD into field.
            if (!usage.has("FIELD")) {
                throw new IllegalStateException("The 'FIELD' property is mandatory");
            }
            return new DKUSecretAccessCtx(authCtx, internalUsage, accessType, category, usage);
        }
    }

    public enum SecretVisibility {
        HIDDEN, VISIBLE, WRITE
    }

    public enum Category {
        DSS_CORE("USER_SUPPLIER_TYPE"),
        FILE_FORMAT("FILE_FORMAT_TYPE"),
        EMAIL_SENDER("EMAIL_SENDER_TYPE"),
        CLI("CLI_NAME"),
        CONNECTIONS("CONNECTION_TYPE"),
        WEB_APP("WEB_APP_NAME"),
        GIT("GIT_REPO"),
        /**
         * CLUSTER writes under TYPE, which normalization turns into type.
         */
        CLUSTER("TYPE"),
        PLUGINS("PLUGIN_ID"),
        AGENT_TOOL("AGENT_TOOL_NAME"),
        USER("USER_LOGIN"),
        HTTP_EVENT_HANDLER("HTTP_EVENT_HANDLER_TYPE"),
        PUBLIC_API("PUBLIC_API"),
        SECRET_MANAGER("SECRET_MANAGER"),
        DAM_INFRA("DAM_INFRA_TYPE"),
        /**
         * A null propertyKey makes setCategoryAndProperty skip writing a property.
         */
        TO_BE_DEFINED(null);

        private final String propertyKey;

        Category(String propertyKey) {
            this.propertyKey = propertyKey;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }
}
