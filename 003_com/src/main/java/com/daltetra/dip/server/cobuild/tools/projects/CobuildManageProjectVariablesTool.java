/*
 * Lets a caller change a project's standard or local variables by applying a text patch to the
 * stored variables JSON text. The variables are read and written inside one write transaction. The
 * source text is parsed before the patch is applied, and the patched text is checked by a lenient
 * Jackson parse and then parsed into a Gson object. If the patched text fails these checks, a
 * failure result carrying that text and the error is returned and nothing is written. Otherwise
 * the text is saved and a summary of top-level keys created, deleted and updated is returned. META
 * describes the tool and supplies a new handler.
 */
package com.daltetra.dip.server.cobuild.tools.projects;

import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.codepatch.PatchResult;
import com.daltetra.dip.server.cobuild.utils.codepatch.SimpleTextPatcher;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Edits global or local project variables through a text patch over the current variables file.
 */
public class CobuildManageProjectVariablesTool extends CobuildTool<CobuildManageProjectVariablesTool.Request, CobuildManageProjectVariablesTool.Result> {

    public static final String TOOL_NAME = "manage_project_variables";

    /**
     * Only used to reject text; the tree it reads is thrown away. It accepts comments, unquoted
     * field names, single quotes and loose number forms, so content such as {a: 'x', // note} can
     * pass. FAIL_ON_TRAILING_TOKENS rejects anything after the first value, such as {} {}.
     */
    private static final ObjectMapper VARIABLES_JSON_VALIDATOR = new ObjectMapper()
            .configure(JsonReadFeature.ALLOW_JAVA_COMMENTS.mappedFeature(), true)
            .configure(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES.mappedFeature(), true)
            .configure(JsonReadFeature.ALLOW_SINGLE_QUOTES.mappedFeature(), true)
            .configure(JsonReadFeature.ALLOW_LEADING_PLUS_SIGN_FOR_NUMBERS.mappedFeature(), true)
            .configure(JsonReadFeature.ALLOW_LEADING_DECIMAL_POINT_FOR_NUMBERS.mappedFeature(), true)
            .configure(JsonReadFeature.ALLOW_TRAILING_DECIMAL_POINT_FOR_NUMBERS.mappedFeature(), true)
            .configure(DeserializationFeature.FAIL_ON_TRAILING_TOKENS, true);

    /**
     * local picks which of the two variable sets is read and replaced; the patch text must not be
     * blank.
     */
    public record Request(
        @JsonSchemaDoc("Whether to edit local or global variables. True for local, false for global variables.")
        boolean local,
        @JsonSchemaDoc("Text patch to apply to the complete line-hashed JSON returned by get_project_variables with fullJson=true.")
        @NotBlank String patch
    ) {}

    /**
     * On success both nullable fields are null. On failure the three change collections are empty
     * and the rejected patched text is returned so the patch can be rebuilt.
     */
    @ContainsCustomerData
    public record Result(
        boolean success,
        boolean local,
        List<String> createdVariables,
        List<String> deletedVariables,
        Map<String, Object> updatedVariables,
        List<String> patchWarnings,
        @Nullable String validationError,
        @Nullable String invalidPatchedJson
    ) {}

    /**
     * Compares top-level keys only, so a change inside a nested object shows up as an update of
     * its whole top-level value.
     */
    record ChangeSummary(
        List<String> createdVariables,
        List<String> deletedVariables,
        Map<String, Object> updatedVariables
    ) {}

    /**
     * parseVariablesJson sets exactly one of the two fields, so success can be judged from
     * variables alone.
     */
    record VariablesJsonParseResult(
        @Nullable JsonObject variables,
        @Nullable String error
    ) {
        boolean success() {
            return variables != null;
        }
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // Names the companion read tool, whose fullJson output is the text the patch must be
            // built against.
            return """
                    Create, update, or delete global or local project variables by applying a text patch.
                    First call %s with fullJson=true, then use the text patching skill to build a patch from the returned line-hashed content and MD5.
                    The complete variables JSON is parsed before and after applying the patch. The result summarizes variables created, deleted, and updated.
                    If the original JSON is invalid, the patch may repair it, but no variable change summary can be computed.
                    If the patched content is invalid JSON, it is not persisted. The failed result returns the complete invalid JSON and validation error so the patch can be corrected against the same original content.
                    """.formatted("get_project_variables");
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildManageProjectVariablesTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The failure wording can name invalid JSON because execute returns success=false only in
        // that case; other failures are thrown.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.MANAGE_PROJECT_VARIABLES.STARTED", "**Editing** project variables"),
                result -> result.success()
                        ? translate(context, "COBUILD.ACTIVITY.MANAGE_PROJECT_VARIABLES.COMPLETED", "**Edited** project variables")
                        : translate(context, "COBUILD.ACTIVITY.MANAGE_PROJECT_VARIABLES.INVALID_JSON", "**Could not edit** project variables because the patched JSON is invalid")
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // A rejected patch writes nothing, so only a successful result marks the project as
        // updated.
        return result.success()
                ? List.of(new CobuildTaggableObjectChange(
                        new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.PROJECT, context.projectKey()),
                        "project_variables_updated"))
                : List.of();
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        List<String> patchWarnings;
        ChangeSummary changes;
        // Every path, including the early invalid-JSON return, leaves through try-with-resources,
        // which closes the transaction; only the path that reaches writeLocalProjectVariables
        // stores anything.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // Checks WRITE_CONF again inside the transaction, besides the privilege META declares.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Both variable sets are loaded together; the set that is not edited is written back
            // unchanged.
            VariablesService.ProjectVariablesWithComments variables = VariablesService.readLocalUnresolvedProjectVariablesWithComments(context.projectKey(), t);
            String sourceJson = request.local() ? variables.local : variables.standard;
            // A parse failure here does not stop the edit, because the patch may repair broken
            // source text.
            VariablesJsonParseResult parsedSourceJson = parseVariablesJson(sourceJson);
            PatchResult patchResult;
            try {
                // RuntimeExceptions from parsing or applying the patch become a validation
                // exception that carries their message.
                patchResult = SimpleTextPatcher.parseAndApplyPatch(request.local() ? "localvariables.json" : "variables.json", sourceJson, request.patch());
            } catch (RuntimeException e) {
                throw new CobuildToolValidationException("Could not apply project variables text patch: " + e.getMessage(), e);
            }

            VariablesJsonParseResult parsedPatchedJson = parseVariablesJson(patchResult.patchedContent());
            // Returning here skips the write, so the stored text stays the same and a corrected
            // patch can target the same original.
            if (!parsedPatchedJson.success()) {
                return invalidJsonResult(request.local(), patchResult, parsedPatchedJson.error());
            }

            // Copied into a mutable list because a warning may be added below.
            patchWarnings = new ArrayList<>(patchResult.parsingWarnings());
            if (!parsedSourceJson.success()) {
                // With no valid source object there is nothing to diff, so the summary is empty
                // and the reason is reported as a warning.
                changes = new ChangeSummary(List.of(), List.of(), Map.of());
                patchWarnings.add("The original project variables JSON was invalid and was repaired by the patch; the variable change summary is unavailable: "
                        + parsedSourceJson.error());
            } else {
                changes = summarizeChanges(parsedSourceJson.variables(), parsedPatchedJson.variables());
            }
            if (request.local()) {
                variables.local = patchResult.patchedContent();
            } else {
                variables.standard = patchResult.patchedContent();
            }
            // Writes the whole variables object, with only the selected side replaced by the
            // patched text.
            VariablesService.writeLocalProjectVariables(context.projectKey(), t, variables, true);
        }
        // Built after the transaction block has closed, from values captured inside it.
        return new Result(true, request.local(), changes.createdVariables(), changes.deletedVariables(),
                changes.updatedVariables(), patchWarnings, null, null);
    }

    private static Result invalidJsonResult(boolean local, PatchResult patchResult, String validationError) {
        return new Result(false, local, List.of(), List.of(), Map.of(),
                patchResult.parsingWarnings(), validationError, patchResult.patchedContent());
    }

    /**
     * A null or blank input, or any input rejected by either parser, yields an error string
     * instead of an exception. Both JsonProcessingException and RuntimeException are caught, so
     * messages from either parser become the error.
     */
    static VariablesJsonParseResult parseVariablesJson(String json) {
        try {
            VARIABLES_JSON_VALIDATOR.readTree(json);
            var parsed = (JsonObject) JSON.parseSilent(json, JsonObject.class);
            if (parsed == null) {
                // A null parse result is reported as "empty content" for null or blank text and as
                // "null" otherwise, for example for the literal text null.
                String actualValue = json == null || json.isBlank() ? "empty content" : "null";
                return new VariablesJsonParseResult(null, "Expected a JSON object but got " + actualValue);
            }
            return new VariablesJsonParseResult(parsed, null);
        } catch (JsonProcessingException | RuntimeException e) {
            return new VariablesJsonParseResult(null, e.getMessage());
        }
    }

    /**
     * Example: before {a:1,b:2}, after {a:1,b:3,c:4} gives created [c], updated {b:3}, deleted [].
     * Created and updated keys follow the order of after, and deleted keys follow the order of
     * before.
     */
    static ChangeSummary summarizeChanges(JsonObject before, JsonObject after) {
        List<String> created = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        Map<String, Object> updated = new LinkedHashMap<>();

        for (Map.Entry<String, JsonElement> entry : after.entrySet()) {
            if (!before.has(entry.getKey())) {
                created.add(entry.getKey());
            } else if (!Objects.equals(before.get(entry.getKey()), entry.getValue())) {
                // Only the new value is reported, converted to a plain Java value by
                // JSON.toJavaLongPreserving.
                updated.put(entry.getKey(), JSON.toJavaLongPreserving(entry.getValue()));
            }
        }
        for (Map.Entry<String, JsonElement> entry : before.entrySet()) {
            if (!after.has(entry.getKey())) {
                deleted.add(entry.getKey());
            }
        }
        return new ChangeSummary(created, deleted, updated);
    }
}
