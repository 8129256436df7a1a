/*
 * Turns stored agent-history field changes into display groups of readable before/after values.
 * Each stored change holds a JSON pointer field path and its previous and new values as raw JSON
 * text. The public render call resolves each path's label and category through the metadata
 * service, builds one change per stored entry, and collects the changes into one group per
 * category. A null category forms its own group. Values are parsed with Gson and handled by JSON
 * shape and by path: tags, permissions and monitoring-metric threshold entries get their own
 * formats, while other arrays and objects are reduced to counts. Each value carries a kind that
 * separates regular text from empty-or-missing and unreadable input, and a final step sorts groups
 * and their changes into a fixed display order.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.mira.KnownAgentPermissions.KnownAgentPermissionItem;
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
import org.springframework.stereotype.Service;

@Service
public class AgentHistoryFieldChangeRenderingService {
    private static final String NO_VALUE = "No value";
    private static final String UNREADABLE_VALUE = "Unreadable value";
    /**
     * Caps both a single text value and the summed length of the items shown inline for a list;
     * text longer than this is replaced by a length summary.
     */
    private static final int MAX_INLINE_TEXT_LENGTH = 160;
    /**
     * At most this many list items are shown before the rest are reported as "+N more".
     */
    private static final int MAX_INLINE_ARRAY_ITEMS = 5;
    /**
     * One instance is shared by every rendering call, and it gets the first chance to render each
     * stored change.
     */
    private static final AgentHistoryRiskAssociationRenderer RISK_ASSOCIATION_RENDERER =
            new AgentHistoryRiskAssociationRenderer();

    /**
     * Maps a field path to the label and category used when rendering and grouping.
     */
    private final AgentHistoryFieldChangeMetadataService fieldChangeMetadataService;

    public AgentHistoryFieldChangeRenderingService(AgentHistoryFieldChangeMetadataService fieldChangeMetadataService) {
        this.fieldChangeMetadataService = fieldChangeMetadataService;
    }

    /**
     * Groups are keyed by category in a HashMap, which accepts a null key, so changes whose
     * metadata has no category share one unlabeled group. An empty input list yields an empty
     * list.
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
     * Merges groups that were rendered separately, so two input groups with the same category
     * become one, then applies the same sorting as render. The change objects are reused as they
     * are, not rendered again.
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
            Map<AgentHistoryFieldCategory, AgentHistoryFieldChangeGroup> groupsByCategory
    ) {
        List<AgentHistoryFieldChangeGroup> groups = new ArrayList<>(groupsByCategory.values());
        for (AgentHistoryFieldChangeGroup group : groups) {
            // List sorting is stable, so changes with equal field paths keep the order in which
            // they were added.
            group.changes.sort(Comparator.comparing(fieldChange -> fieldChange.fieldPath));
        }
        // Groups sort by the category's display order, with a null category counted as 0. Ties
        // fall back to the enum name, where a null category compares as the empty string and so
        // sorts ahead of named categories with the same order.
        groups.sort(Comparator.comparingInt(this::getGroupDisplayOrder)
                .thenComparing(group -> group.category == null ? "" : group.category.name()));
        return groups;
    }

    private void addChange(
            Map<AgentHistoryFieldCategory, AgentHistoryFieldChangeGroup> groupsByCategory,
            @Nullable AgentHistoryFieldCategory category,
            AgentHistoryFieldChange fieldChange
    ) {
        // The group is created only the first time a category is seen, so every later change for
        // that category lands in the same group.
        AgentHistoryFieldChangeGroup group =
                groupsByCategory.computeIfAbsent(category, this::createGroup);
        group.changes.add(fieldChange);
    }

    private AgentHistoryFieldChangeGroup createGroup(@Nullable AgentHistoryFieldCategory category) {
        AgentHistoryFieldChangeGroup group = new AgentHistoryFieldChangeGroup();
        group.category = category;
        // An uncategorized group gets no label; only categorized groups take their label from the
        // category.
        group.label = category == null
                ? null
                : category.displayLabel();
        return group;
    }

    private int getGroupDisplayOrder(AgentHistoryFieldChangeGroup group) {
        return group.category == null ? 0 : group.category.displayOrder();
    }

    private AgentHistoryFieldChange render(
            StoredAgentHistoryFieldChange storedFieldChange,
            AgentHistoryFieldChangeMetadataService.AgentHistoryFieldChangeMetadata metadata
    ) {
        AgentHistoryFieldChange fieldChange = new AgentHistoryFieldChange();
        fieldChange.fieldPath = storedFieldChange.fieldPath;
        fieldChange.fieldLabel = metadata.label();

        // When the risk-association renderer reports that it handled the change, the change is
        // returned as that renderer left it, and the generic previous/new value rendering is
        // skipped.
        if (RISK_ASSOCIATION_RENDERER.tryRender(storedFieldChange, fieldChange)) {
            return fieldChange;
        }

        // Both sides are rendered independently with the same path, so a field that was added or
        // removed shows the path-specific missing text on one side.
        fieldChange.previousDisplayValue = renderRawValue(storedFieldChange.fieldPath, storedFieldChange.previousValueJson);
        fieldChange.newDisplayValue = renderRawValue(storedFieldChange.fieldPath, storedFieldChange.newValueJson);
        return fieldChange;
    }

    private AgentHistoryDisplayValue renderRawValue(
            @Nullable String fieldPath,
            @Nullable String rawValueJson
    ) {
        // Null, empty or whitespace-only JSON text means nothing was stored, so it gets the
        // path-specific missing text without a parse attempt.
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

    private AgentHistoryDisplayValue renderValue(@Nullable String fieldPath, @Nullable JsonElement value) {
        // Both a Java null and a parsed JSON null count as missing, so a stored literal null reads
        // the same as no stored value.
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
            // Threshold formatting applies only to objects exactly one level below the thresholds
            // root; objects at other depths fall through to a field count.
            if (AgentHistoryFieldPath.isMonitoringMetricThresholdEntry(fieldPath)) {
                return renderMonitoringMetricThreshold(value.getAsJsonObject());
            }
            return renderObject(value.getAsJsonObject());
        }
        // Gson elements are always null, primitive, array or object, so this line is reached only
        // if none of the checks above matched.
        return emptyOrMissingValue(NO_VALUE);
    }

    private AgentHistoryDisplayValue renderMonitoringMetricThreshold(JsonObject threshold) {
        // A useInherited that is present but not a JSON boolean makes the whole entry unreadable.
        // When it is true, it takes precedence over any thresholds.
        JsonElement useInherited = threshold.get("useInherited");
        if (useInherited != null &&
                (!useInherited.isJsonPrimitive() || !useInherited.getAsJsonPrimitive().isBoolean())) {
            return unreadableValue();
        }
        if (useInherited != null && useInherited.getAsBoolean()) {
            return displayValue("Inherited");
        }

        JsonElement warning = threshold.get("softThreshold");
        JsonElement critical = threshold.get("hardThreshold");
        boolean hasWarning = warning != null && !warning.isJsonNull();
        boolean hasCritical = critical != null && !critical.isJsonNull();
        // When neither threshold is present, or both are JSON null, the entry reads Disabled, and
        // direction is not examined in that case.
        if (!hasWarning && !hasCritical) {
            return displayValue("Disabled");
        }
        // Each threshold that is present must be a JSON number; a numeric string such as "80"
        // makes the entry unreadable.
        if ((hasWarning && isNotJsonNumber(warning)) || (hasCritical && isNotJsonNumber(critical))) {
            return unreadableValue();
        }

        // For example {"softThreshold":80,"hardThreshold":95,"direction":"AT_OR_ABOVE"} renders as
        // "Warning: 80; Critical: 95; Alert at or above thresholds", and an entry with only
        // hardThreshold 95 and no direction renders as "Critical: 95".
        List<String> parts = new ArrayList<>();
        if (hasWarning) {
            parts.add("Warning: " + warning.getAsString());
        }
        if (hasCritical) {
            parts.add("Critical: " + critical.getAsString());
        }

        JsonElement direction = threshold.get("direction");
        // An absent direction adds nothing. A direction that is not a string, or a string other
        // than the two known values, makes the entry unreadable even when the thresholds were
        // valid.
        if (direction != null &&
                (!direction.isJsonPrimitive() || !direction.getAsJsonPrimitive().isString())) {
            return unreadableValue();
        }
        if (direction != null) {
            switch (direction.getAsString()) {
                case "AT_OR_ABOVE" -> parts.add("Alert at or above thresholds");
                case "AT_OR_BELOW" -> parts.add("Alert at or below thresholds");
                default -> {
                    return unreadableValue();
                }
            }
        }
        return displayValue(String.join("; ", parts));
    }

    private boolean isNotJsonNumber(JsonElement value) {
        return !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber();
    }

    private AgentHistoryDisplayValue renderPrimitive(@Nullable String fieldPath, JsonPrimitive value) {
        // Booleans and numbers are checked before strings, because getAsString would also succeed
        // on them. Only strings can become enum labels or free text.
        if (value.isBoolean()) {
            return displayValue(renderBoolean(fieldPath, value.getAsBoolean()));
        }
        if (value.isNumber()) {
            return displayValue(value.getAsString());
        }

        String stringValue = value.getAsString();
        String enumLabel = renderEnumLikeString(fieldPath, stringValue);
        if (enumLabel != null) {
            return displayValue(enumLabel);
        }
        return renderText(stringValue);
    }

    private String renderBoolean(@Nullable String fieldPath, boolean value) {
        // Only the last path token decides the wording, and a path that does not parse gives an
        // empty name and so reads Yes/No.
        List<String> pathTokens = AgentHistoryFieldPath.parseJsonPointer(fieldPath);
        String fieldName = pathTokens.isEmpty()
                ? ""
                : pathTokens.get(pathTokens.size() - 1);
        // Names such as enableAlerts or alertsEnabled read Enabled/Disabled; every other boolean
        // reads Yes/No.
        if (fieldName.startsWith("enable") || fieldName.endsWith("Enabled")) {
            return value
                    ? "Enabled"
                    : "Disabled";
        }
        return value
                ? "Yes"
                : "No";
    }

    @Nullable
    private String renderEnumLikeString(@Nullable String fieldPath, String value) {
        // Blank strings are left to renderText, so they are marked empty-or-missing rather than
        // turned into a label.
        if (StringUtils.isBlank(value) || !isEnumLikeField(fieldPath)) {
            return null;
        }
        // For example IN_PROGRESS on a status field becomes "In progress": underscores turn into
        // spaces, the words are lowercased and the first letter is capitalized.
        return StringUtils.capitalize(AgentHistoryLabelFormatter.labelPart(value));
    }

    private boolean isEnumLikeField(@Nullable String fieldPath) {
        List<String> pathTokens = AgentHistoryFieldPath.parseJsonPointer(fieldPath);
        if (pathTokens.isEmpty()) {
            return false;
        }
        String fieldName = pathTokens.get(pathTokens.size() - 1);
        String lowerFieldName = fieldName.toLowerCase(Locale.ROOT);
        // source and state must match exactly and case-sensitively, so dataSource is not
        // enum-like. The other names match as case-insensitive suffixes, so riskType and
        // DeploymentMode are enum-like.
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

    private AgentHistoryDisplayValue renderArray(@Nullable String fieldPath, JsonArray array) {
        // Tags and permissions lists are written out item by item; any other array is reduced to a
        // count, so [1, 2, 3] becomes "3 values".
        if (isTagsPath(fieldPath)) {
            return array.isEmpty()
                    ? emptyOrMissingValue("No tags")
                    : displayValue(renderTags(array));
        }
        if (isPermissionsPath(fieldPath)) {
            return array.isEmpty()
                    ? emptyOrMissingValue("No permissions")
                    : displayValue(renderPermissions(array));
        }
        return array.isEmpty()
                ? emptyOrMissingValue("Empty list")
                : displayValue(summarizeCount(array.size(), "values"));
    }

    private String renderTags(JsonArray array) {
        List<String> tags = new ArrayList<>();
        for (JsonElement item : array) {
            // A single non-string item makes the whole list fall back to a count, so a partial tag
            // list is never shown.
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                return summarizeCount(array.size(), "tags");
            }
            tags.add(item.getAsString());
        }
        return joinLimited(tags, "tags");
    }

    private String renderPermissions(JsonArray array) {
        KnownAgentPermissionItem[] permissionItems;
        try {
            // Gson maps the JSON array onto the known permission item type; if the shape does not
            // fit, the list is only counted.
            permissionItems = JSON.gson().fromJson(array, KnownAgentPermissionItem[].class);
        } catch (RuntimeException e) {
            return summarizeCount(array.size(), "permissions");
        }

        List<String> permissions = new ArrayList<>();
        for (KnownAgentPermissionItem permissionItem : permissionItems) {
            String permission = renderPermission(permissionItem);
            // A null element, or an item with no identity, makes the whole list fall back to a
            // count.
            if (permission == null) {
                return summarizeCount(array.size(), "permissions");
            }
            permissions.add(permission);
        }
        // Items are joined with semicolons because each item already uses commas between its
        // grants.
        return String.join("; ", permissions);
    }

    @Nullable
    private String renderPermission(@Nullable KnownAgentPermissionItem permission) {
        if (permission == null) {
            return null;
        }
        String identity = renderPermissionIdentity(permission);
        if (identity == null) {
            return null;
        }

        // Grants are listed in a fixed order (read, write, manage risk, admin), each using the
        // role's own label. An item with none of them reads No access.
        List<String> grants = new ArrayList<>();
        if (permission.read) {
            grants.add(MiraPermissionRole.READ.getLabel());
        }
        if (permission.write) {
            grants.add(MiraPermissionRole.WRITE.getLabel());
        }
        if (permission.manageRisk) {
            grants.add(MiraPermissionRole.MANAGE_RISK.getLabel());
        }
        if (permission.admin) {
            grants.add(MiraPermissionRole.ADMIN.getLabel());
        }
        if (grants.isEmpty()) {
            grants.add("No access");
        }

        // The optional invitation status is shown in parentheses after the grants, with its
        // constant name reformatted into words and the first letter capitalized.
        String invitationStatusSuffix = permission.invitationEmailStatus == null
                ? ""
                : " (" + StringUtils.capitalize(AgentHistoryLabelFormatter.labelPart(permission.invitationEmailStatus.name())) + ")";
        return identity + ": " + String.join(", ", grants) + invitationStatusSuffix;
    }

    @Nullable
    private String renderPermissionIdentity(KnownAgentPermissionItem permission) {
        // The identity is chosen by precedence: user, then group, then pending user email. Blank
        // or whitespace-only values are skipped, and an item with none of the three gives null.
        String user = StringUtils.trimToNull(permission.user);
        if (user != null) {
            return "User " + user;
        }
        String group = StringUtils.trimToNull(permission.group);
        if (group != null) {
            return "Group " + group;
        }
        String pendingUserEmail = StringUtils.trimToNull(permission.pendingUserEmail);
        if (pendingUserEmail != null) {
            return "Pending user " + pendingUserEmail;
        }
        return null;
    }

    private AgentHistoryDisplayValue renderObject(JsonObject object) {
        // Objects are never shown field by field, only counted, as in "3 fields" or "1 field".
        return object.size() == 0
                ? emptyOrMissingValue("Empty object")
                : displayValue(summarizeCount(object.size(), "fields"));
    }

    private String summarizeText(String value) {
        // The empty string and a whitespace-only string get different texts, so the two cases can
        // be told apart in history.
        if (value.isEmpty()) {
            return "Empty string";
        }
        if (StringUtils.isBlank(value)) {
            return "Blank string";
        }
        // Line breaks and tabs become spaces so the value stays on one line. Each replacement
        // swaps one character for one, so the length is unchanged.
        String displayValue = value.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
        // A value of exactly 160 characters is still shown; a value of 200 characters becomes
        // "Large text value (200 characters)".
        if (displayValue.length() > MAX_INLINE_TEXT_LENGTH) {
            return "Large text value (" + value.length() + " characters)";
        }
        return displayValue;
    }

    private AgentHistoryDisplayValue renderText(String value) {
        String text = summarizeText(value);
        // The kind is decided from the original value, so empty and whitespace-only strings are
        // marked empty-or-missing while their text still says which case it was.
        return StringUtils.isBlank(value)
                ? emptyOrMissingValue(text)
                : displayValue(text);
    }

    private String joinLimited(List<String> values, String itemLabel) {
        if (values.isEmpty()) {
            return summarizeCount(0, itemLabel);
        }

        List<String> displayedValues = new ArrayList<>();
        int displayedLength = 0;
        // Items are taken in order, and the loop stops at the first item that would exceed the
        // item cap or the length cap, so a later, shorter item is never pulled forward. The length
        // budget counts item text only, not the separators.
        for (String value : values) {
            String displayValue = summarizeText(value);
            if (displayedValues.size() >= MAX_INLINE_ARRAY_ITEMS
                    || displayedLength + displayValue.length() > MAX_INLINE_TEXT_LENGTH) {
                break;
            }
            displayedValues.add(displayValue);
            displayedLength += displayValue.length();
        }
        if (displayedValues.isEmpty()) {
            return summarizeCount(values.size(), itemLabel);
        }
        String joined = String.join(", ", displayedValues);
        int remainingCount = values.size() - displayedValues.size();
        // For example, seven one-letter tags a to g give "a, b, c, d, e +2 more".
        return remainingCount > 0
                ? joined + " +" + remainingCount + " more"
                : joined;
    }

    /**
     * The missing text depends on the path. A missing threshold entry reads Inherited, the same as
     * an entry whose useInherited is true, while tags and permissions paths name what is absent.
     */
    private AgentHistoryDisplayValue renderMissingValue(@Nullable String fieldPath) {
        if (isTagsPath(fieldPath)) {
            return emptyOrMissingValue("No tags");
        }
        if (isPermissionsPath(fieldPath)) {
            return emptyOrMissingValue("No permissions");
        }
        if (AgentHistoryFieldPath.isMonitoringMetricThresholdEntry(fieldPath)) {
            return emptyOrMissingValue("Inherited");
        }
        return emptyOrMissingValue(NO_VALUE);
    }

    private AgentHistoryDisplayValue displayValue(String text) {
        return displayValue(text, AgentHistoryDisplayValueKind.REGULAR);
    }

    private AgentHistoryDisplayValue emptyOrMissingValue(String text) {
        return displayValue(text, AgentHistoryDisplayValueKind.EMPTY_OR_MISSING);
    }

    private AgentHistoryDisplayValue unreadableValue() {
        return displayValue(UNREADABLE_VALUE, AgentHistoryDisplayValueKind.UNREADABLE);
    }

    /**
     * Every display value is built here; the kind separates regular, empty-or-missing and
     * unreadable values independently of the text.
     */
    private AgentHistoryDisplayValue displayValue(String text, AgentHistoryDisplayValueKind kind) {
        AgentHistoryDisplayValue displayValue = new AgentHistoryDisplayValue();
        displayValue.text = text;
        displayValue.kind = kind;
        return displayValue;
    }

    private String summarizeCount(int count, String pluralLabel) {
        // The trailing s is dropped only when the count is 1: (1, "tags") gives "1 tag", while (0,
        // "tags") gives "0 tags".
        if (count == 1 && pluralLabel.endsWith("s")) {
            return "1 " + pluralLabel.substring(0, pluralLabel.length() - 1);
        }
        return count + " " + pluralLabel;
    }

    /**
     * Only the first path token is checked against the root, so deeper paths under the tags root
     * also count as tags paths.
     */
    private boolean isTagsPath(@Nullable String fieldPath) {
        return AgentHistoryFieldPath.hasRoot(fieldPath, AgentHistorySpecialFieldRoot.TAGS);
    }

    private boolean isPermissionsPath(@Nullable String fieldPath) {
        return AgentHistoryFieldPath.hasRoot(fieldPath, AgentHistorySpecialFieldRoot.PERMISSIONS);
    }
}
