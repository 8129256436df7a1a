/*
 * Reads one scenario from the current project and returns its full definition. execute checks
 * READ_CONF again inside a read transaction and loads the scenario by the requested id. It
 * serializes the scenario after the transaction has closed. When Result is written by Jackson, it
 * unwraps to the definition itself.
 */
package com.daltetra.dip.server.cobuild.tools.scenarios;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildDefinitionSerializer;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetScenarioDefinitionTool extends CobuildTool<CobuildGetScenarioDefinitionTool.Request, CobuildGetScenarioDefinitionTool.Result> {

    public static final String TOOL_NAME = "get_scenario_definition";

    public record Request(@JsonSchemaDoc("ID of the scenario to read.") @NotBlank String scenarioId) {
    }

    public record Result(Object value) {
        @JsonValue
        public Object value() {
            return value;
        }
    }

    /**
     * Descriptor for a read-only tool: it needs READ_CONF and a profile allowed to read project
     * content. buildHandler constructs a new handler each time it is called.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return the full definition of a scenario.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetScenarioDefinitionTool();
        }
    };

    @Autowired private ScenariosService scenariosService;
    @Autowired private TransactionService transactionService;
    @Autowired private IPermissionsService permissionsService;

    /**
     * The lifecycle is transient and has only a started message. Its link uses the requested id,
     * the only id known before execution.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(translate(
                context,
                "COBUILD.ACTIVITY.GET_SCENARIO_DEFINITION.STARTED",
                "**Reading** scenario [%s](SCENARIO:%s.%s)".formatted(request.scenarioId(), context.projectKey(), request.scenarioId()),
                "scenario", request.scenarioId(),
                "projectKey", context.projectKey()));
    }

    /**
     * The event parameter comes from the requested id, so it does not depend on what the Result
     * contains.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        params.addProperty("scenarioh", CobuildToolUtils.dkuHashCode(request.scenarioId()));
        return new CobuildWt1Event("cobuild-scenario-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        Scenario scenario;
        // The transaction variable is never read. It only frames the privilege check and the load.
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(
                    context.authCtx(),
                    context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            scenario = scenariosService.getMandatoryUnsafe(context.projectKey(), request.scenarioId());
        }
        // Serialization works on the Scenario already loaded and runs after the transaction has
        // been closed.
        return new Result(CobuildDefinitionSerializer.toJsonElement(scenario));
    }
}
