/*
 * Validates names that are sent to Databricks: serving endpoint names, Unity Catalog catalog and
 * schema names, registered model names and experiment names. Each check throws the error that
 * ErrorContext builds on the first rule a value breaks, so the caller never gets a partly checked
 * value. Catalog, schema and experiment checks return the input unchanged so they can be used
 * inline. Both model name checks first run the shared emptiness and length check, then the rules
 * for their own registry.
 */
package com.daltetra.dip.externalinfras.databricks;

import com.daltetra.dip.externalinfras.ExternalInfrasInputValidator;
import com.daltetra.dip.utils.ErrorContext;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatabricksInputValidator extends ExternalInfrasInputValidator {
    /**
     * The name must start and end with a letter or digit, with word characters or hyphens between
     * them. For example "my-endpoint" and "a" pass, while "-abc" and "abc-" fail.
     */
    private static final Pattern DATABRICKS_ENDPOINT_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9]([\\w-]{0,61}[a-zA-Z0-9])?$"); // 63 characters max
    public static final int DATABRICKS_ENDPOINT_NAME_MAX_LENGTH = 63;
    /**
     * The trailing character class allows one to 63 characters and does not include a dot.
     */
    private static final Pattern DATABRICKS_WORKSPACE_MODEL_NAME_PATTERN = Pattern.compile("^(?!.*(/.:\\s))[\\p{L}\\d-_]{1,63}$"); // 63 characters max
    /**
     * Requires at least two dots before the last segment, as in "main.default.my_model", and
     * limits that last segment like the workspace pattern.
     */
    private static final Pattern DATABRICKS_UNITY_CATALOG_MODEL_NAME_PATTERN = Pattern.compile("^(?!.*(/.:\\s)).+\\..+\\.[\\p{L}\\d-_]{1,63}$"); // Same as above, prefixed with catalog.schema
    private static final int DATABRICKS_SERVED_MODEL_NAME_MAX_LENGTH = 63;
    private static final int DATABRICKS_EXPERIMENT_NAME_MAX_LENGTH = 500;

    public static void validateEndpointName(@Nullable String endpointName) {
        if (StringUtils.isEmpty(endpointName)) {
            throw ErrorContext.iae("Databricks endpoint name should not be empty.");
        }
        // The length is checked before the pattern, so an overlong name gets the length message
        // even though the pattern's own bound would also reject it.
        if (endpointName.length() > DATABRICKS_ENDPOINT_NAME_MAX_LENGTH) {
            throw ErrorContext.iaef("Databricks endpoint name exceeds max length of %d characters: %s", DATABRICKS_ENDPOINT_NAME_MAX_LENGTH, endpointName);
        }
        if (!matches(DATABRICKS_ENDPOINT_NAME_PATTERN, endpointName)) {
            throw ErrorContext.iaef("Invalid Databricks endpoint name: '%s'", endpointName);
        }
    }

    /**
     * Only rejects null or "" and does not check the characters in the name.
     */
    @NonNull
    public static String validateCatalogName(@Nullable String name) {
        if (StringUtils.isEmpty(name)) {
            throw ErrorContext.iae("Databricks Unity Catalog catalog name should not be empty.");
        }
        return name;
    }

    @NonNull
    public static String validateSchemaName(@Nullable String name) {
        if (StringUtils.isEmpty(name)) {
            throw ErrorContext.iae("Databricks Unity Catalog schema name should not be empty.");
        }
        return name;
    }

    /**
     * The 63-character limit counts the whole string, so for Unity Catalog names the catalog and
     * schema prefix uses part of it: "main.default.model" counts as 18 characters.
     */
    private static void validateServedModelName(@NonNull String name) {
        if (StringUtils.isEmpty(name)) {
            throw ErrorContext.iae("Databricks served model name should not be empty.");
        }
        if (name.length() > DATABRICKS_SERVED_MODEL_NAME_MAX_LENGTH) {
            throw ErrorContext.iaef("Databricks served model name exceeds max length of %d characters: %s", DATABRICKS_SERVED_MODEL_NAME_MAX_LENGTH, name);
        }
    }

    public static void validateWorkspaceRegistryModelName(@NonNull String name) {
        validateServedModelName(name);
        // Rejects dotted names here with a specific message before the more general pattern runs.
        if (name.contains(".")) {
            throw ErrorContext.iaef("Databricks Workspace Registry model names shouldn't contain dots: '%s'", name);
        }
        if (!matches(DATABRICKS_WORKSPACE_MODEL_NAME_PATTERN, name)) {
            throw ErrorContext.iaef("Invalid Databricks Workspace Registry model name: '%s'", name);
        }
    }

    public static void validateUnityCatalogModelName(@NonNull String name) {
        validateServedModelName(name);
        // Only screens out names that have no dot. A name such as "main.my_model" passes this step
        // and is then rejected by the pattern, which needs three segments.
        if (!name.contains(".")) {
            throw ErrorContext.iaef("Databricks Unity Catalog model name doesn't meet the required format '<catalog-name>.<schema-name>.<model-name>': '%s'", name);
        }
        if (!matches(DATABRICKS_UNITY_CATALOG_MODEL_NAME_PATTERN, name)) {
            throw ErrorContext.iaef("Invalid Databricks Unity Catalog model name: '%s'", name);
        }
    }

    @NonNull
    public static String validateExperimentName(@Nullable String name) {
        // Uses isBlank, unlike the other checks, so a name that is only whitespace is rejected. A
        // name that passes is returned untrimmed.
        if (StringUtils.isBlank(name)) {
            throw ErrorContext.iae("Databricks experiment name should not be empty.");
        }
        if (name.length() > DATABRICKS_EXPERIMENT_NAME_MAX_LENGTH) {
            throw ErrorContext.iaef("Databricks experiment name exceeds max length of %d characters: %s", DATABRICKS_EXPERIMENT_NAME_MAX_LENGTH, name);
        }
        return name;
    }
}
