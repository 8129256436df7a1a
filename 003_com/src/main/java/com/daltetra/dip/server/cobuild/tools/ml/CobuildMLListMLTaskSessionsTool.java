/*
 * Lists the distinct training-session ids of an ML task that have successful models. execute
 * builds the task location from the context's project key and the requested analysis and ML task
 * ids. It first checks READ_CONF and looks up the task inside a read transaction. It then maps
 * each successful full model id to its session id and removes duplicates, keeping first-seen
 * order.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLListMLTaskSessionsTool extends CobuildTool<CobuildMLListMLTaskSessionsTool.Request, CobuildMLListMLTaskSessionsTool.Result> {

    public static final String TOOL_NAME = "list_ml_task_sessions";

    /**
     * Both ids must be non-blank, and together with the context's project key they identify the ML
     * task.
     */
    public record Request(
        @JsonSchemaDoc("Visual analysis id") @NotBlank String analysisId,
        @JsonSchemaDoc("ML task id") @NotBlank String mlTaskId
    ) {
        @NotBlank
        @Override
        public String analysisId() {
            return analysisId;
        }

        @NotBlank
        @Override
        public String mlTaskId() {
            return mlTaskId;
        }
    }

    /**
     * Session ids are unique and appear in the order in which their first successful model was
     * listed.
     */
    public record Result(List<String> sessionIds) { }

    /**
     * Requires READ_CONF and a licensed profile with mayVisualML, and buildHandler returns a new
     * handler instance.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Lists all successful training sessions for an ML Task";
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
            return List.of(licensedProfile -> licensedProfile.mayVisualML);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildMLListMLTaskSessionsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private CobuildMLUtilsService coBuildMLUtilsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(final ToolExecutionContext context, final Request request) {
        return createTransientLifecycle(translate(context,
            "COBUILD.ACTIVITY.ML_LIST_ML_TASK_SESSIONS.STARTED",
            "**Listing** training sessions for ML task %s".formatted(request.mlTaskId()),
            "mlTask", request.mlTaskId()
        ));
    }

    /**
     * This tool emits no tracking event.
     */
    @Override
    public CobuildWt1Event getWt1Event(final ToolExecutionContext context, final Request request, final Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(final ToolExecutionContext context, final Request request) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(context.projectKey(), request.analysisId(), request.mlTaskId());
        // The readability check must run before the listing, so that a permission or lookup
        // failure stops the call first.
        checkTaskReadable(context, loc);
        // Several successful models can share one session id, so distinct keeps only the first
        // occurrence of each.
        return new Result(coBuildMLUtilsService.getSuccessfulFullModelIds(loc)
            .stream()
            .map(FullModelId::getSessionId)
            .distinct()
            .toList());
    }

    /**
     * The looked-up task is discarded, and the call runs only for whatever check or failure it
     * performs inside the read transaction.
     */
    private void checkTaskReadable(final ToolExecutionContext context, final MLTaskLoc loc) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            coBuildMLUtilsService.getMLTask_AutoTXN(loc);
        }
    }
}
