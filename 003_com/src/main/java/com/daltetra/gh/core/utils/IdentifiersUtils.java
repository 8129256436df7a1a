/*
 * Creates and checks string identifiers made of a short type prefix and human-readable segments
 * joined by dots. Each builder validates every caller-supplied segment with isValidHumanReadableId
 * and throws ValidationException on the first bad one. It then joins the prefix, an optional
 * source segment, an optional plugin id and the identifier through buildMultiPartsId. Validators
 * split an id back into segments. Blueprint, blueprint version, custom page, action and migration
 * path ids go through isValidMultiSourceId, which accepts two to four segments. Artifact, role and
 * time series ids go through isValid2PartsId, which allows only prefix and identifier, and the
 * getSource and getIdentifier methods validate before reading segments.
 */
package com.daltetra.gh.core.utils;

import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.j2ts.annotations.UIModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.directory.api.util.Strings;
import org.jspecify.annotations.Nullable;

/**
 * Identifiers utils
 * <p>
 * Builds and validates dot-separated, prefixed identifiers.
 * Multi-source ids are either "prefix.id" (custom), "prefix.system.id" or "prefix.plugin.pluginId.id".
 * <p>
 * note:
 * Blueprint ids use the "bp.*" prefix
 * Blueprint version ids use the "bv.*" prefix
 * Custom page ids use the "cp.*" prefix
 */
public class IdentifiersUtils {
    /**
     * Also used as the split character set when parsing; since HUMAN_READABLE_ID_REGEXP forbids
     * dots inside a segment, splitting a built id gives back the parts it was joined from.
     */
    public static final String SEPARATOR = ".";
    public static final String BLUEPRINT_PREFIX = "bp";
    public static final String BLUEPRINT_VERSION_PREFIX = "bv";
    public static final String ARTIFACT_PREFIX = "ar";
    public static final String UPLOADED_FILE_PREFIX = "uf";
    public static final String ROLE_PREFIX = "ro";
    public static final String TIME_SERIES_PREFIX = "ts";
    public static final String CUSTOM_PAGE_PREFIX = "cp";
    public static final String BLUEPRINT_VERSION_MIGRATION_PATH_PREFIX = "mp";
    public static final String INSTANCE_ACTION_PREFIX = "ac";
    /**
     * Derived from the enum name, so the segment builders write ("system") is the same text that
     * isValidMultiSourceId upper-cases and passes to ItemSource.valueOf; PLUGIN_PREFIX below works
     * the same way.
     */
    public static final String SYSTEM_PREFIX = ItemSource.SYSTEM.name().toLowerCase();
    public static final String PLUGIN_PREFIX = ItemSource.PLUGIN.name().toLowerCase();
    /**
     * String.matches requires the whole string to fit, so an identifier must be non-empty and hold
     * only ASCII letters, digits, hyphens and underscores; a dot or a space makes it invalid.
     */
    public static final String HUMAN_READABLE_ID_REGEXP = "[a-zA-Z0-9-_]+";

    /**
     * SYSTEM and PLUGIN appear as the second segment of three- and four-part ids, while CUSTOM is
     * never written as a segment and is reported only for two-part ids, so a literal "custom"
     * second segment is rejected.
     */
    @UIModel
    public enum ItemSource {
        SYSTEM,
        PLUGIN,
        CUSTOM
    }

    /**
     * Build a blueprint id
     *
     */
    public static String buildBlueprintIdForSystem(String identifier) {
        // Rejecting null, empty or dotted identifiers keeps the result parseable: "my-bp" becomes
        // "bp.system.my-bp", which isValidBlueprintId accepts.
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint ID: " + identifier);
        }
        return buildMultiPartsId(
                BLUEPRINT_PREFIX,
                SYSTEM_PREFIX,
                identifier
        );
    }

    /**
     * Build a blueprint id
     *
     */
    public static String buildBlueprintIdForPlugin(String pluginId, String identifier) {
        // Both segments are checked before joining, since a plugin id containing a dot would add a
        // fifth segment; plugin "p1" with id "x" gives "bp.plugin.p1.x".
        if (!isValidHumanReadableId(pluginId)) {
            throw new ValidationException("Invalid plugin ID: " + pluginId);
        }
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint ID: " + identifier);
        }
        return buildMultiPartsId(
                BLUEPRINT_PREFIX,
                PLUGIN_PREFIX,
                pluginId,
                identifier
        );
    }

    /**
     * Build a blueprint id
     *
     */
    public static String buildBlueprintIdForCustom(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint ID: " + identifier);
        }
        // Custom ids carry no source segment: "x" becomes "bp.x", which getSourceFromBlueprintId
        // reports as CUSTOM.
        return buildMultiPartsId(BLUEPRINT_PREFIX, identifier);
    }

    /**
     * Build a blueprint version id
     *
     */
    public static String buildBlueprintVersionIdForSystem(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint version ID: " + identifier);
        }
        return buildMultiPartsId(
                BLUEPRINT_VERSION_PREFIX,
                SYSTEM_PREFIX,
                identifier
        );
    }

    /**
     * Build a blueprint version id
     *
     */
    public static String buildBlueprintVersionIdForPlugin(String pluginId, String identifier) {
        if (!isValidHumanReadableId(pluginId)) {
            throw new ValidationException("Invalid plugin ID: " + pluginId);
        }
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint version ID: " + identifier);
        }
        return buildMultiPartsId(
                BLUEPRINT_VERSION_PREFIX,
                PLUGIN_PREFIX,
                pluginId,
                identifier
        );
    }

    /**
     * Build a blueprint version id
     *
     */
    public static String buildBlueprintVersionIdForCustom(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint version ID: " + identifier);
        }
        return buildMultiPartsId(BLUEPRINT_VERSION_PREFIX, identifier);
    }

    /**
     * Build a custom page id
     *
     */
    public static String buildCustomPageIdForSystem(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid custom page ID: " + identifier);
        }
        return buildMultiPartsId(
                CUSTOM_PAGE_PREFIX,
                SYSTEM_PREFIX,
                identifier
        );
    }

    /**
     * Build a custom page id
     *
     */
    public static String buildCustomPageIdForPlugin(String pluginId, String identifier) {
        if (!isValidHumanReadableId(pluginId)) {
            throw new ValidationException("Invalid plugin ID: " + pluginId);
        }
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid custom page version ID: " + identifier);
        }
        return buildMultiPartsId(
                CUSTOM_PAGE_PREFIX,
                PLUGIN_PREFIX,
                pluginId,
                identifier
        );
    }

    /**
     * Build a custom page id
     *
     */
    public static String buildCustomPageIdForCustom(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid custom page ID: " + identifier);
        }
        return buildMultiPartsId(CUSTOM_PAGE_PREFIX, identifier);
    }

    /**
     * Build a blueprint version migration path id
     *
     */
    public static String buildMigrationPathId(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint version migration path ID: " + identifier);
        }
        // Only the two-part custom form is built here, although
        // isValidBlueprintVersionMigrationPathId also accepts system and plugin forms.
        return buildMultiPartsId(BLUEPRINT_VERSION_MIGRATION_PATH_PREFIX, identifier);
    }

    /**
     * Returns true if the blueprint id is valid (regardless of its source)
     */
    public static boolean isValidBlueprintId(String blueprintId) {
        return isValidMultiSourceId(blueprintId, BLUEPRINT_PREFIX);
    }

    /**
     * Throws ValidationException instead of returning false when blueprintId is not a valid
     * blueprint id at all, because getSourceFromBlueprintId validates first.
     */
    public static boolean isValidCustomBlueprintId(String blueprintId) {
        return getSourceFromBlueprintId(blueprintId) == ItemSource.CUSTOM;
    }

    public static boolean isValidPluginBlueprintId(String blueprintId, String pluginId) {
        // The source check runs first, so a malformed id throws there; the second check then
        // compares the plugin segment. With a null pluginId any plugin passes: "bp.plugin.p1.x"
        // returns true for null, true for "p1" and false for "p2".
        return getSourceFromBlueprintId(blueprintId) == ItemSource.PLUGIN
                && isValidMultiSourceId(blueprintId, BLUEPRINT_PREFIX, pluginId);
    }

    /**
     * Returns true if the blueprint version id is valid (regardless of its source)
     */
    public static boolean isValidBlueprintVersionId(String blueprintVersionId) {
        return isValidMultiSourceId(blueprintVersionId, BLUEPRINT_VERSION_PREFIX);
    }

    public static boolean isValidCustomBlueprintVersionId(String blueprintVersionId) {
        return getSourceFromBlueprintVersionId(blueprintVersionId) == ItemSource.CUSTOM;
    }

    public static boolean isValidPluginBlueprintVersionId(String blueprintVersionId, String pluginId) {
        // Same two-step check as for blueprints, against the "bv" prefix; malformed input throws
        // from the source lookup.
        return getSourceFromBlueprintVersionId(blueprintVersionId) == ItemSource.PLUGIN
                && isValidMultiSourceId(blueprintVersionId, BLUEPRINT_VERSION_PREFIX, pluginId);
    }

    /**
     * Returns true if the custom page id is valid (regardless of its source)
     */
    public static boolean isValidCustomPageId(String customPageId) {
        return isValidMultiSourceId(customPageId, CUSTOM_PAGE_PREFIX);
    }

    public static boolean isValidCustomCustomPageId(String customPageId) {
        return getSourceFromCustomPageId(customPageId) == ItemSource.CUSTOM;
    }

    public static boolean isValidPluginCustomPageId(String customPageId, String pluginId) {
        return getSourceFromCustomPageId(customPageId) == ItemSource.PLUGIN
                && isValidMultiSourceId(customPageId, CUSTOM_PAGE_PREFIX, pluginId);
    }

    /**
     * A null pluginId returns false here instead of matching every plugin. No separate source
     * check is needed, because isValidMultiSourceId with a non-null plugin id accepts only
     * four-part plugin ids, so "ac.x" and "ac.system.x" both fail.
     */
    public static boolean isValidPluginActionId(String actionId, String pluginId) {
        return pluginId != null && isValidMultiSourceId(actionId, INSTANCE_ACTION_PREFIX, pluginId);
    }

    /**
     * An invalid action id makes getSourceFromActionId throw ValidationException rather than yield
     * false.
     */
    public static boolean isValidCustomActionId(String actionId) {
        return getSourceFromActionId(actionId) == ItemSource.CUSTOM;
    }

    public static boolean isValidCustomBlueprintVersionMigrationPathId(String migrationPathId) {
        return getSourceFromBlueprintVersionMigrationPathId(migrationPathId) == ItemSource.CUSTOM;
    }

    public static boolean isValidBlueprintVersionMigrationPathId(String migrationPathId) {
        return isValidMultiSourceId(migrationPathId, BLUEPRINT_VERSION_MIGRATION_PATH_PREFIX);
    }

    public static boolean isValidPluginBlueprintVersionMigrationPathId(String migrationPathId, String pluginId) {
        // Invalid ids throw from the source lookup before the plugin segment is compared.
        return getSourceFromBlueprintVersionMigrationPathId(migrationPathId) == ItemSource.PLUGIN && isValidMultiSourceId(migrationPathId, BLUEPRINT_VERSION_MIGRATION_PATH_PREFIX, pluginId);
    }

    public static boolean isValidTimeSeriesId(String timeSeriesId) {
        // Only "ts.<id>" passes; "ts.system.x" has three elements and fails.
        return isValid2PartsId(TIME_SERIES_PREFIX, timeSeriesId);
    }

    public static boolean isValidHumanReadableId(String identifier) {
        // Null is handled before matches is called on it; every builder relies on this to turn a
        // null identifier into a ValidationException.
        if (identifier == null) {
            return false;
        }

        return identifier.matches(HUMAN_READABLE_ID_REGEXP);
    }

    public static void validateThatIsHumanReadableId(String humanReadableId, String what) {
        // Passes the check result and a template whose two %s slots receive what and the offending
        // id, in that order, to ValidatorUtils.validateThat.
        ValidatorUtils.validateThat(isValidHumanReadableId(humanReadableId),
                "%s is invalid `%s`, must be composed of a non-empty sequence of alphanumeric or _ or - characters.",
                what, humanReadableId);
    }

    private static boolean isValidMultiSourceId(String itemId, String prefix) {
        // A null pluginId means no plugin constraint: two-part and system ids may pass, and plugin
        // ids pass for any plugin.
        return isValidMultiSourceId(itemId, prefix, null);
    }

    /**
     * Validate id based on the provided prefix, allowed source types and pluginId
     * Example of ids to accept or denied
     * if we consider prefix "bv":
     * "bv" : denied
     * "bv.1.2" : denied
     * "bp.system.id": denied
     * "bv.plugin" : accepted
     * "bv.system.id" : accepted
     * "bv.custom.id" : denied
     * "bv.custom.id.1" : denied
     * "bv.system.id.2" : denied
     * "bv.plugin.id.1" : accepted
     * "bv.plugin.id.select.10" : denied
     * and if we consider prefix "ar":
     * "ar" : denied
     * "ar.a6243fbb-b22d-406a-b39b-cc5bb173b3f5" : accepted
     * "ar.system.a6243fbb-b22d-406a-b39b-cc5bb173b3f5" : accepted
     */
    private static boolean isValidMultiSourceId(String itemId, String prefix, @Nullable String pluginId) {
        // Blank input (null, empty or whitespace only) is rejected before splitting.
        if (StringUtils.isBlank(itemId)) {
            return false;
        }

        // StringUtils.split treats runs of dots as one separator and yields no empty elements, so
        // the length checks below count only non-empty segments.
        String[] elements = StringUtils.split(itemId, SEPARATOR);

        // Two segments mean prefix.id, three mean prefix.system.id and four mean
        // prefix.plugin.pluginId.id; any other count fits none of these.
        if (elements.length < 2 || 4 < elements.length) {
            return false;
        }

        // For example, "bp.system.x" fails here when prefix is "bv".
        if (!Strings.equals(elements[0], prefix)) {
            return false;
        }

        // Every segment, including prefix and source, must match the human-readable pattern, so a
        // segment with a space or other disallowed character rejects the whole id.
        for (String el : elements) {
            if (!isValidHumanReadableId(el)) {
                return false;
            }
        }

        // A two-part id is custom and has no plugin, so it is valid only when no plugin id was
        // requested; "bv.plugin" passes because "plugin" is just the identifier.
        if (elements.length == 2) {
            return pluginId == null;
        }

        try {
            // Upper-casing maps the lower-case segment written by builders to its constant; a
            // segment naming no constant, such as "1" in "bv.1.2", makes valueOf throw, which is
            // caught below.
            var itemSource = ItemSource.valueOf(elements[1].toUpperCase());
            boolean z;
            // SYSTEM needs exactly three segments and no requested plugin. PLUGIN needs four, and
            // a given plugin id must equal the third segment case-sensitively. CUSTOM falls to
            // default and fails.
            z = switch (itemSource) {
                case SYSTEM -> pluginId == null && elements.length == 3;
                case PLUGIN -> elements.length == 4 && (pluginId == null || pluginId.equals(elements[2]));
                default -> false;
            };

            return z;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Returns the id part at the last position
     * So, "bp.system.my-blueprint-id" -> "my-blueprint-id"
     */
    public static String getIdentifierFromBlueprintId(String blueprintId) {
        // Validation guarantees at least two segments, so the last index exists: "bp.x" and
        // "bp.plugin.p1.x" both give "x".
        if (!isValidBlueprintId(blueprintId)) {
            throw new ValidationException("Invalid blueprint ID: " + blueprintId);
        }
        String[] elements = StringUtils.split(blueprintId, SEPARATOR);
        return elements[elements.length - 1];
    }

    /**
     * Returns an action id composed of ac.{actionId}
     */
    public static String buildInstanceActionId(String identifier) {
        // Produces only the two-part form, which getSourceFromActionId reports as CUSTOM.
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid action ID: " + identifier);
        }
        return buildMultiPartsId(INSTANCE_ACTION_PREFIX, identifier);
    }

    /**
     * Returns the id part at the last position
     * So, "bv.plugin.my-plugin-id.3" -> "3"
     */
    public static String getIdentifierFromBlueprintVersionId(String blueprintVersionId) {
        if (!isValidBlueprintVersionId(blueprintVersionId)) {
            throw new ValidationException("Invalid blueprint version ID: " + blueprintVersionId);
        }
        String[] elements = StringUtils.split(blueprintVersionId, SEPARATOR);
        return elements[elements.length - 1];
    }

    /**
     * Returns the source of the blueprint id
     * <p>
     * Example:
     * "bp.system.3" -> "system"
     * "bp.plugin.my-plugin-id.3" -> "plugin"
     * "bp.3" -> "custom"
     */
    public static ItemSource getSourceFromBlueprintId(String blueprintId) {
        // Validating first ensures any source segment names a known constant, so the parsing
        // helper cannot throw.
        if (!isValidBlueprintId(blueprintId)) {
            throw new ValidationException("Invalid blueprint ID: " + blueprintId);
        }
        return getItemSourceFromMultiSourceId(blueprintId);
    }

    /**
     * Returns the source of the blueprint version id
     * <p>
     * Example:
     * "bv.system.3" -> "system"
     * "bv.plugin.my-plugin-id.3" -> "plugin"
     * "bv.3" -> "custom"
     */
    public static ItemSource getSourceFromBlueprintVersionId(String blueprintVersionId) {
        if (!isValidBlueprintVersionId(blueprintVersionId)) {
            throw new ValidationException("Invalid blueprint version ID: " + blueprintVersionId);
        }
        return getItemSourceFromMultiSourceId(blueprintVersionId);
    }

    /**
     * Returns the source of the customPage id
     * <p>
     * Example:
     * "cp.system.my-custom-page-id" -> "system"
     * "cp.plugin.my-plugin-id.my-custom-page-id" -> "plugin"
     */
    public static ItemSource getSourceFromCustomPageId(String customPageId) {
        // A two-part id such as "cp.x" is valid too and yields CUSTOM.
        if (!isValidCustomPageId(customPageId)) {
            throw new ValidationException("Invalid custom page ID: " + customPageId);
        }
        return getItemSourceFromMultiSourceId(customPageId);
    }

    public static ItemSource getSourceFromActionId(String actionId) {
        if (!isValidActionId(actionId)) {
            throw new ValidationException("Invalid action ID: " + actionId);
        }
        return getItemSourceFromMultiSourceId(actionId);
    }

    public static ItemSource getSourceFromBlueprintVersionMigrationPathId(String blueprintVersionMigrationPathId) {
        if (!isValidBlueprintVersionMigrationPathId(blueprintVersionMigrationPathId)) {
            throw new ValidationException("Invalid blueprint version migration path ID: " + blueprintVersionMigrationPathId);
        }
        return getItemSourceFromMultiSourceId(blueprintVersionMigrationPathId);
    }

    /**
     * Relies on the caller having validated itemId; for an unvalidated id whose second segment
     * names no constant, valueOf would throw IllegalArgumentException.
     */
    private static ItemSource getItemSourceFromMultiSourceId(String itemId) {
        String[] elements = StringUtils.split(itemId, SEPARATOR);
        // Two-part ids carry no source segment and are custom
        if (elements.length == 2) {
            return ItemSource.CUSTOM;
        }
        // For three and four segments the second is the source, so "bv.plugin.p1.3" yields PLUGIN.
        String source = elements[1].toUpperCase();
        return ItemSource.valueOf(source);
    }

    /**
     * No validator for uploaded file ids exists in this class; a valid identifier "f1" gives
     * "uf.f1".
     */
    public static String buildUploadedFileId(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid uploaded file ID: " + identifier);
        }
        return buildMultiPartsId(UPLOADED_FILE_PREFIX, identifier);
    }

    public static String buildTimeSeriesId(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid time series ID: " + identifier);
        }
        return buildMultiPartsId(TIME_SERIES_PREFIX, identifier);
    }

    public static String buildArtifactId(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid artifact ID: " + identifier);
        }
        return buildMultiPartsId(ARTIFACT_PREFIX, identifier);
    }

    public static boolean isValidActionId(String actionId) {
        // Accepts all three forms, while buildInstanceActionId builds only the two-part one.
        return isValidMultiSourceId(actionId, INSTANCE_ACTION_PREFIX);
    }

    public static boolean isValidArtifactId(String artifactId) {
        return isValid2PartsId(ARTIFACT_PREFIX, artifactId);
    }

    /**
     * Returns a human readable id composed of ro.{roleId}
     */
    public static String buildRoleId(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid role ID: " + identifier);
        }
        return buildMultiPartsId(ROLE_PREFIX, identifier);
    }

    /**
     * Returns whether or not the roleId is valid
     * i.e roleId should be in the format ro.id
     */
    public static boolean isValidRoleId(String roleId) {
        return isValid2PartsId(ROLE_PREFIX, roleId);
    }

    /**
     * Return a concatenation of the input strings
     */
    public static String buildMultiPartsId(String... parts) {
        // Parts are not validated here, so callers check them first; with no arguments the result
        // is an empty string.
        return String.join(IdentifiersUtils.SEPARATOR, parts);
    }

    /**
     * Stricter than isValidMultiSourceId: exactly prefix and identifier, so "ro.admin" passes
     * while "ro.system.admin" fails.
     */
    private static boolean isValid2PartsId(String expectedPrefix, String prefixedId) {
        if (StringUtils.isBlank(prefixedId)) {
            return false;
        }

        var elements = StringUtils.split(prefixedId, IdentifiersUtils.SEPARATOR);

        if (elements.length != 2) {
            return false;
        }

        if (!Strings.equals(elements[0], expectedPrefix)) {
            return false;
        }

        // Only the identifier is pattern-checked, since the equality test above already pins the
        // prefix to the constant.
        return isValidHumanReadableId(elements[1]);
    }
}
