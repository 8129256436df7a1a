package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.ScenarioRunsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties the work a Cobuild tool waits on to the run's FutureAborter. Each push registers a hook on
 * the aborter of the current thread, which CobuildRuntimeService initialises for the run; when
 * the user aborts the run, the hook aborts the job, ML task or scenario run. Closing the returned
 * handle pops the hook, so handles must be closed in reverse order of pushing, as
 * try-with-resources does. A failing hook is logged and does not stop the abort.
 */
@Service
public class CobuildAbortHooks {
    @Autowired
    private FutureService futureService;

    @Autowired
    private FlowExecutionService2 flowExecutionService;

    @Autowired
    private MLBaseService mlBaseService;

    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private ScenarioRunsService scenarioRunsService;

    /** Aborts the future with this job id. */
    public FutureAborter.AutoCloseableAbortHook pushFutureJobHook(String jobId) {
        return FutureAborter.pushAutoCloseableHook(() -> {
            try {
                futureService.abort(jobId);
            } catch (Exception e) {
                logger.warn("Failed to abort future job " + jobId, e);
            }
        });
    }

    /** Aborts the flow job with this id, in the tool's project and as the tool's user. */
    public FutureAborter.AutoCloseableAbortHook pushFlowJobHook(CobuildTool.ToolExecutionContext context, String jobId) {
        return FutureAborter.pushAutoCloseableHook(() -> {
            try {
                flowExecutionService.abort_NT(context.authCtx(), context.projectKey(), jobId);
            } catch (Exception e) {
                logger.warn("Failed to abort flow job " + jobId + " in project " + context.projectKey(), e);
            }
        });
    }

    /** Aborts the work running on this ML task. */
    public FutureAborter.AutoCloseableAbortHook pushMLTaskHook(MLTaskLoc loc) {
        return FutureAborter.pushAutoCloseableHook(() -> {
            try {
                mlBaseService.abort_NT(loc, false);
            } catch (Exception e) {
                logger.warn("Failed to abort ML task " + loc, e);
            }
        });
    }

    /**
     * Aborts the scenario run started by the given trigger fire. A run that has not started or
     * has already ended is left alone.
     */
    public FutureAborter.AutoCloseableAbortHook pushScenarioRunHook(CobuildTool.ToolExecutionContext context, String scenarioId,
                                                                    String triggerId, String triggerRunId) {
        return FutureAborter.pushAutoCloseableHook(() -> {
            try {
                ScenariosService.ScenarioRunDetails details = scenariosService.getScenarioRunStartedByTriggerFire(
                        context.projectKey(), scenarioId, triggerId, triggerRunId);
                ScenarioThread thread = details.scenarioRun == null ? null : scenarioRunsService.getScenarioThread(details.scenarioRun);
                if (thread == null) {
                    logger.info("No running scenario run to abort for scenario " + scenarioId + " and trigger run " + triggerRunId);
                    return;
                }
                thread.abort("Aborted from Cobuild by " + context.authCtx().getIdentifier());
            } catch (Exception e) {
                logger.warn("Failed to abort run of scenario " + scenarioId, e);
            }
        });
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.abort-hooks");
}
