/*
 * Turns stored agent-history field changes, whose old and new values are JSON strings, into
 * display groups keyed by field category. Each change gets a label plus display texts tagged as
 * regular, empty or missing, or unreadable. render resolves metadata for each field path and
 * formats each value through a chain that branches on the JSON type and on the path's root or last
 * token. orderGroupsAndChanges then sorts the changes in each group by path, and sorts the groups
 * by display order and then by category name. canonicalizeGroups reuses the same merge and sort on
 * groups that were already rendered. Every user-visible text goes through translate, which has an
 * English fallback.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.MiraPermissionRole;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryDisplayValue;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryDisplayValueKind;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryFieldCategory;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryFieldChange;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryFieldChangeGroup;
import com.daltetra.dip.mira.datamodel.history.StoredAgentHistoryFieldChange;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AgentHistoryFieldChangeRenderingService {

    /**
     * Field-injected, so it stays null when the service is built with new; translate checks for
     * null and returns the default English text in that case.
     */
    @Autowired private TranslationService translations;

    private static final String NO_VALUE = "No value";
    private static final String UNREADABLE_VALUE = "Unreadable value";
    /**
     * Caps both a single inline text value and the summed length of the tag texts that joinLimited
     * shows.
     */
    private static final int MAX_INLINE_TEXT_LENGTH = 160;
    /**
     * At most this many tags are listed inline before a "+N more" suffix is added.
     */
    private static final int MAX_INLINE_ARRAY_ITEMS = 5;

    private final AgentHistoryFieldChangeMetadataService fieldChangeMetadataService;

    public AgentHistoryFieldChangeRenderingService(AgentHistoryFieldChangeMetadataService fieldChangeMetadataService) {
        this.fieldChangeMetadataService = fieldChangeMetadataService;
    }

    /**
     * Each change goes into the group for the category that the metadata service resolves for its
     * path. A null category is allowed and collects into its own group, which has no label.
     */
    public List<AgentHistoryFieldChangeGroup> render(List<StoredAgentHistoryFieldChange> storedFieldChanges) {
        Map<AgentHistoryFieldCategory, AgentHistoryFieldChangeGroup> groupsByCategory = new HashMap<>();
        for (StoredAgentHistoryFieldChange storedFieldChange : storedFieldChanges) {
            AgentHistoryFieldChangeMetadataService.AgentHistoryFieldChangeMetadata metadata =
                    fieldChangeMetadataService.resolve(storedFieldChange.fieldPath);
            addChange(groupsByCategory, metadata.category(), render(storedFieldChange, metadata));
        }
        return orderGroupsAndChanges(groupsByCategory);
    }

    /**
     * Merges input groups that share a category, so two input groups with the same category become
     * one group with their changes combined. New group objects are created with freshly translated
     * labels, and the labels on the input groups are not kept.
     */
    List<AgentHistoryFieldChangeGroup> canonicalizeGroups(List<AgentHistoryFieldChangeGroup> fieldChangeGroups) {
        Map<AgentHistoryFieldCategory, AgentHistoryFieldChangeGroup> groupsByCategory = new HashMap<>();
        for (AgentHistoryFieldChangeGroup fieldChangeGroup : fieldChangeGroups) {
            for (AgentHistoryFieldChange fieldChange : fieldChangeGroup.changes) {
                addChange(groupsByCategory, fieldChangeGroup.category, fieldChange);
            }
        }
        return orderGroupsAndChanges(groupsByCategory);
    }

    private List<AgentHistoryFieldChangeGroup> orderGroupsAndChanges(
            Map<AgentHistoryFieldCategory, AgentHistoryFieldChangeGroup> groupsByCategory) {
        List<AgentHistoryFieldChangeGroup> groups = new ArrayList<>(groupsByCategory.values());

        for (AgentHistoryFieldChangeGroup group : groups) {
            // fieldPath must be non-null for every change here, because Comparator.comparing
            // orders by natural string order.
            group.changes.sort(Comparator.comparing(fieldChange -> fieldChange.fieldPath));
        }

        // The null-category group counts as display order 0 and its name as "". Groups with equal
        // display order are ordered by enum name, so orders 2 and 2 with names B and A come out as
        // A then B.
        groups.sort(Comparator.comparingInt(this::getGroupDisplayOrder)
                .thenComparing(group -> group.category == null ? "" : group.category.name()));
        return groups;
    }

    private void addChange(Map<AgentHistoryFieldCategory, AgentHistoryFieldChangeGroup> groupsByCategory,
                           @Nullable AgentHistoryFieldCategory category,
                           AgentHistoryFieldChange fieldChange) {
        // HashMap accepts a null key, so all changes with no category land in one shared group.
        AgentHistoryFieldChangeGroup group = groupsByCategory.computeIfAbsent(category, this::createGroup);
        group.changes.add(fieldChange);
    }

    private AgentHistoryFieldChangeGroup createGroup(@Nullable AgentHistoryFieldCategory category) {
        AgentHistoryFieldChangeGroup group = new AgentHistoryFieldChangeGroup();
        group.category = category;
        // The translation key is built from the enum name, and the category's displayLabel is the
        // fallback text.
        group.label = category == null ? null : translate("CATEGORY." + category.name(), category.displayLabel());
        return group;
    }

    private int getGroupDisplayOrder(AgentHistoryFieldChangeGroup group) {
        return group.category == null ? 0 : group.category.displayOrder();
    }

    private AgentHistoryFieldChange render(StoredAgentHistoryFieldChange storedFieldChange,
                                           AgentHistoryFieldChangeMetadataService.AgentHistoryFieldChangeMetadata metadata) {
        AgentHistoryFieldChange fieldChange = new AgentHistoryFieldChange();
        fieldChange.fieldPath = storedFieldChange.fieldPath;
        fieldChange.fieldLabel = metadata.label();

        // A new risk-association renderer gets the first chance at every change. When it reports
        // true, the generic JSON rendering below is skipped and whatever it set on fieldChange is
        // kept.
        if (new AgentHistoryRiskAssociationRenderer(translations).tryRender(storedFieldChange, fieldChange)) {
            return fieldChange;
        }

        fieldChange.previousDisplayValue = renderRawValue(storedFieldChange.fieldPath, storedFieldChange.previousValueJson);
        fieldChange.newDisplayValue = renderRawValue(storedFieldChange.fieldPath, storedFieldChange.newValueJson);
        return fieldChange;
    }

    /**
     * A null or blank JSON string counts as a missing value. A parse failure is caught and shown
     * with the UNREADABLE kind rather than thrown.
     */
    private AgentHistoryDisplayValue renderRawValue(@Nullable String fieldPath, @Nullable String rawValueJson) {
        if (StringUtils.isBlank(rawValueJson)) {
            return renderMissingValue(fieldPath);
        }

        JsonElement value;
        try {
            value = JSON.parse(rawValueJson, JsonElement.class);
        } catch (RuntimeException e) {
            return unreadableValue();
        }
        return renderValue(fieldPath, value);
    }

    /**
     * A JSON null also counts as missing; for example "null" under a tags path shows as "No tags".
     */
    private AgentHistoryDisplayValue renderValue(@Nullable String fieldPath, @Nullable JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return renderMissingValue(fieldPath);
        }
        if (value.isJsonPrimitive()) {
            return renderPrimitive(fieldPath, value.getAsJsonPrimitive());
        }
        if (value.isJsonArray()) {
            return renderArray(fieldPath, value.getAsJsonArray());
        }
        if (value.isJsonObject()) {
            return renderObject(value.getAsJsonObject());
        }
        // Fallback for any element type not matched above.
        return emptyOrMissingValue(translate("VALUE.NO_VALUE", NO_VALUE));
    }

    /**
     * Booleans are worded according to the field name, and numbers use Gson's string form. Strings
     * try an enum-style label first and otherwise fall back to free-text rendering.
     */
    private AgentHistoryDisplayValue renderPrimitive(@Nullable String fieldPath, JsonPrimitive primitive) {
        if (primitive.isBoolean()) {
            return displayValue(renderBoolean(fieldPath, primitive.getAsBoolean()));
        }
        if (primitive.isNumber()) {
            return displayValue(primitive.getAsString());
        }
        String stringValue = primitive.getAsString();
        String enumLabel = renderEnumLikeString(fieldPath, stringValue);
        if (enumLabel != null) {
            return displayValue(enumLabel);
        }
        return renderText(stringValue);
    }

    private String renderBoolean(@Nullable String fieldPath, boolean value) {
        List<String> pathTokens = AgentHistoryFieldPath.parseJsonPointer(fieldPath);
        // Uses the last pointer token. A path ending in "enableLogging" renders as Enabled or
        // Disabled, while one ending in "archived" renders as Yes or No.
        String fieldName = pathTokens.isEmpty() ? "" : pathTokens.get(pathTokens.size() - 1);
        if (fieldName.startsWith("enable") || fieldName.endsWith("Enabled")) {
            return value ? translate("VALUE.ENABLED", "Enabled") : translate("VALUE.DISABLED", "Disabled");
        }
        return value ? translate("VALUE.YES", "Yes") : translate("VALUE.NO", "No");
    }

    /**
     * Returns null when the string should be shown as plain text instead. The two
     * mail-notification paths are matched exactly and always return a label; an unknown code uses
     * the raw code as its fallback text.
     */
    private @Nullable String renderEnumLikeString(@Nullable String fieldPath, String value) {
        if ("/mailNotification/reason".equals(fieldPath)) {
            String message;
            switch (value) {
                case "NO_OWNER_FALLBACK":
                    message = "The agent has no owner; the fallback recipient was selected.";
                    break;
                case "NO_OWNER_EMAIL_FALLBACK":
                    message = "The owner has no usable email address; the fallback recipient was selected.";
                    break;
                case "NO_OWNER_NO_FALLBACK":
                    message = "Mail was not sent: the agent has no owner and no fallback recipient is configured.";
                    break;
                case "NO_OWNER_EMAIL_NO_FALLBACK":
                    message = "Mail was not sent: the owner has no usable email address and no fallback recipient is configured.";
                    break;
                default:
                    message = value;
                    break;
            }
            return translate("MAIL_NOTIFICATION.REASON." + value, message);
        }
        if ("/mailNotification/outcome".equals(fieldPath)) {
            String message;
            switch (value) {
                case "SUCCEEDED":
                    message = "Mail sent";
                    break;
                case "SUCCEEDED_WITH_WARNINGS":
                    message = "Mail sent with warnings";
                    break;
                case "SKIPPED":
                    message = "Mail not sent";
                    break;
                case "FAILED":
                    message = "Mail delivery failed";
                    break;
                default:
                    message = value;
                    break;
            }
            return translate("MAIL_NOTIFICATION.OUTCOME." + value, message);
        }
        // Blank strings and fields that are not enum-like return null, so the caller renders them
        // as text.
        if (StringUtils.isBlank(value) || !isEnumLikeField(fieldPath)) {
            return null;
        }
        // This single value gets a fixed label that skips translation.
        if ("BEDROCK_AGENT".equals(value)) {
            return "Bedrock Agent Classic";
        }
        // The label comes from the formatter and is capitalized. The key uses the uppercased field
        // name and value, so field "status" with value "active" looks up ENUM.STATUS.ACTIVE.
        String label = StringUtils.capitalize(AgentHistoryLabelFormatter.labelPart(value));
        List<String> tokens = AgentHistoryFieldPath.parseJsonPointer(fieldPath);
        // tokens is non-empty here, because isEnumLikeField returns false for an empty token list.
        String fieldName = tokens.get(tokens.size() - 1).toUpperCase(Locale.ROOT);
        return translate("ENUM." + fieldName + "." + value.toUpperCase(Locale.ROOT), label);
    }

    private boolean isEnumLikeField(@Nullable String fieldPath) {
        List<String> pathTokens = AgentHistoryFieldPath.parseJsonPointer(fieldPath);
        if (pathTokens.isEmpty()) {
            return false;
        }
        String fieldName = pathTokens.get(pathTokens.size() - 1);
        String lowerFieldName = fieldName.toLowerCase(Locale.ROOT);
        // "source" and "state" must match exactly and case-sensitively. The other names match as
        // case-insensitive suffixes; for example "retryAction" lowercases to "retryaction", which
        // ends with "action".
        return "source".equals(fieldName)
                || "state".equals(fieldName)
                || lowerFieldName.endsWith("action")
                || lowerFieldName.endsWith("framework")
                || lowerFieldName.endsWith("kind")
                || lowerFieldName.endsWith("mode")
                || lowerFieldName.endsWith("reason")
                || lowerFieldName.endsWith("status")
                || lowerFieldName.endsWith("type");
    }

    /**
     * Tags and permissions roots get dedicated formatting. Any other non-empty array shows only
     * its size, for example three items render as "3 values".
     */
    private AgentHistoryDisplayValue renderArray(@Nullable String fieldPath, JsonArray array) {
        if (isTagsPath(fieldPath)) {
            return array.isEmpty() ? emptyOrMissingValue(translate("VALUE.NO_TAGS", "No tags")) : displayValue(renderTags(array));
        }
        if (isPermissionsPath(fieldPath)) {
            return array.isEmpty() ? emptyOrMissingValue(translate("VALUE.NO_PERMISSIONS", "No permissions")) : displayValue(renderPermissions(array));
        }
        return array.isEmpty() ? emptyOrMissingValue(translate("VALUE.EMPTY_LIST", "Empty list")) : displayValue(summarizeCount(array.size(), "values"));
    }

    private String renderTags(JsonArray array) {
        List<String> tags = new ArrayList<>();
        for (JsonElement item : array) {
            // A single non-string element makes the whole list fall back to a count such as "4
            // tags".
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                return summarizeCount(array.size(), "tags");
            }
            tags.add(item.getAsString());
        }
        return joinLimited(tags, "tags");
    }

    private String renderPermissions(JsonArray array) {
        KnownAgentPermissions.KnownAgentPermissionItem[] permissionItems;
        try {
            // Gson binds the array to permission items, and a binding failure falls back to a
            // count. A JSON null element binds to a null item, so renderPermission returns null
            // and the list also falls back to a count.
            permissionItems = JSON.gson().fromJson(array, KnownAgentPermissions.KnownAgentPermissionItem[].class);
        } catch (RuntimeException e) {
            return summarizeCount(array.size(), "permissions");
        }

        List<String> permissions = new ArrayList<>();
        for (KnownAgentPermissions.KnownAgentPermissionItem permissionItem : permissionItems) {
            String permission = renderPermission(permissionItem);
            if (permission == null) {
                return summarizeCount(array.size(), "permissions");
            }
            permissions.add(permission);
        }
        return String.join("; ", permissions);
    }

    private @Nullable String renderPermission(@Nullable KnownAgentPermissions.KnownAgentPermissionItem permission) {
        if (permission == null) {
            return null;
        }
        String identity = renderPermissionIdentity(permission);
        if (identity == null) {
            return null;
        }
        List<String> grants = new ArrayList<>();
        // Roles are listed in a fixed order: read, write, manage risk, admin. With no role set,
        // "No access" is shown instead. For example, user alice with read and admin becomes "User
        // alice: " followed by those two role labels joined by ", ".
        if (permission.read) {
            grants.add(translate("ROLE.READ", MiraPermissionRole.READ.getLabel()));
        }
        if (permission.write) {
            grants.add(translate("ROLE.WRITE", MiraPermissionRole.WRITE.getLabel()));
        }
        if (permission.manageRisk) {
            grants.add(translate("ROLE.MANAGE_RISK", MiraPermissionRole.MANAGE_RISK.getLabel()));
        }
        if (permission.admin) {
            grants.add(translate("ROLE.ADMIN", MiraPermissionRole.ADMIN.getLabel()));
        }
        if (grants.isEmpty()) {
            grants.add(translate("VALUE.NO_ACCESS", "No access"));
        }
        // The invitation status enum name is formatted and capitalized, then appended in
        // parentheses; no status adds nothing.
        String invitationStatusSuffix = permission.invitationEmailStatus == null
                ? ""
                : " (" + StringUtils.capitalize(AgentHistoryLabelFormatter.labelPart(permission.invitationEmailStatus.name())) + ")";
        return identity + ": " + String.join(", ", grants) + invitationStatusSuffix;
    }

    /**
     * Picks the first non-blank value, after trimming, among user, group and pending email.
     * Returning null makes the whole permission list fall back to a count.
     */
    private @Nullable String renderPermissionIdentity(KnownAgentPermissions.KnownAgentPermissionItem permission) {
        String user = StringUtils.trimToNull(permission.user);
        if (user != null) {
            return translate("VALUE.USER", "User " + user, "name", user);
        }
        String group = StringUtils.trimToNull(permission.group);
        if (group != null) {
            return translate("VALUE.GROUP", "Group " + group, "name", group);
        }
        String pendingUserEmail = StringUtils.trimToNull(permission.pendingUserEmail);
        if (pendingUserEmail != null) {
            return translate("VALUE.PENDING_USER", "Pending user " + pendingUserEmail, "name", pendingUserEmail);
        }
        return null;
    }

    /**
     * Objects are never expanded; a non-empty object shows only its field count, for example "1
     * field".
     */
    private AgentHistoryDisplayValue renderObject(JsonObject object) {
        if (object.size() == 0) {
            return emptyOrMissingValue(translate("VALUE.EMPTY_OBJECT", "Empty object"));
        }
        return displayValue(summarizeCount(object.size(), "fields"));
    }

    /**
     * Empty and whitespace-only strings get different labels. Carriage returns, newlines and tabs
     * each become one space, so the length stays the same. A 200-character value becomes "Large
     * text value (200 characters)".
     */
    private String summarizeText(String value) {
        if (value.isEmpty()) {
            return translate("VALUE.EMPTY_STRING", "Empty string");
        }
        if (StringUtils.isBlank(value)) {
            return translate("VALUE.BLANK_STRING", "Blank string");
        }
        String displayValue = value.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
        if (displayValue.length() > MAX_INLINE_TEXT_LENGTH) {
            return translate("VALUE.LARGE_TEXT", "Large text value (" + value.length() + (value.length() == 1 ? " character)" : " characters)"), "count", value.length());
        }
        return displayValue;
    }

    private AgentHistoryDisplayValue renderText(String value) {
        String text = summarizeText(value);
        // Blank input, including the empty string, is tagged EMPTY_OR_MISSING even though its text
        // reads "Empty string" or "Blank string".
        return StringUtils.isBlank(value) ? emptyOrMissingValue(text) : displayValue(text);
    }

    /**
     * An empty list yields "0 " plus the item label. Items are added in order until a sixth item
     * would be needed or the summed text length, not counting separators, would go over 160. Items
     * of 100, 50 and 30 characters give the first two (150) followed by " +1 more".
     */
    private String joinLimited(List<String> values, String itemLabel) {
        if (values.isEmpty()) {
            return summarizeCount(0, itemLabel);
        }

        List<String> displayedValues = new ArrayList<>();
        int displayedLength = 0;
        for (String value : values) {
            String displayValue = summarizeText(value);
            // Uses break, not continue, so shorter items after the first one that doesn't fit are
            // also hidden and the order is kept.
            if (displayedValues.size() >= MAX_INLINE_ARRAY_ITEMS || displayedLength + displayValue.length() > MAX_INLINE_TEXT_LENGTH) {
                break;
            }
            displayedValues.add(displayValue);
            displayedLength += displayValue.length();
        }

        // Reached when the first item alone goes over the length cap, so only the total count is
        // shown.
        if (displayedValues.isEmpty()) {
            return summarizeCount(values.size(), itemLabel);
        }

        String joined = String.join(", ", displayedValues);
        int remainingCount = values.size() - displayedValues.size();
        return remainingCount > 0 ? translate("VALUE.MORE", joined + " +" + remainingCount + " more", "joined", joined, "count", remainingCount) : joined;
    }

    /**
     * Missing values under the tags or permissions roots read as "No tags" or "No permissions"
     * instead of "No value".
     */
    private AgentHistoryDisplayValue renderMissingValue(@Nullable String fieldPath) {
        if (isTagsPath(fieldPath)) {
            return emptyOrMissingValue(translate("VALUE.NO_TAGS", "No tags"));
        }
        if (isPermissionsPath(fieldPath)) {
            return emptyOrMissingValue(translate("VALUE.NO_PERMISSIONS", "No permissions"));
        }
        return emptyOrMissingValue(translate("VALUE.NO_VALUE", NO_VALUE));
    }

    private AgentHistoryDisplayValue displayValue(String text) {
        return displayValue(text, AgentHistoryDisplayValueKind.REGULAR);
    }

    private AgentHistoryDisplayValue emptyOrMissingValue(String text) {
        return displayValue(text, AgentHistoryDisplayValueKind.EMPTY_OR_MISSING);
    }

    private AgentHistoryDisplayValue unreadableValue() {
        return displayValue(translate("VALUE.UNREADABLE", UNREADABLE_VALUE), AgentHistoryDisplayValueKind.UNREADABLE);
    }

    private AgentHistoryDisplayValue displayValue(String text, AgentHistoryDisplayValueKind kind) {
        AgentHistoryDisplayValue displayValue = new AgentHistoryDisplayValue();
        displayValue.text = text;
        displayValue.kind = kind;
        return displayValue;
    }

    private String translate(String key, String defaultValue, Object... args) {
        // Every key gets the "MIRA.HISTORY." prefix. Call sites pass args as name-value pairs,
        // such as "count" followed by the number.
        return translations == null ? defaultValue : translations.translate("MIRA.HISTORY." + key, defaultValue, args);
    }

    /**
     * The singular is made only by dropping a trailing "s" when count is 1, so "tags" becomes "1
     * tag", while 0 gives "0 tags". Both forms share one translation key.
     */
    private String summarizeCount(int count, String pluralLabel) {
        if (count == 1 && pluralLabel.endsWith("s")) {
            return translate("COUNT." + pluralLabel.toUpperCase(Locale.ROOT), "1 " + pluralLabel.substring(0, pluralLabel.length() - 1), "count", count);
        }
        return translate("COUNT." + pluralLabel.toUpperCase(Locale.ROOT), count + " " + pluralLabel, "count", count);
    }

    private boolean isTagsPath(@Nullable String fieldPath) {
        return AgentHistoryFieldPath.hasRoot(fieldPath, AgentHistorySpecialFieldRoot.TAGS);
    }

    private boolean isPermissionsPath(@Nullable String fieldPath) {
        return AgentHistoryFieldPath.hasRoot(fieldPath, AgentHistorySpecialFieldRoot.PERMISSIONS);
    }
}
