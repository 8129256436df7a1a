/*
 * Searches the backend.log file of a webapp's active or most recent run for a pattern and returns
 * the formatted matches. It also reports whether that run is the active one and whether admin
 * settings limited the output. META offers the tool only when CobuildLogGrepper.canGrepLogs allows
 * it. execute works in a fixed order: it re-checks grep permission, checks READ_CONF on the
 * project inside a read transaction, and confirms the webapp exists. Then it lists the run logs
 * and picks a run with findLatestBackendLogFile. Finally it resolves the file under that run's
 * directory and passes the resolved config through grep and formatResult.
 */
package com.daltetra.dip.server.cobuild.tools.webapps;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildLogGrepper;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.tools.common.WebAppsToolService;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.RunLogsUtils;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.AbstractWebAppBackendRunner;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGrepWebAppLogTool
        extends CobuildTool<
                CobuildGrepWebAppLogTool.Request,
                CobuildGrepWebAppLogTool.Result> {

    public static final String TOOL_NAME = "grep_web_app_log";
    /**
     * Log files are matched by this exact name, so any other file in a run is never searched.
     */
    private static final String BACKEND_LOG_FILENAME = "backend.log";

    public record Request(
            @JsonSchemaDoc("Id of the web app whose logs should be searched")
            @NotBlank String webAppId,

            @Valid
            @NotNull
            CobuildLogGrepper.Params grepParams
    ) {}

    /**
     * Marks the result as customer data, since it holds raw log text.
     */
    @ContainsCustomerData
    public record Result(String value, boolean isActiveRun, boolean outputLimitedByAdminSettings) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Search the log file of the latest run of a web app for a string or regular expression and return matching snippets with surrounding context. It also returns whether the returned log is for an actively running back-end or a terminated run. Use this when you need to locate errors, identifiers, or other specific text in a web app.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.CODE);
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWebapps);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) throws Exception {
            // This gates whether the tool is offered at all; execute repeats the permission check
            // through validateGrepPermissions.
            return CobuildLogGrepper.canGrepLogs(authCtx);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGrepWebAppLogTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private WebAppsService webAppsService;

    @Autowired
    private WebAppsToolService webAppsToolService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context,
                                                                        Request request) throws Exception {
        String webAppPrettyName = webAppsToolService.getWebAppPrettyName(context.projectKey(), request.webAppId());
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.GREP_WEB_APP_LOG.STARTED",
                        "**Searching** the logs of web app [%s](WEB_APP:%s.%s)".formatted(
                                webAppPrettyName, context.projectKey(), request.webAppId()
                        ),
                        "webapp", webAppPrettyName,
                        "webappId", request.webAppId(),
                        "projectKey", context.projectKey()
                )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        params.addProperty("webApph", CobuildToolUtils.dkuHashCode(request.webAppId()));
        return new CobuildWt1Event("cobuild-webapp-log-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Grep permission is checked again at execution time, before any project or file access.
        CobuildLogGrepper.validateGrepPermissions(context.authCtx());

        String projectKey = context.projectKey();
        // The transaction variable is never used; it only keeps the permission check inside a read
        // transaction, which try-with-resources closes before any log is read.
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // Checking existence first gives a validation error naming the project and id, instead of
        // relying on the log listing for an unknown webapp.
        if (webAppsToolService.getWebApp(context.projectKey(), request.webAppId()) == null) {
            throw new CobuildToolValidationException(
                    "No web app found for project %s and id \"%s\"".formatted(context.projectKey(), request.webAppId())
            );
        }

        String webAppId = request.webAppId();
        RunLogsUtils.RunLogsList allLogs = webAppsService.listLogs(projectKey, webAppId);
        Optional<LatestLogFile> latestLogFile = findLatestBackendLogFile(allLogs);
        // An empty result covers three cases: no runs at all, runs that have no log files, and
        // runs that have no file named backend.log.
        if (latestLogFile.isEmpty()) {
            throw new CobuildToolValidationException(
                    "Log file not found for web app %s. It may not be running, or not have logged anything yet.".formatted(webAppId)
            );
        }

        String runId = latestLogFile.get().runId();
        File runDir = AbstractWebAppBackendRunner.getWebAppRunDir(projectKey, webAppId, runId);
        // getWithin resolves the chosen filename under the run directory, and the result goes
        // through getWithAutoDecompress before it is grepped.
        File logFile = DKUFileUtils.getWithAutoDecompress(DKUFileUtils.getWithin(runDir, new String[]{latestLogFile.get().filename}));

        // The resolved config records whether admin settings capped the output, and that flag is
        // returned unchanged in the Result.
        CobuildLogGrepper.Config grepConfig = CobuildLogGrepper.resolveConfig(request.grepParams);
        CobuildLogGrepper.Result grepResult = CobuildLogGrepper.grep(logFile, grepConfig);
        String formattedResult = CobuildLogGrepper.formatResult(runId, null, logFile, grepConfig, grepResult);
        // Objects.equals gives false when activeRunId is null, and also when the fallback run is
        // not the active one.
        boolean isActiveRun = Objects.equals(allLogs.activeRunId, runId);

        return new Result(formattedResult, isActiveRun, grepConfig.outputLimitedByAdminSettings());
    }

    /**
     * The active run is found by matching runId against activeRunId and is used only if it has a
     * backend.log. Otherwise the first entry of runs is used. For example, with runs [r3, r2] and
     * active run r2, r2 is picked if it has backend.log; if it does not, r3 is tried, and empty is
     * returned when r3 has none either.
     */
    private static Optional<LatestLogFile> findLatestBackendLogFile(RunLogsUtils.RunLogsList allLogs) {
        if (allLogs.runsCount == 0) {
            return Optional.empty();
        }

        // Prefer the active run's backend log, otherwise fall back to the first listed run
        return allLogs.runs.stream()
                .filter(runLogs -> runLogs.runId.equals(allLogs.activeRunId))
                .findFirst()
                .flatMap(CobuildGrepWebAppLogTool::findBackendLogFile)
                .map(logFile -> new LatestLogFile(logFile.filename, allLogs.activeRunId))
                .or(() -> {
                    // A nonzero runsCount is not taken to mean runs is non-null and non-empty, so
                    // the fallback guards before calling get(0).
                    if (CollectionUtils.isEmpty(allLogs.runs)) {
                        return Optional.empty();
                    }

                    // The code treats the first entry of runs as the latest run.
                    RunLogsUtils.RunLogs latestRun = allLogs.runs.get(0);
                    return findBackendLogFile(latestRun)
                            .map(logFile -> new LatestLogFile(logFile.filename, latestRun.runId));
                });
    }

    private static Optional<RunLogsUtils.RunLogFile> findBackendLogFile(RunLogsUtils.RunLogs logs) {
        // A null or empty logFiles list gives empty; otherwise the first file named exactly
        // backend.log is returned.
        return CollectionUtils.isEmpty(logs.logFiles)
                ? Optional.empty()
                : logs.logFiles.stream()
                .filter(runLogFile -> runLogFile.filename.equals(BACKEND_LOG_FILENAME))
                .findFirst();
    }

    /**
     * Pairs the chosen filename with its run id, so execute can build the run directory and
     * compare it with the active run.
     */
    private record LatestLogFile(String filename, String runId) {}
}
