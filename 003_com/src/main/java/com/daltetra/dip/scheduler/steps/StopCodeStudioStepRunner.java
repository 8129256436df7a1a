/*
 * Stops either every Code Studio of the scenario's project or one named Code Studio, as a scenario
 * step. run() lists the targets in a read transaction, then handles each one in turn: studios that
 * are not running or are already stopping are skipped, and the others are optionally synced back
 * first (after a conflict check unless sync is forced), then stopped and awaited. Each studio that
 * gets past the skip has its outcome recorded through a CodeStudioStopContext, which registers a
 * flow-object event. The step outcome is FAILED if any studio failed. Exceptions other than
 * interruption are caught and written to the step report instead of being thrown.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class StopCodeStudioStepRunner implements StepRunner {
    /**
     * allCodeStudiosInProject defaults to true, so codeStudioId is only used when that flag is
     * turned off; forceSync matters only when syncBeforeStop is set and replaces the conflict
     * check.
     */
    public static class StopCodeStudioStepParams extends NonFatalStepParams implements StepParams{
        public String codeStudioId = null;
        public boolean allCodeStudiosInProject = true;
        public boolean syncBeforeStop = true;
        public boolean forceSync = false;
    }
    
    public static final StepMeta META = new StepMeta(){

        @Override
        public Class<? extends StepParams> paramsClass() {
            return StopCodeStudioStepParams.class;
        }

        @Override
        public String getType() {
            return "stop_code_studio";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new StopCodeStudioStepRunner(scenario, step, step.getParamsAs(StopCodeStudioStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            StopCodeStudioStepParams params = step.getParamsAs(StopCodeStudioStepParams.class);
            // Reads params without a null check, unlike buildId below.
            return "Stop " + ( params.allCodeStudiosInProject ? "all Code Studios in project" : "Code Studio " + params.codeStudioId);
        }

        @Override
        public String buildId(Step step) {
            StopCodeStudioStepParams stepParams = step.getParamsAs(StopCodeStudioStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("stop_code_studio");
            if (stepParams != null) {
                sb.append("_");
                // Uses "all" only when codeStudioId is null, whatever allCodeStudiosInProject
                // says, so all=true with id "cs1" still gives "stop_code_studio_cs1".
                sb.append(stepParams.codeStudioId == null ? "all" : stepParams.codeStudioId);
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // This step type is never reported as unavailable.
            return null;
        }
    };
    
    private final StopCodeStudioStepParams params;
    private final Scenario scenario;
    private final Step step;
    
    @Autowired
    private CodeStudioObjectsService codeStudioObjectsService;
    
    @Autowired
    private CodeStudioRuntimeManager runtimeManager;
    
    @Autowired
    private FutureService futureService;
    
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;
    
    StopCodeStudioStepRunner(Scenario scenario, Step step, StopCodeStudioStepParams params){
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    /**
     * Holds one studio's report item and event location; the start time is taken at construction,
     * and every path in run() that builds a context ends it exactly once through success() or
     * failed().
     */
    private class CodeStudioStopContext{
        ReportItem.StopCodeStudio reportItem;
        AnyLoc codeStudioLoc;
        public CodeStudioStopContext(String projectKey, String codeStudioId, String runAs){
            codeStudioLoc = new AnyLoc(projectKey, codeStudioId);
            ReportTargetItem reportTargetItem = new ReportTargetItem.CodeStudioItem(projectKey, codeStudioId);
            reportItem = (ReportItem.StopCodeStudio) new ReportItem.StopCodeStudio(reportTargetItem).withStart(System.currentTimeMillis());
            reportItem.withRunAs(runAs);
        }
        
        /**
         * A null throwable leaves the report item without a thrown cause, which is how conflicts
         * and non-STOPPED results are reported.
         */
        private void ends(ReportItem.Outcome outcome, StepRun stepRun, Throwable ex){
            reportItem.withEnd(DateTime.now().getMillis()).withOutcome(outcome);
            if (ex != null){
                reportItem.withThrown(ex);
            }
            jobsDatabaseService.tryRegisterFlowObjectEvent(codeStudioLoc, null, null, stepRun.getScenarioRun(), stepRun, reportItem);
        }
        
        public void success(StepRun stepRun){
            ends(ReportItem.Outcome.SUCCESS, stepRun, null);
        }
        
        public void failed(StepRun stepRun, Throwable ex){
            ends(ReportItem.Outcome.FAILED, stepRun, ex);
        }
    }
    
    @Override
    public void run(final StepRun stepRun, final ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step "+step.name);
        String projectKey = scenario.getProjectKey();
        
        try {
            List<CodeStudioObject> codeStudios;
            try (Transaction t = transactionService.beginRead()) {
                // The "all" flag is tested first, so a set codeStudioId is ignored while it is
                // true.
                if(params.allCodeStudiosInProject){
                    codeStudios = codeStudioObjectsService.listUnsafe(projectKey);
                    logger.info("Stopping all Code Studios (" + codeStudios.size() + ") of project " + projectKey);
                } else if (StringUtils.isBlank(params.codeStudioId)) {                
                    logger.warn("No Code Studio targeted in the stop step");
                    // Caught by the outer catch below, so the step ends FAILED rather than
                    // throwing.
                    throw new Exception("No Code Studio targeted");
                } else {
                    codeStudios = Collections.singletonList(codeStudioObjectsService.getMandatoryUnsafe(projectKey, params.codeStudioId));
                    logger.info("Stopping Code Studio " + params.codeStudioId + " of project " + projectKey);
                }
            }
            // Turns false on any conflict or failed stop; skipped studios leave it unchanged.
            boolean isSuccess = true;
            for(CodeStudioObject codeStudio: codeStudios) {
                // Lets a scenario abort stop between studios; the InterruptedException passes
                // through the rethrow below.
                ScenarioThread.checkInterrupted();
                DSSAuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();
                CodeStudioRuntime.CodeStudioPersistedState state = runtimeManager.getRunningStateOrNull(authCtx, codeStudio);
                // A studio with no running state, or one already STOPPING, is skipped before a
                // context is built, so no event is registered for it.
                if (state == null  || state.state == CodeStudioRuntime.CodeStudioRuntimeState.STOPPING) {
                    logger.info("Code Studio " + codeStudio.id + " " + codeStudio.name + " is not started, skip it");
                    continue;
                }
                
                logger.info("Stopping Code Studio " + codeStudio.id + " " + codeStudio.name + " " + (params.syncBeforeStop ? "with"  + (params.forceSync ? " forced " : " ") + "sync" :"without sync"));
                CodeStudioStopContext stopCtx = new CodeStudioStopContext(projectKey, codeStudio.id, codeStudio.params.runAs);
                boolean canBeStopped = true;
                if(params.syncBeforeStop ){
                    // The state can be non-null while no runtime exists; that case is recorded as
                    // a success without stopping.
                    CodeStudioRuntime runtime = runtimeManager.getRuntimeOrNull(authCtx, codeStudio);
                    if(runtime == null) {
                        logger.info("Code Studio " + codeStudio.id + " " + codeStudio.name + " is not started, skip it");
                        canBeStopped = false;
                        stopCtx.success(stepRun);
                        continue;
                    }
                    List<CodeStudioMeta.SyncZoneInstance> syncZones = runtime.getSyncedZones();
                    if(params.forceSync){
                        logger.info("Force Code Studio " + codeStudio.id + " sync of " +syncZones.size() + " zone(s) before stop");
                    } else{
                        // The conflict check covers every synced zone; one zone with, say, 0
                        // added, 0 deleted and 1 modified entry sums to 1, so the studio is marked
                        // failed and left running.
                        List<String> zoneIds = syncZones.stream().map(z -> z.id).collect(Collectors.toList());
                        logger.info("Check Code Studio " + codeStudio.id + " conflicts in " +syncZones.size() + " zone(s) before stop");
                        CodeStudioRuntimeManager.CheckConflictsResponse conflicts = runtimeManager.checkConflictsFromCodeStudio(authCtx, codeStudio, zoneIds); 
                        if(conflicts.values().stream().anyMatch(diff -> diff.added.size() + diff.deleted.size() + diff.modified.size() > 0)){
                            logger.warn("Code Studio " + codeStudio.id + " has conflicts, and won't be stopped");
                            canBeStopped = false;
                            isSuccess = false;
                            stopCtx.failed(stepRun, null);
                        }
                    }
                    if(canBeStopped){
                        // Pulls each synced zone back before stopping, either because sync is
                        // forced or because no conflicts were found.
                        for(CodeStudioMeta.SyncZoneInstance syncZone: syncZones){
                                runtimeManager.pullBundleFromCodeStudio(authCtx, syncZone.id, codeStudio, true);
                        }
                    }
                }
                if(canBeStopped){
                    FutureResponse<CodeStudioRuntime.CodeStudioUIState> futureStop = runtimeManager.stop(authCtx, codeStudio, null);
                    // Waits for the final response and then requires the STOPPED state; any other
                    // final state counts as a failure for this studio.
                    futureStop = futureService.waitForFinalResponse(futureStop);
                    if (futureStop.result.state != CodeStudioRuntime.CodeStudioRuntimeState.STOPPED) {
                        isSuccess = false;
                        logger.warn("Code Studio " + codeStudio.id + " failed to stop");
                        stopCtx.failed(stepRun, null);
                        continue;
                    }
                    stopCtx.success(stepRun);
                }
            }
            
            stepReportItem.withEnd(DateTime.now().getMillis()).withOutcome(isSuccess ? ReportItem.Outcome.SUCCESS : ReportItem.Outcome.FAILED);
        } catch (InterruptedException iex) {
            throw iex;
        } catch (Exception e) {
            // A failure here also stops the loop, so studios after the failing one are not
            // processed; the error goes on the step report and is not rethrown.
            logger.info("Failed to stop Code Studio(s)", e);
            stepReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED).withThrown(e);
        } 
        logger.info("Done step " + step.name);
    }
    
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.stopcodestudio");
}
