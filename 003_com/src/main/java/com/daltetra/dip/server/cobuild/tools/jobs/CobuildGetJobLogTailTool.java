/*
 * Returns the last lines of a job's main output log, or of one activity's log, with a header
 * naming the job and the number of lines. META tells the tool framework the name, request schema,
 * the READ_CONF privilege and the read-content capability, and its buildHandler returns a new
 * instance. execute checks the two gates that isAvailable also uses: the admin setting for sharing
 * job log lines, and log visibility. It then resolves the line count against admin limits, finds
 * the log file (decompressing it if needed) and reads its tail. Result carries the text and a flag
 * saying whether admin settings reduced the line count.
 */
package com.daltetra.dip.server.cobuild.tools.jobs;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class CobuildGetJobLogTailTool extends CobuildTool<CobuildGetJobLogTailTool.Request, CobuildGetJobLogTailTool.Result> {

    private static final String TOOL_NAME = "get_job_log_tail";
    /**
     * Fallback line count, passed to resolveJobLogLineCount when the request omits tailLines; the
     * tailLines schema doc also quotes it.
     */
    private static final int DEFAULT_TAIL_LINES = 300;

    /**
     * tailLines is nullable and declares a minimum of 1. No upper bound is declared here, because
     * the admin limit is applied in execute.
     */
    public record Request(
            @JsonSchemaDoc("Id of the job whose log should be retrieved.") @NotBlank String jobId,
            @JsonSchemaDoc("Optional activity id. If provided, return that activity log instead of the main job output log.") @Nullable String activityId,
            @JsonSchemaDoc("Number of log lines to retrieve from the end of the file (default: " + DEFAULT_TAIL_LINES + ", max: defined by admin).") @Min(1) @Nullable Integer tailLines) {
        /**
         * Replaces the generated accessor so the constraint annotations also sit on the method; it
         * returns the component unchanged.
         */
        public @NotBlank String jobId() {
            return jobId;
        }

        public @Min(1) @Nullable Integer tailLines() {
            return tailLines;
        }
    }

    /**
     * value holds raw log text plus a header. outputLimitedByAdminSettings is copied from the
     * line-limit resolution in execute.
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
            return "Read the tail of a job log. Use activityId to read a specific activity log; otherwise the main job output log is returned. " +
                    "The tool returns only the last N lines to avoid very large responses.";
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

        // Both gates are read again in execute, so a settings change made after the tool was
        // offered still applies when it runs.
        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) throws Exception {
            return CobuildAdminSettingsUtils.isSendJobLogLinesEnabled()
                    && canAccessLogs(authCtx);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetJobLogTailTool();
        }
    };

    /**
     * The starting message has a translation key, an English fallback with the job id, and jobId
     * as its parameter.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(
                translate(
                        context,
                        "COBUILD.ACTIVITY.GET_JOB_LOG_TAIL.STARTED",
                        "**Reading** logs of job %s".formatted(request.jobId()),
                        "jobId", request.jobId()
                )
        );
    }

    /**
     * Uses the same event name as the grep tool and sends no parameters.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return new CobuildWt1Event("cobuild-job-log-read");
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The admin sharing switch is checked first, so no limits or files are looked up when
        // sharing is off.
        if (!CobuildAdminSettingsUtils.isSendJobLogLinesEnabled()) {
            throw new CobuildToolValidationException("Job log lines sharing is disabled by your administrator.");
        }

        // Same rule as canAccessLogs in isAvailable: passes unless logs are hidden, and admins
        // always pass.
        if (!canAccessLogs(context.authCtx())) {
            throw new CobuildToolValidationException("Logs visibility is restricted. Contact your administrator if you need to access these logs");
        }

        // If tailLines is null, DEFAULT_TAIL_LINES (300) is the fallback. effectiveLineCount is
        // the number actually tailed and printed in the header.
        var lineLimits = CobuildAdminSettingsUtils.resolveJobLogLineCount(request.tailLines(), DEFAULT_TAIL_LINES);
        int tailLines = lineLimits.effectiveLineCount();
        // The existence check below runs on the file that getWithAutoDecompress returns, not on
        // the raw resolved path.
        File logFile = DKUFileUtils.getWithAutoDecompress(resolveLogFile(context.projectKey(), request.jobId(), request.activityId()));
        // The error names the activity only when activityId is not blank; for job J1 and activity
        // A2 it reads "Log file not found for job 'J1' activity 'A2'".
        if (!logFile.isFile()) {
            throw new CobuildToolValidationException(
                    "Log file not found for job '%s'%s".formatted(
                            request.jobId(),
                            StringUtils.isBlank(request.activityId()) ? "" : " activity '" + request.activityId() + "'"));
        }

        String tail = DKUtils.tailFile(logFile, tailLines);
        // The header states the effective count even when the file has fewer lines, and a blank
        // line separates it from the tail.
        String header = StringUtils.isBlank(request.activityId())
                ? "Job log for job %s (last %d lines)\n\n".formatted(request.jobId(), tailLines)
                : "ActivityData log for job %s activity %s (last %d lines)\n\n".formatted(request.jobId(), request.activityId(), tailLines);
        return new Result(header + tail, lineLimits.outputLimitedByAdminSettings());
    }

    /**
     * StringUtils.isBlank treats null, empty and whitespace-only ids alike, so all of them select
     * the main output log.
     */
    private File resolveLogFile(String projectKey, String jobId, @Nullable String activityId) throws Exception {
        if (StringUtils.isBlank(activityId)) {
            return LogsService.getOutputDotLogFile(projectKey, jobId);
        }
        return LogsService.getActivityLogFile(projectKey, jobId, activityId);
    }

    /**
     * When hideLogs is off everyone passes; when it is on, only admins do.
     */
    private static boolean canAccessLogs(DSSAuthCtx authCtx) {
        return !ApplicationConfigurator.hideLogs() || authCtx.isAdmin();
    }

}
