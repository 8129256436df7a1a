/*
 * Returns the last lines of a scenario run log, or of one step's log, if an admin setting allows
 * sharing log lines and logs are visible to the user. The same two conditions decide
 * META.isAvailable and are checked again at the start of execute. execute then checks READ_CONF
 * and loads the scenario in a read transaction, and resolves the line count against the admin
 * limits. CobuildScenarioLogResolver picks the run, step and log file, and a header describing
 * what was read is put in front of the tail text.
 */
package com.daltetra.dip.server.cobuild.tools.scenarios;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildScenarioLogResolver;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetScenarioLogTailTool extends CobuildTool<CobuildGetScenarioLogTailTool.Request, CobuildGetScenarioLogTailTool.Result> {

    public static final String TOOL_NAME = "get_scenario_log_tail";
    /**
     * Fallback count passed to resolveJobLogLineCount when the request gives no tailLines.
     */
    private static final int DEFAULT_TAIL_LINES = 300;
    private static final int MAX_TAIL_LINES = 1000;

    /**
     * If tailLines is given it must be at least 1. A null runId or stepId is passed through to the
     * resolver unchanged.
     */
    public record Request(
            @JsonSchemaDoc("Id of the scenario.") @NotBlank String scenarioId,
            @JsonSchemaDoc("Optional run id. If omitted, the latest scenario run is used.") @Nullable String runId,
            @JsonSchemaDoc("Optional step id. If provided, return that step log instead of the scenario-level log.") @Nullable String stepId,
            @JsonSchemaDoc("Number of log lines to retrieve from the end of the file (default: 300, max: defined by admin).") @Min(1) @Nullable Integer tailLines) {
    }

    /**
     * Marked as containing customer data because value holds raw log text.
     */
    @ContainsCustomerData
    public record Result(String scenarioId, String runId, @Nullable String stepId, String value, boolean outputLimitedByAdminSettings) {
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Read the tail of a scenario log. You can target a specific run and optionally a specific step.";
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

        // The tool is offered only when log-line sharing is enabled and canAccessLogs accepts the
        // user.
        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            return CobuildAdminSettingsUtils.isSendJobLogLinesEnabled() && canAccessLogs(authCtx);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetScenarioLogTailTool();
        }
    };

    @Autowired private ScenariosService scenariosService;
    @Autowired private TransactionService transactionService;
    @Autowired private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(translate(
                context,
                "COBUILD.ACTIVITY.GET_SCENARIO_LOG_TAIL.STARTED",
                "**Reading** logs for scenario [%s](SCENARIO:%s.%s)".formatted(request.scenarioId(), context.projectKey(), request.scenarioId()),
                "scenario", request.scenarioId(),
                "projectKey", context.projectKey()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        params.addProperty("scenarioh", CobuildToolUtils.dkuHashCode(request.scenarioId()));
        return new CobuildWt1Event("cobuild-scenario-log-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // These checks run again at execution time, so a call is refused whenever the setting is
        // off or logs are hidden from the user, whatever isAvailable reported earlier.
        if (!CobuildAdminSettingsUtils.isSendJobLogLinesEnabled()) {
            throw new CobuildToolValidationException("Scenario log lines sharing is disabled by the DSS administrator.");
        }
        if (!canAccessLogs(context.authCtx())) {
            throw new CobuildToolValidationException("The current user is not authorized to access scenario logs.");
        }

        // The return value of the load is discarded. The log lookup below runs after this
        // transaction has closed and is given the transaction service itself.
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(
                    context.authCtx(),
                    context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            scenariosService.getMandatoryUnsafe(context.projectKey(), request.scenarioId());
        }
        // effectiveLineCount is the number of lines actually tailed and shown in the header. The
        // outputLimitedByAdminSettings flag from the same computation is passed on in the Result.
        var lineLimits = CobuildAdminSettingsUtils.resolveJobLogLineCount(request.tailLines(), DEFAULT_TAIL_LINES);
        int tailLines = lineLimits.effectiveLineCount();

        var resolved = CobuildScenarioLogResolver.resolve(
                transactionService,
                scenariosService,
                context.projectKey(),
                request.scenarioId(),
                request.runId(),
                request.stepId());
        File logFile = DKUFileUtils.getWithAutoDecompress(resolved.logFile());
        String tail = DKUtils.tailFile(logFile, tailLines);
        // The header uses the resolver's ids, which can differ from the request when runId was
        // omitted. A blank step id selects the scenario-level wording, for example "Scenario log
        // for S run R (last 300 lines)" followed by a blank line.
        String header = StringUtils.isBlank(resolved.stepId())
                ? "Scenario log for %s run %s (last %d lines)\n\n".formatted(resolved.scenarioId(), resolved.runId(), tailLines)
                : "Scenario step log for %s run %s step %s (last %d lines)\n\n".formatted(resolved.scenarioId(), resolved.runId(), resolved.stepId(), tailLines);
        return new Result(resolved.scenarioId(), resolved.runId(), resolved.stepId(), header + tail, lineLimits.outputLimitedByAdminSettings());
    }

    /**
     * Logs are open to everyone unless the application hides them, and in that case only admins
     * pass.
     */
    private static boolean canAccessLogs(DSSAuthCtx authCtx) {
        return !ApplicationConfigurator.hideLogs() || authCtx.isAdmin();
    }
}
