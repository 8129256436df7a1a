/*
 * Lets tool-inference code propose additions and inferred values for an agent's tool catalog
 * against a private working list, then replay them onto a freshly loaded agent. The constructor
 * keeps a working copy and a baseline copy of the agent's tools, the field definitions and the
 * observed tool dates. Each create or update call checks its input, changes the working list and
 * records a CatalogPatch. applyTo must come last: it rejects a changed catalog revision or a
 * conflicting edit, replays the patches in the order they were recorded, and folds the observed
 * trace dates into the catalog.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.ToolParamDesc;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class MiraToolInferenceCatalogSession {
    /**
     * CREATE_TOOL and UPDATE_TOOL_STRUCTURE set type and MCP details; the tool and subtool kinds
     * other than structure carry only a description and dynamic fields.
     */
    public enum PatchKind { CREATE_TOOL, CREATE_SUBTOOL, UPDATE_TOOL_STRUCTURE, UPDATE_TOOL, UPDATE_SUBTOOL }

    /**
     * One replayable step for applyTo; type and MCP fields stay null for subtool and
     * description-only patches, and dynamicFields holds only values that passed
     * validateDynamicFields.
     */
    public static class CatalogPatch {
        public PatchKind kind;
        public String toolId;
        public String subtoolId;
        public KnownAgent.Type type;
        public String mcpServerId;
        public String mcpServerURL;
        public String description;
        public JsonObject dynamicFields = new JsonObject();
    }

    /**
     * Mutable catalog that create and update change; getWorkingTools hands out this same list.
     */
    private final List<KnownAgent.ToolCatalogTool> workingTools;
    /**
     * Tool list as the session started, before any create or update; conflict checks compare it
     * against the latest agent.
     */
    private final List<KnownAgent.ToolCatalogTool> baselineTools;
    /**
     * Inferable field definitions keyed by name; separators and blank names are skipped, and a
     * later definition with the same name replaces an earlier one.
     */
    private final Map<String, ToolParamDesc> dynamicFieldDefinitions = new LinkedHashMap<>();
    /**
     * Tool names seen in traces, mapped to the time last seen; its keys are the only leaf IDs that
     * create accepts.
     */
    private final Map<String, Long> observedToolDates;
    /**
     * Revision read at construction; applyTo refuses to run if the latest agent reports a
     * different value.
     */
    private final long catalogRevision;
    /**
     * Patches in call order; applyTo depends on that order, because a parent's CREATE_TOOL is
     * recorded before the CREATE_SUBTOOL that needs it.
     */
    private final List<CatalogPatch> patches = new ArrayList<>();
    /**
     * createdCount and updatedCount count catalog entries touched, not patches; see create and
     * update for how each call adds to them.
     */
    private int createdCount;
    private int updatedCount;

    /**
     * Throws IllegalArgumentException if the agent's existing tools already break the unique-leaf
     * rule, so a session never starts from an ambiguous catalog.
     */
    public MiraToolInferenceCatalogSession(KnownAgent agent,
                                           List<ToolParamDesc> definitions,
                                           Map<String, Long> observedToolDates) {
        this.workingTools = agent.tools == null ? new ArrayList<>()
            : JSON.deepCopy(agent.tools, new TypeToken<List<KnownAgent.ToolCatalogTool>>() {});
        this.baselineTools = JSON.deepCopy(this.workingTools, new TypeToken<List<KnownAgent.ToolCatalogTool>>() {});
        this.catalogRevision = agent.toolCatalogRevision;
        if (definitions != null) {
            for (ToolParamDesc definition : definitions) {
                if (definition != null && definition.type != ParamDesc.Type.SEPARATOR && StringUtils.isNotBlank(definition.name)) {
                    this.dynamicFieldDefinitions.put(definition.name, definition);
                }
            }
        }
        // A null map is treated as empty, and a non-null map is copied, so later edits by the
        // caller do not change which leaves count as observed.
        this.observedToolDates = new LinkedHashMap<>(observedToolDates == null ? Map.of() : observedToolDates);
        validateUniqueLeafIds(this.workingTools);
    }

    public List<KnownAgent.ToolCatalogTool> getWorkingTools() { return workingTools; }
    /**
     * Returns an unmodifiable list; the CatalogPatch objects in it are the same ones applyTo will
     * replay.
     */
    public List<CatalogPatch> getPatches() { return List.copyOf(patches); }
    public int getCreatedCount() { return createdCount; }
    public int getUpdatedCount() { return updatedCount; }

    /**
     * Shorthand for a non-MCP create: type OTHER and no server details.
     */
    public void create(String toolId, String subtoolId, String description, Map<String, Object> dynamicFields) {
        create(toolId, subtoolId, KnownAgent.Type.OTHER, null, null, description, dynamicFields);
    }

    /**
     * Creates one leaf: a top-level tool when subtoolId is blank, otherwise a subtool, creating
     * its parent tool first if needed. Validation runs before any change to the working list, so
     * an unobserved leaf, an existing leaf or a bad field value leaves the session unchanged.
     */
    public void create(String toolId, String subtoolId, KnownAgent.Type type, String mcpServerId,
                       String mcpServerURL, String description, Map<String, Object> dynamicFields) {
        type = requireType(type);
        // The leaf is the subtool when one is given, else the tool itself; this matches how
        // validateUniqueLeafIds decides which IDs are leaves.
        String leafId = StringUtils.isBlank(subtoolId) ? toolId : subtoolId;
        requireObservedLeafId(leafId);
        if (hasLeafId(workingTools, leafId)) {
            throw new IllegalArgumentException("Catalog leaf already exists: " + leafId);
        }
        JsonObject validatedFields = validateDynamicFields(dynamicFields);
        // Top-level path: MCP details are checked exactly as given, so a non-MCP type with a
        // server ID or URL is rejected here.
        if (StringUtils.isBlank(subtoolId)) {
            validateMcpDetails(type, mcpServerId, mcpServerURL);
            if (findTool(toolId) != null) {
                throw new IllegalArgumentException("Catalog tool already exists: " + toolId);
            }
            KnownAgent.ToolCatalogTool tool = new KnownAgent.ToolCatalogTool();
            tool.toolId = requireId(toolId, "toolId");
            applyStructure(tool, type, mcpServerId, mcpServerURL);
            applyInferred(tool, description, validatedFields);
            workingTools.add(tool);
            addPatch(PatchKind.CREATE_TOOL, toolId, null, type, mcpServerId, mcpServerURL, description, validatedFields);
        } else {
            // Subtool path: the parent may be new, or it may exist and get its structure
            // reconciled with the given type.
            KnownAgent.ToolCatalogTool parent = findTool(toolId);
            if (parent == null) {
                validateMcpDetails(type, mcpServerId, mcpServerURL);
                parent = new KnownAgent.ToolCatalogTool();
                parent.toolId = requireId(toolId, "toolId");
                applyStructure(parent, type, mcpServerId, mcpServerURL);
                workingTools.add(parent);
                addPatch(PatchKind.CREATE_TOOL, toolId, null, type, mcpServerId, mcpServerURL, null, new JsonObject());
                // A new parent counts as a created entry as well, so creating subtool s under a
                // new tool t adds 2 to createdCount and records CREATE_TOOL t and then
                // CREATE_SUBTOOL t/s.
                createdCount++;
            } else {
                // For an existing MCP parent, a blank server ID or URL keeps the parent's current
                // value; a non-MCP type makes both null.
                String effectiveMcpServerId = effectiveMcpDetail(type, mcpServerId, parent.mcpServerId);
                String effectiveMcpServerURL = effectiveMcpDetail(type, mcpServerURL, parent.mcpServerURL);
                validateMcpDetails(type, effectiveMcpServerId, effectiveMcpServerURL);
                // A structure patch is recorded only if type or trimmed details really change, and
                // it counts as an update even though the call goes on to create.
                if (applyStructure(parent, type, effectiveMcpServerId, effectiveMcpServerURL)) {
                    addPatch(PatchKind.UPDATE_TOOL_STRUCTURE, toolId, null, type, effectiveMcpServerId,
                        effectiveMcpServerURL, null, new JsonObject());
                    updatedCount++;
                }
            }
            // Runs after the parent may have been restructured; a duplicate subtool still throws,
            // but the structure change made above stays in the working list.
            if (findSubtool(parent, subtoolId) != null) {
                throw new IllegalArgumentException("Catalog subtool already exists: " + toolId + "/" + subtoolId);
            }
            KnownAgent.ToolCatalogSubtool subtool = new KnownAgent.ToolCatalogSubtool();
            subtool.subtoolId = requireId(subtoolId, "subtoolId");
            applyInferred(subtool, description, validatedFields);
            parent.subtools.add(subtool);
            addPatch(PatchKind.CREATE_SUBTOOL, toolId, subtoolId, null, null, null, description, validatedFields);
        }
        // Counts the leaf itself, once for every successful create.
        createdCount++;
    }

    /**
     * Shorthand for an update that leaves type and MCP details as they are.
     */
    public void update(String toolId, String subtoolId, String description, Map<String, Object> dynamicFields) {
        update(toolId, subtoolId, null, null, null, description, dynamicFields);
    }

    /**
     * Updates an existing tool or subtool, optionally changing the parent tool's type and MCP
     * details first. Unlike create, the leaf does not have to be an observed tool name.
     */
    public void update(String toolId, String subtoolId, KnownAgent.Type type, String mcpServerId,
                       String mcpServerURL, String description, Map<String, Object> dynamicFields) {
        JsonObject validatedFields = validateDynamicFields(dynamicFields);
        // Server details only make sense together with a type, because effectiveMcpDetail is only
        // consulted when a type is given.
        if (type == null && (StringUtils.isNotBlank(mcpServerId) || StringUtils.isNotBlank(mcpServerURL))) {
            throw new IllegalArgumentException("type is required when updating MCP server details");
        }
        // An empty or null field map counts as no field update, so at least a type, a description
        // or one field must be given.
        if (type == null && description == null && validatedFields.size() == 0) {
            throw new IllegalArgumentException("An inferred description or dynamic field update is required");
        }
        KnownAgent.ToolCatalogTool tool = requireTool(toolId);
        // For a non-MCP type effectiveMcpDetail yields null, so any server details passed in are
        // dropped rather than rejected, and the tool's stored details are cleared.
        if (type != null) {
            String effectiveMcpServerId = effectiveMcpDetail(type, mcpServerId, tool.mcpServerId);
            String effectiveMcpServerURL = effectiveMcpDetail(type, mcpServerURL, tool.mcpServerURL);
            validateMcpDetails(type, effectiveMcpServerId, effectiveMcpServerURL);
            if (applyStructure(tool, type, effectiveMcpServerId, effectiveMcpServerURL)) {
                addPatch(PatchKind.UPDATE_TOOL_STRUCTURE, toolId, null, type, effectiveMcpServerId,
                    effectiveMcpServerURL, null, new JsonObject());
            }
        }
        // Tool-level path: if only a type was given, just the structure patch (if any) is
        // recorded.
        if (StringUtils.isBlank(subtoolId)) {
            if (description != null || validatedFields.size() > 0) {
                applyInferred(tool, description, validatedFields);
                addPatch(PatchKind.UPDATE_TOOL, toolId, null, null, null, null, description, validatedFields);
            }
        } else {
            // Subtool path: an UPDATE_SUBTOOL patch is recorded even when only a type was given,
            // carrying no description and no fields.
            KnownAgent.ToolCatalogSubtool subtool = findSubtool(tool, subtoolId);
            if (subtool == null) {
                throw new IllegalArgumentException("Unknown catalog subtool: " + toolId + "/" + subtoolId);
            }
            applyInferred(subtool, description, validatedFields);
            addPatch(PatchKind.UPDATE_SUBTOOL, toolId, subtoolId, null, null, null, description, validatedFields);
        }
        // Counts one update per successful call, whether or not the structure really changed.
        updatedCount++;
    }

    /**
     * Replays the recorded patches onto latestAgent's tool list and merges the observed dates.
     * latestAgent should be freshly loaded; the session's own working list is not touched.
     */
    public void applyTo(KnownAgent latestAgent) {
        // A changed revision means tools were deleted or telemetry was reset since the session
        // started, so none of the patches are trusted.
        if (catalogRevision != latestAgent.toolCatalogRevision) {
            throw new IllegalStateException("Tool inference was invalidated by a catalog deletion or telemetry reset");
        }
        if (latestAgent.tools == null) {
            latestAgent.tools = new ArrayList<>();
        }
        // Checks the latest catalog before replay and again after replay, so the merged result
        // keeps the unique-leaf rule.
        validateUniqueLeafIds(latestAgent.tools);
        // All conflict checks finish before the first patch is replayed, so a concurrent change to
        // an inferred value throws before latestAgent.tools is modified.
        for (CatalogPatch patch : patches) {
            validateNoConcurrentInferredUpdate(latestAgent.tools, patch);
        }
        for (CatalogPatch patch : patches) {
            switch (patch.kind) {
                // A tool created elsewhere since the session began makes the create fail instead
                // of producing a duplicate toolId.
                case CREATE_TOOL -> {
                    if (findTool(latestAgent.tools, patch.toolId) != null) {
                        throw new IllegalStateException("Catalog tool was concurrently created: " + patch.toolId);
                    }
                    KnownAgent.ToolCatalogTool tool = new KnownAgent.ToolCatalogTool();
                    tool.toolId = patch.toolId;
                    applyStructure(tool, patch.type, patch.mcpServerId, patch.mcpServerURL);
                    applyInferred(tool, patch.description, patch.dynamicFields);
                    latestAgent.tools.add(tool);
                }
                case CREATE_SUBTOOL -> {
                    // requireTool succeeds here either because the parent was already in the
                    // latest catalog or because an earlier CREATE_TOOL patch in this loop has just
                    // added it.
                    KnownAgent.ToolCatalogTool parent = requireTool(latestAgent.tools, patch.toolId);
                    if (findSubtool(parent, patch.subtoolId) != null) {
                        throw new IllegalStateException("Catalog subtool was concurrently created: "
                            + patch.toolId + "/" + patch.subtoolId);
                    }
                    KnownAgent.ToolCatalogSubtool subtool = new KnownAgent.ToolCatalogSubtool();
                    subtool.subtoolId = patch.subtoolId;
                    applyInferred(subtool, patch.description, patch.dynamicFields);
                    parent.subtools.add(subtool);
                }
                // Structure patches hold absolute values, so replaying one overwrites whatever the
                // latest tool has for type and MCP details.
                case UPDATE_TOOL_STRUCTURE -> applyStructure(requireTool(latestAgent.tools, patch.toolId),
                    patch.type, patch.mcpServerId, patch.mcpServerURL);
                case UPDATE_TOOL -> applyInferred(requireTool(latestAgent.tools, patch.toolId), patch.description, patch.dynamicFields);
                case UPDATE_SUBTOOL -> {
                    KnownAgent.ToolCatalogTool parent = requireTool(latestAgent.tools, patch.toolId);
                    KnownAgent.ToolCatalogSubtool subtool = findSubtool(parent, patch.subtoolId);
                    if (subtool == null) {
                        throw new IllegalStateException("Catalog subtool was concurrently deleted: "
                            + patch.toolId + "/" + patch.subtoolId);
                    }
                    applyInferred(subtool, patch.description, patch.dynamicFields);
                }
            }
        }
        // Also catches leaf clashes that only arise from combining this session's additions with
        // changes made elsewhere, such as the same new leaf ID added under two different tools.
        validateUniqueLeafIds(latestAgent.tools);
        // Merge observed trace dates into the catalog; a tool's date also covers its subtools' dates.
        for (KnownAgent.ToolCatalogTool tool : latestAgent.tools) {
            // Example: observed {t: 100, s: 250} and tool t has subtool s last seen at 200; s
            // becomes 250 and t becomes the larger of its stored date and 250.
            Long observedAt = observedToolDates.get(tool.toolId);
            for (KnownAgent.ToolCatalogSubtool subtool : tool.subtools) {
                Long childObservedAt = observedToolDates.get(subtool.subtoolId);
                if (childObservedAt != null) {
                    subtool.lastSeenInTracesAt = subtool.lastSeenInTracesAt == null
                        ? childObservedAt : Math.max(subtool.lastSeenInTracesAt, childObservedAt);
                    observedAt = observedAt == null ? childObservedAt : Math.max(observedAt, childObservedAt);
                }
            }
            if (observedAt != null) {
                tool.lastSeenInTracesAt = tool.lastSeenInTracesAt == null
                    ? observedAt : Math.max(tool.lastSeenInTracesAt, observedAt);
            }
        }
    }

    /**
     * Optimistic check for the three update kinds: it throws if, since the baseline, someone else
     * changed the exact values this patch would overwrite. Entries missing from the baseline were
     * created in this session and are skipped here.
     */
    private void validateNoConcurrentInferredUpdate(List<KnownAgent.ToolCatalogTool> latestTools,
                                                    CatalogPatch patch) {
        if (patch.kind != PatchKind.UPDATE_TOOL_STRUCTURE && patch.kind != PatchKind.UPDATE_TOOL
            && patch.kind != PatchKind.UPDATE_SUBTOOL) {
            return;
        }
        // The entry was in the baseline, so its absence from the latest catalog can only mean it
        // was deleted concurrently.
        Object baselineEntry = findEntry(baselineTools, patch.toolId, patch.subtoolId);
        if (baselineEntry == null) {
            return;
        }
        Object latestEntry = findEntry(latestTools, patch.toolId, patch.subtoolId);
        if (latestEntry == null) {
            throw new IllegalStateException("Catalog entry was concurrently deleted: "
                + entryId(patch.toolId, patch.subtoolId));
        }
        // Compares the whole structure (type, server ID and URL) as raw stored values, not trimmed
        // ones.
        if (patch.kind == PatchKind.UPDATE_TOOL_STRUCTURE) {
            KnownAgent.ToolCatalogTool baselineTool = (KnownAgent.ToolCatalogTool) baselineEntry;
            KnownAgent.ToolCatalogTool latestTool = (KnownAgent.ToolCatalogTool) latestEntry;
            if (baselineTool.type != latestTool.type
                || !Objects.equals(baselineTool.mcpServerId, latestTool.mcpServerId)
                || !Objects.equals(baselineTool.mcpServerURL, latestTool.mcpServerURL)) {
                throw new IllegalStateException("Catalog tool structure was concurrently updated: "
                    + patch.toolId);
            }
            return;
        }
        // The description is compared only if this patch sets one, so an unrelated description
        // edit elsewhere does not block a fields-only patch.
        if (patch.description != null
            && !Objects.equals(inferredDescription(baselineEntry), inferredDescription(latestEntry))) {
            throw new IllegalStateException("Inferred catalog description was concurrently updated: "
                + entryId(patch.toolId, patch.subtoolId));
        }
        // Only the fields this patch writes are compared, and only their inferred parts, so
        // concurrent edits to entered values or to other fields are allowed.
        for (String fieldName : patch.dynamicFields.keySet()) {
            if (!Objects.equals(inferredDynamicField(baselineEntry, fieldName),
                inferredDynamicField(latestEntry, fieldName))) {
                throw new IllegalStateException("Inferred catalog dynamic field was concurrently updated: "
                    + entryId(patch.toolId, patch.subtoolId) + "/" + fieldName);
            }
        }
    }

    /**
     * Returns the tool when subtoolId is blank, otherwise its subtool; null if either is missing.
     */
    private static Object findEntry(List<KnownAgent.ToolCatalogTool> tools, String toolId, String subtoolId) {
        KnownAgent.ToolCatalogTool tool = findTool(tools, toolId);
        if (tool == null) {
            return null;
        }
        return StringUtils.isBlank(subtoolId) ? tool : findSubtool(tool, subtoolId);
    }

    /**
     * entry must be a ToolCatalogTool or a ToolCatalogSubtool, as findEntry returns; anything else
     * fails the cast.
     */
    private static String inferredDescription(Object entry) {
        KnownAgent.ResolvableString description = entry instanceof KnownAgent.ToolCatalogTool tool
            ? tool.description : ((KnownAgent.ToolCatalogSubtool) entry).description;
        return description == null ? null : description.inferred;
    }

    /**
     * Reads only the inferred member of a field envelope; a plain value that is not wrapped in an
     * object reads as null.
     */
    private static JsonElement inferredDynamicField(Object entry, String fieldName) {
        JsonObject fields = entry instanceof KnownAgent.ToolCatalogTool tool
            ? tool.dynamicFields : ((KnownAgent.ToolCatalogSubtool) entry).dynamicFields;
        if (fields == null) {
            return null;
        }
        JsonElement field = fields.get(fieldName);
        if (field != null && field.isJsonObject()) {
            JsonElement inferred = field.getAsJsonObject().get("inferred");
            return inferred == null ? null : inferred;
        }
        return null;
    }

    private static String entryId(String toolId, String subtoolId) {
        return StringUtils.isBlank(subtoolId) ? toolId : toolId + "/" + subtoolId;
    }

    /**
     * Converts caller values to JSON and checks each against its definition, throwing on the first
     * unknown, human-managed or invalid field. A null map gives an empty object; a null value
     * becomes JsonNull and then fails validateValue.
     */
    private JsonObject validateDynamicFields(Map<String, Object> fields) {
        JsonObject result = new JsonObject();
        if (fields == null) {
            return result;
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            ToolParamDesc definition = dynamicFieldDefinitions.get(entry.getKey());
            if (definition == null) {
                throw new IllegalArgumentException("Unknown inferable dynamic field: " + entry.getKey());
            }
            if (!definition.eligibleForInference) {
                throw new IllegalArgumentException("Dynamic field is human-managed and cannot be inferred: "
                    + entry.getKey());
            }
            JsonElement value = entry.getValue() == null ? JsonNull.INSTANCE : JSON.toJsonElement(entry.getValue());
            validateValue(definition, value);
            result.add(entry.getKey(), value.deepCopy());
        }
        return result;
    }

    /**
     * Checks JSON shape per definition type; other types fall to the default branch and are
     * refused. Only INT and DOUBLE check ranges, and those bounds are inclusive.
     */
    private static void validateValue(ParamDesc definition, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            throw new IllegalArgumentException("Inferred dynamic field cannot be null: " + definition.name);
        }
        switch (definition.type) {
            case STRING, TEXTAREA, PASSWORD, SELECT, DATE, DATE_ONLY,
                 DATETIME_WITH_TZ, DATETIME_WITHOUT_TZ -> requireString(definition, value);
            case BOOLEAN -> {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) invalidType(definition);
            }
            // intValueExact accepts 3.0 as 3 but throws on 3.5 or on 2147483648, and both cases
            // come back as an integer error.
            case INT -> {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) invalidType(definition);
                int intValue;
                try {
                    intValue = value.getAsBigDecimal().intValueExact();
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("Dynamic field must be an integer: " + definition.name, e);
                }
                if ((definition.minI != null && intValue < definition.minI)
                    || (definition.maxI != null && intValue > definition.maxI)) {
                    invalidRange(definition);
                }
            }
            // No exactness check here: any JSON number passes, and only minD and maxD limit it.
            case DOUBLE -> {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) invalidType(definition);
                double doubleValue = value.getAsDouble();
                if ((definition.minD != null && doubleValue < definition.minD)
                    || (definition.maxD != null && doubleValue > definition.maxD)) {
                    invalidRange(definition);
                }
            }
            // An empty array passes; every item must be a string, or a number for DOUBLES.
            case STRINGS, MULTISELECT -> requireArrayOf(definition, value, true);
            case DOUBLES -> requireArrayOf(definition, value, false);
            case MAP -> {
                if (!value.isJsonObject()) invalidType(definition);
            }
            // Only the outer shape is checked; items of these types are not inspected.
            case ARRAY, OBJECT_LIST, KEY_VALUE_LIST -> {
                if (!value.isJsonArray()) invalidType(definition);
            }
            default -> throw new IllegalArgumentException("Dynamic field type is not supported for inference: "
                + definition.name + " (" + definition.type + ")");
        }
    }

    /**
     * For SELECT the value must equal the value of one of the choices, compared case-sensitively;
     * with no choice list any string passes.
     */
    private static void requireString(ParamDesc definition, JsonElement value) {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            invalidType(definition);
        }
        if (definition.type == ParamDesc.Type.SELECT && definition.selectChoices != null
            && definition.selectChoices.stream().noneMatch(choice -> StringUtils.equals(choice.value, value.getAsString()))) {
            throw new IllegalArgumentException("Invalid choice for dynamic field: " + definition.name);
        }
    }

    private static void requireArrayOf(ParamDesc definition, JsonElement value, boolean strings) {
        if (!value.isJsonArray()) {
            invalidType(definition);
        }
        for (JsonElement item : value.getAsJsonArray()) {
            if (!item.isJsonPrimitive()
                || (strings && !item.getAsJsonPrimitive().isString())
                || (!strings && !item.getAsJsonPrimitive().isNumber())) {
                invalidType(definition);
            }
        }
    }

    private static void invalidType(ParamDesc definition) {
        throw new IllegalArgumentException("Invalid value type for dynamic field: "
            + definition.name + " (" + definition.type + ")");
    }

    private static void invalidRange(ParamDesc definition) {
        throw new IllegalArgumentException("Value is outside the configured range for dynamic field: "
            + definition.name);
    }

    /**
     * Leaf IDs must match an observed tool name exactly, with no trimming or case folding.
     */
    private void requireObservedLeafId(String leafId) {
        requireId(leafId, "catalog leaf ID");
        if (!observedToolDates.containsKey(leafId)) {
            throw new IllegalArgumentException(
                "Inferred catalog leaf ID must exactly match an observed tool name: " + leafId);
        }
    }

    /**
     * A null description leaves the current one as it is; a new ResolvableString is created only
     * when one is needed, and only its inferred part is written.
     */
    private static void applyInferred(KnownAgent.ToolCatalogTool tool, String description, JsonObject fields) {
        if (description != null) {
            if (tool.description == null) tool.description = new KnownAgent.ResolvableString();
            tool.description.inferred = description;
        }
        tool.dynamicFields = mergeInferredDynamicFields(tool.dynamicFields, fields);
    }

    private static void applyInferred(KnownAgent.ToolCatalogSubtool subtool, String description, JsonObject fields) {
        if (description != null) {
            if (subtool.description == null) subtool.description = new KnownAgent.ResolvableString();
            subtool.description.inferred = description;
        }
        subtool.dynamicFields = mergeInferredDynamicFields(subtool.dynamicFields, fields);
    }

    /**
     * Wraps each inferred value in an envelope so values from other sources are kept. Example:
     * existing "prod" with inferred "dev" becomes {"entered": "prod", "inferred": "dev"}; an
     * existing envelope keeps its other keys and only has inferred replaced. The result is a new
     * object, and fields not being inferred stay as they were.
     */
    private static JsonObject mergeInferredDynamicFields(JsonObject current, JsonObject inferredFields) {
        JsonObject result = current == null ? new JsonObject() : current.deepCopy();
        for (Map.Entry<String, JsonElement> entry : inferredFields.entrySet()) {
            JsonElement existing = result.get(entry.getKey());
            JsonObject envelope;
            // An object without entered, platformScanned or inferred is a raw value, not an
            // envelope, so it gets wrapped as entered below.
            if (existing != null && existing.isJsonObject() && hasSourceKey(existing.getAsJsonObject())) {
                envelope = existing.getAsJsonObject().deepCopy();
            } else {
                envelope = new JsonObject();
                // A JSON null existing value is dropped rather than kept as entered.
                if (existing != null && !existing.isJsonNull()) {
                    envelope.add("entered", existing.deepCopy());
                }
            }
            envelope.add("inferred", entry.getValue().deepCopy());
            result.add(entry.getKey(), envelope);
        }
        return result;
    }

    /**
     * Keys that mark an object as a source envelope instead of a raw value.
     */
    private static boolean hasSourceKey(JsonObject object) {
        return object.has("entered") || object.has("platformScanned") || object.has("inferred");
    }

    private static KnownAgent.Type requireType(KnownAgent.Type type) {
        if (type == null) {
            throw new IllegalArgumentException("type is required");
        }
        return type;
    }

    /**
     * MCP tools need at least one of server ID and URL; every other type must have both blank.
     */
    private static void validateMcpDetails(KnownAgent.Type type, String mcpServerId, String mcpServerURL) {
        if (type == KnownAgent.Type.MCP) {
            if (StringUtils.isBlank(mcpServerId) && StringUtils.isBlank(mcpServerURL)) {
                throw new IllegalArgumentException(
                    "An MCP catalog tool requires mcpServerId and/or mcpServerURL");
            }
        } else if (StringUtils.isNotBlank(mcpServerId) || StringUtils.isNotBlank(mcpServerURL)) {
            throw new IllegalArgumentException(
                "MCP server details can only be set on an MCP catalog tool");
        }
    }

    /**
     * Returns the trimmed proposed value, or the current value when the proposed one is blank;
     * always null for a non-MCP type.
     */
    private static String effectiveMcpDetail(KnownAgent.Type type, String proposedValue, String currentValue) {
        if (type != KnownAgent.Type.MCP) {
            return null;
        }
        String normalizedProposedValue = StringUtils.trimToNull(proposedValue);
        return normalizedProposedValue == null ? currentValue : normalizedProposedValue;
    }

    /**
     * Writes type and trimmed MCP details, and returns true if any of them differed from the
     * stored values. Example: stored ID "a" and proposed " a " compare equal after trimming, so
     * nothing is reported as changed.
     */
    private static boolean applyStructure(KnownAgent.ToolCatalogTool tool, KnownAgent.Type type,
                                          String mcpServerId, String mcpServerURL) {
        boolean updated = tool.type != type
            || !Objects.equals(tool.mcpServerId, StringUtils.trimToNull(mcpServerId))
            || !Objects.equals(tool.mcpServerURL, StringUtils.trimToNull(mcpServerURL));
        tool.type = type;
        tool.mcpServerId = type == KnownAgent.Type.MCP ? StringUtils.trimToNull(mcpServerId) : null;
        tool.mcpServerURL = type == KnownAgent.Type.MCP ? StringUtils.trimToNull(mcpServerURL) : null;
        return updated;
    }

    /**
     * Details are trimmed and fields are deep-copied, so the patch is not tied to the JsonObject
     * that was written into the working list.
     */
    private void addPatch(PatchKind kind, String toolId, String subtoolId, KnownAgent.Type type,
                          String mcpServerId, String mcpServerURL, String description, JsonObject fields) {
        CatalogPatch patch = new CatalogPatch();
        patch.kind = kind;
        patch.toolId = toolId;
        patch.subtoolId = subtoolId;
        patch.type = type;
        patch.mcpServerId = StringUtils.trimToNull(mcpServerId);
        patch.mcpServerURL = StringUtils.trimToNull(mcpServerURL);
        patch.description = description;
        patch.dynamicFields = fields.deepCopy();
        patches.add(patch);
    }

    private KnownAgent.ToolCatalogTool findTool(String toolId) {
        return findTool(workingTools, toolId);
    }

    private KnownAgent.ToolCatalogTool requireTool(String toolId) {
        return requireTool(workingTools, toolId);
    }

    /**
     * Returns the first tool with a matching toolId, or null; uniqueness of toolIds is kept by
     * validateUniqueLeafIds.
     */
    private static KnownAgent.ToolCatalogTool findTool(List<KnownAgent.ToolCatalogTool> tools, String toolId) {
        return tools.stream().filter(tool -> StringUtils.equals(tool.toolId, toolId)).findFirst().orElse(null);
    }

    private static KnownAgent.ToolCatalogTool requireTool(List<KnownAgent.ToolCatalogTool> tools, String toolId) {
        KnownAgent.ToolCatalogTool tool = findTool(tools, toolId);
        if (tool == null) {
            throw new IllegalArgumentException("Unknown catalog tool: " + toolId);
        }
        return tool;
    }

    /**
     * A null subtool list is treated as empty.
     */
    private static KnownAgent.ToolCatalogSubtool findSubtool(KnownAgent.ToolCatalogTool tool, String subtoolId) {
        if (tool.subtools == null) return null;
        return tool.subtools.stream()
            .filter(subtool -> StringUtils.equals(subtool.subtoolId, subtoolId))
            .findFirst()
            .orElse(null);
    }

    /**
     * Only checks for blank; the ID is returned untrimmed.
     */
    private static String requireId(String id, String label) {
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException(label + " is required");
        }
        return id;
    }

    /**
     * A tool with no subtools is itself a leaf; a tool with subtools contributes only its subtool
     * IDs. Example: tool a without subtools and tool b with subtool a clash on leaf a, while tool
     * a with subtool a does not.
     */
    private static void validateUniqueLeafIds(List<KnownAgent.ToolCatalogTool> tools) {
        Set<String> leafIds = new HashSet<>();
        Set<String> toolIds = new HashSet<>();
        for (KnownAgent.ToolCatalogTool tool : tools) {
            if (!toolIds.add(tool.toolId)) {
                throw new IllegalArgumentException("Duplicate catalog tool ID: " + tool.toolId);
            }
            if (tool.subtools == null || tool.subtools.isEmpty()) {
                if (!leafIds.add(tool.toolId)) {
                    throw new IllegalArgumentException("Ambiguous catalog leaf ID: " + tool.toolId);
                }
            } else {
                for (KnownAgent.ToolCatalogSubtool subtool : tool.subtools) {
                    if (!leafIds.add(subtool.subtoolId)) {
                        throw new IllegalArgumentException("Ambiguous catalog leaf ID: " + subtool.subtoolId);
                    }
                }
            }
        }
    }

    /**
     * Uses the same leaf rule as validateUniqueLeafIds, so an existing tool's own toolId stops
     * counting as a leaf once it has subtools.
     */
    private static boolean hasLeafId(List<KnownAgent.ToolCatalogTool> tools, String leafId) {
        for (KnownAgent.ToolCatalogTool tool : tools) {
            if (tool.subtools == null || tool.subtools.isEmpty()) {
                if (StringUtils.equals(tool.toolId, leafId)) {
                    return true;
                }
            } else if (tool.subtools.stream().anyMatch(subtool -> StringUtils.equals(subtool.subtoolId, leafId))) {
                return true;
            }
        }
        return false;
    }
}
