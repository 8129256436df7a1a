/*
 * Edits a scenario by applying an RFC 6902 JSON Patch to its JSON form, then validating and saving
 * the result. execute checks WRITE_CONF and loads the scenario in a read transaction. It then
 * serializes the scenario, applies the patch, parses the result back into a Scenario and forces
 * the project key and id back to the request's values. It checks the change with
 * CobuildScenarioValidator and saves it in a write transaction committed as the logged-in user.
 * getUpdatedObjects reports the scenario as updated, and the result carries the saved definition.
 * The analytics event sends only a hash of the id.
 */
package com.daltetra.dip.server.cobuild.tools.scenarios;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildDefinitionSerializer;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildPatchScenarioTool extends CobuildTool<CobuildPatchScenarioTool.Request, CobuildPatchScenarioTool.Result> {
    public static final String TOOL_NAME = "patch_scenario";

    public record Request(
        @JsonSchemaDoc("ID of the scenario to edit.")
        @NotBlank
        String scenarioId,
        @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
        @NotNull
        @JsonArrayNode
        ArrayNode patch
    ) {
        @NotBlank
        @Override
        public String scenarioId() {
            return scenarioId;
        }

        @NotNull
        @Override
        public ArrayNode patch() {
            return patch;
        }
    }

    /**
     * success is true on every returned Result; every failure path throws instead.
     */
    public record Result(boolean success, String scenarioId, Object definition) {
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Edit a scenario by applying a JSON Patch (RFC 6902) to its definition. Use get_scenario_definition first.";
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

        // The request is ignored, so every patch, whatever it touches, falls under the
        // "edit_project" permission group.
        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildPatchScenarioTool();
        }
    };

    @Autowired
    private ScenariosService scenariosService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private CobuildScenarioValidator cobuildScenarioValidator;
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Unlike the transient lifecycles of the read tools, this one gives both a started and a
     * completed message; the completed one reads the id from the result, which is always the
     * request's id.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.PATCH_SCENARIO.STARTED",
                "**Editing** scenario [%s](SCENARIO:%s.%s)".formatted(request.scenarioId(), context.projectKey(), request.scenarioId()),
                "scenario", request.scenarioId(),
                "projectKey", context.projectKey()
            ),
            result -> translate(context, "COBUILD.ACTIVITY.PATCH_SCENARIO.COMPLETED",
                "**Edited** scenario [%s](SCENARIO:%s.%s)".formatted(result.scenarioId(), context.projectKey(), result.scenarioId()),
                "scenario", result.scenarioId(),
                "projectKey", context.projectKey()
            )
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.SCENARIO, result.scenarioId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        params.addProperty("scenarioh", CobuildToolUtils.dkuHashCode(result.scenarioId()));
        return new CobuildWt1Event("cobuild-scenario-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        Scenario scenario;
        try (Transaction ignored = transactionService.beginRead()) {
            // WRITE_CONF is checked here inside a read transaction, before any patching work, so
            // an unauthorized caller fails before the write transaction is ever opened.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            scenario = scenariosService.getMandatoryUnsafe(context.projectKey(), request.scenarioId());
        }

        // JSONPatchUtils works on Gson types, so the Jackson array is turned into its JSON text
        // and parsed again as a Gson JsonArray.
        JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
        // Patch paths point into this serialized JSON form of the scenario, which is what
        // get_scenario_definition is meant to show first.
        JsonElement doc = JsonParser.parseString(JSON.prettyUnescapeHtml(scenario));
        try {
            doc = JSONPatchUtils.applyJsonPatch(doc, patch);
        } catch (Exception e) {
            // Any patch error, such as a failed test op or a missing path, becomes a validation
            // exception; double quotes in the message are changed to single quotes.
            throw new CobuildToolValidationException("JSON Patch failed: " + e.getMessage().replace("\"", "'"));
        }

        Scenario patched = JSON.parse(doc, Scenario.class);
        // Project key and id are set after patching, so a patch replacing /id with "other" still
        // saves under the requested id and current project.
        patched.withProjectKey(context.projectKey());
        patched.withId(request.scenarioId());
        // The validator sees both the stored original and the patched copy, and a rejection here
        // happens before any write transaction opens.
        cobuildScenarioValidator.validatePatch(context.authCtx(), scenario, patched);

        Scenario saved;
        // The save runs as the logged-in user, and the commit message names projectKey.scenarioId;
        // if save throws, commit is never reached.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            saved = scenariosService.save(context.authCtx(), context.projectKey(), patched);
            t.commit("patched scenario %s.%s".formatted(context.projectKey(), request.scenarioId()));
        }

        // The definition is serialized from what save returned, not from the patched input, so it
        // reflects the object as saved.
        return new Result(true, request.scenarioId(), CobuildDefinitionSerializer.toJsonElement(saved));
    }
}
