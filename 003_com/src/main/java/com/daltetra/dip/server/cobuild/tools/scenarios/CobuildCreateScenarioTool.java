/*
 * Builds a step-based scenario from a tool request and stores it in the current project. execute
 * fills a new Scenario from the request fields and turns the optional steps, triggers and
 * reporters arrays from JSON text into typed lists. It then runs the scenario validator and
 * creates the scenario inside a write transaction, after checking WRITE_CONF again. The Result
 * carries the id of the stored scenario and its serialized definition. The completed lifecycle
 * message, getUpdatedObjects and getWt1Event all take the id from that Result, not from the
 * request.
 */
package com.daltetra.dip.server.cobuild.tools.scenarios;

import com.daltetra.dip.scheduler.reports.ScenarioReporter;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildDefinitionSerializer;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateScenarioTool extends CobuildTool<CobuildCreateScenarioTool.Request, CobuildCreateScenarioTool.Result> {

    public static final String TOOL_NAME = "create_scenario";

    /**
     * Only scenarioName is required. Every other field may be null, and execute turns each null
     * into a default instead of failing.
     */
    public record Request(
            @JsonSchemaDoc("Display name of the scenario.") @NotBlank String scenarioName,
            @JsonSchemaDoc("Optional scenario id. If missing, DSS generates one from the name.") @Nullable String scenarioId,
            @JsonSchemaDoc("Optional. If omitted, scenario is active.") @Nullable Boolean active,
            @JsonSchemaDoc("Optional run-as user. If missing, scenario runs as last modifier.") @Nullable String runAsUser,
            @JsonSchemaDoc("Optional. Marks the scenario as a test scenario.") @Nullable Boolean markedAsTest,
            @JsonSchemaDoc("Optional list of triggers in DSS scenario format.") @JsonArrayNode @Nullable ArrayNode triggers,
            @JsonSchemaDoc("Optional list of steps in DSS scenario format.") @JsonArrayNode @Nullable ArrayNode steps,
            @JsonSchemaDoc("Optional list of reporters in DSS scenario format.") @JsonArrayNode @Nullable ArrayNode reporters) {
    }

    /**
     * definition is the serialized form of the scenario returned by the service, so it shows what
     * was stored rather than what was requested.
     */
    public record Result(String scenarioId, Object definition) {
    }

    /**
     * Static descriptor that declares what the tool needs: the WRITE_CONF project privilege, a
     * profile allowed to write project content, and the edit_project permission group.
     * buildHandler constructs a new handler object each time it is invoked.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Create a step-based scenario with optional triggers, steps, and reporters. Prefer loading `dss-scenario-specialist` with `get_skill` before creating complex steps.";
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
            return new CobuildCreateScenarioTool();
        }
    };

    @Autowired private ScenariosService scenariosService;
    @Autowired private TransactionService transactionService;
    @Autowired private CobuildScenarioValidator cobuildScenarioValidator;
    @Autowired private IPermissionsService permissionsService;

    /**
     * The started message can only name the scenario from the request. The completed message links
     * to the id from the Result, because the request may not carry one.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.CREATE_SCENARIO.STARTED", "**Creating** scenario %s".formatted(request.scenarioName()), "scenario", request.scenarioName()),
                result -> translate(
                        context,
                        "COBUILD.ACTIVITY.CREATE_SCENARIO.COMPLETED",
                        "**Created** scenario [%s](SCENARIO:%s.%s)".formatted(request.scenarioName(), context.projectKey(), result.scenarioId()),
                        "name", request.scenarioName(),
                        "scenario", result.scenarioId(),
                        "projectKey", context.projectKey()));
    }

    /**
     * Reports exactly one created object: the scenario identified by project key and the stored
     * id.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.SCENARIO, result.scenarioId())));
    }

    /**
     * The only event parameter is the value that CobuildToolUtils.dkuHashCode derives from the
     * stored id, under the key scenarioh.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        params.addProperty("scenarioh", CobuildToolUtils.dkuHashCode(result.scenarioId()));
        return new CobuildWt1Event("cobuild-scenario-create", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        Scenario scenario = new Scenario();
        scenario.withProjectKey(context.projectKey());
        scenario.withType(StepBasedScenarioRunner.META.getType());
        scenario.withName(request.scenarioName());
        // A blank or whitespace-only id counts as absent. A non-blank id is trimmed, so " s1 " is
        // stored as "s1".
        if (StringUtils.isNotBlank(request.scenarioId())) {
            scenario.withId(request.scenarioId().trim());
        }
        // A null flag means active, and only an explicit false deactivates the scenario.
        scenario.withActive(request.active() == null || request.active());
        // A blank run-as user becomes null, which the field's schema doc describes as running as
        // the last modifier. Any other value is trimmed.
        scenario.withRunAsUser(StringUtils.isBlank(request.runAsUser()) ? null : request.runAsUser().trim());
        // Boolean.TRUE.equals maps null to false without unboxing a null Boolean.
        scenario.markedAsTest = Boolean.TRUE.equals(request.markedAsTest());

        // The params object is always attached, so a request without steps still gives a
        // step-based scenario with default params.
        var stepBasedParams = new StepBasedScenarioRunner.StepBasedScenarioParams();
        if (request.steps() != null) {
            // The Jackson ArrayNode is turned into JSON text so the JSON helper can bind it to
            // typed Step objects. If parsing yields null, the params keep their default steps.
            List<Step> steps = JSON.parse(request.steps().toString(), new TypeToken<List<Step>>(){});
            if (steps != null) {
                stepBasedParams.withSteps(steps);
            }
        }
        scenario.withParams(stepBasedParams);
        if (request.triggers() != null) {
            // Triggers go through the same text round trip. A null parse result leaves the
            // scenario's triggers untouched.
            List<Trigger> triggers = JSON.parse(request.triggers().toString(), new TypeToken<List<Trigger>>(){});
            if (triggers != null) {
                scenario.withTriggers(triggers);
            }
        }
        if (request.reporters() != null) {
            // Reporters follow the same pattern as steps and triggers.
            List<ScenarioReporter> reporters = JSON.parse(request.reporters().toString(), new TypeToken<List<ScenarioReporter>>(){});
            if (reporters != null) {
                scenario.withReporters(reporters);
            }
        }

        // Validation runs before the transaction opens, so an invalid definition throws before any
        // write starts.
        cobuildScenarioValidator.validate(context.authCtx(), scenario);
        Scenario created;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // The privilege is checked inside the write transaction as well as through the META
            // declaration, so a change in rights since the tool was listed still blocks creation.
            permissionsService.checkProjectPrivileges(
                    context.authCtx(),
                    context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // create returns the stored scenario. Its id, not the request's, is used for the
            // commit message and the Result.
            created = scenariosService.create(context.authCtx(), context.projectKey(), scenario);
            // If the check or create throws, commit is never reached and try-with-resources closes
            // the transaction.
            t.commit("created scenario %s.%s".formatted(context.projectKey(), created.getId()));
        }
        return new Result(created.getId(), CobuildDefinitionSerializer.toJsonElement(created));
    }
}
