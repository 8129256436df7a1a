/*
 * Searches a job's main output log, or one activity's log, for a string or regular expression and
 * returns formatted snippets of the matches. META declares the name, the READ_CONF privilege and
 * the read-content capability, and passes the availability decision to
 * CobuildLogGrepper.canGrepLogs. execute runs CobuildLogGrepper.validateGrepPermissions and finds
 * and decompresses the log file, failing if it is missing. It then resolves one grep configuration
 * and feeds it through grep and formatResult. The admin-limit flag in Result comes from that
 * configuration, not from the search outcome.
 */
package com.daltetra.dip.server.cobuild.tools.jobs;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildLogGrepper;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKUFileUtils;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class CobuildGrepJobLogTool extends CobuildTool<CobuildGrepJobLogTool.Request, CobuildGrepJobLogTool.Result> {

    private static final String TOOL_NAME = "grep_job_log";

    public record Request(
            @JsonSchemaDoc("Id of the job whose log should be searched.") @NotBlank String jobId,
            @JsonSchemaDoc("Optional activity id. If provided, search that activity log instead of the main job output log.") @Nullable String activityId,
            @NotNull @Valid CobuildLogGrepper.Params grepParams) {
        public @NotBlank String jobId() {
            return jobId;
        }

        public @NotNull @Valid CobuildLogGrepper.Params grepParams() {
            return grepParams;
        }
    }

    /**
     * value holds matched log text and context; the flag reports whether admin settings narrowed
     * the search output.
     */
    @ContainsCustomerData
    public record Result(String value, boolean outputLimitedByAdminSettings) {
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Search a job log for a string or regular expression and return matching snippets with surrounding context. " +
                    "Use this when you need to locate errors, identifiers, or other specific text in a job log.";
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

        // Availability depends only on CobuildLogGrepper, unlike the tail tool, which also checks
        // a sharing switch here.
        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) throws Exception {
            return CobuildLogGrepper.canGrepLogs(authCtx);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGrepJobLogTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(
                translate(
                        context,
                        "COBUILD.ACTIVITY.GREP_JOB_LOG.STARTED",
                        "**Searching** the logs of %s".formatted(request.jobId()),
                        "jobId", request.jobId()));
    }

    /**
     * Shares the event name with the tail tool, so reading and searching job logs are reported as
     * the same event.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return new CobuildWt1Event("cobuild-job-log-read");
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Permissions are validated before the log path is resolved or any file is touched.
        CobuildLogGrepper.validateGrepPermissions(context.authCtx());

        // A blank activityId selects the main output log, following the same rule as the tail
        // tool.
        File logFile = resolveLogFile(context.projectKey(), request.jobId(), request.activityId());
        logFile = DKUFileUtils.getWithAutoDecompress(logFile);
        // The missing-file message adds the activity part only for a non-blank activityId.
        if (!logFile.isFile()) {
            throw new CobuildToolValidationException(
                    "Log file not found for job '%s'%s".formatted(
                            request.jobId(),
                            StringUtils.isBlank(request.activityId()) ? "" : " activity '" + request.activityId() + "'"));
        }

        // The configuration is resolved once and given to both grep and formatResult, so the
        // formatted output describes the same settings the search used.
        var grepConfig = CobuildLogGrepper.resolveConfig(request.grepParams());
        var grepResult = CobuildLogGrepper.grep(
                logFile,
                grepConfig);

        // formatResult also receives the ids and the file, so the output can say where the matches
        // came from.
        var formattedResult = CobuildLogGrepper.formatResult(
                request.jobId(),
                request.activityId(),
                logFile,
                grepConfig,
                grepResult);
        // The flag comes from grepConfig, so it reflects how admin settings shaped the
        // configuration, whatever was found.
        return new Result(formattedResult, grepConfig.outputLimitedByAdminSettings());
    }

    private File resolveLogFile(String projectKey, String jobId, @Nullable String activityId) throws Exception {
        if (StringUtils.isBlank(activityId)) {
            return LogsService.getOutputDotLogFile(projectKey, jobId);
        }
        return LogsService.getActivityLogFile(projectKey, jobId, activityId);
    }

}
