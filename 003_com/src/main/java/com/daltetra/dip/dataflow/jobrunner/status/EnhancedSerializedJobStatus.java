/*
 * Builds a display-oriented view of a job's status from a SerializedJobStatus, all inside the
 * constructor. compute first scans the job folder for YARN log files named after the job's
 * activities, and each activity's subfolder for pod log files. It then groups activity states by
 * recipe name into per-recipe and job-wide counters, and derives one summary state per recipe,
 * keyed by an escaped graph node id. Last, it picks one error and a log tail: from failed
 * activities first, then the job's unexpected failure, then its checks failure. Anything not found
 * stays null.
 */
package com.daltetra.dip.dataflow.jobrunner.status;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.graph.utils.GraphSerializerCommon;
import com.daltetra.dip.dataflow.jobrunner.JobRuntimeSummary;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Logger;

/**
 * Job status enriched with per-recipe states, available logs and error details
 */
public class EnhancedSerializedJobStatus {
    private static Logger logger = Logger.getLogger("dku.job");

    public boolean removed;
    public Double localCPU;
    public Long localMemoryRSSMB;
    public PublicUser initiator;
    public SerializedJobStatus baseStatus;
    
    public static class YarnLog {
        public String activityId;
        public String yarnAppId;
        public YarnLog(String activityId, String yarnAppId) {
            this.activityId = activityId;
            this.yarnAppId = yarnAppId;
        }
    }
    
    /**
     * Maps each recipe name to the ids of the activities that run it. A pipeline activity's id
     * appears under each of the recipes it contains.
     */
    public Map<String, List<String>> activityIdsByRecipeName = new HashMap<String, List<String>>();
    
    /**
     * Stays null rather than empty when no matching YARN log file exists.
     */
    public List<YarnLog> yarnLogs;
    
    public static class K8SLog {
        public String activityId;
        public String podName;
        
        public K8SLog(String activityId, String podName) {
            this.activityId = activityId;
            this.podName = podName;
        }
    }
    
    /**
     * Stays null rather than empty when no pod log file is found.
     */
    public List<K8SLog> k8sLogs;
    
    public static class StepJobStatus {
        public String projectKey;
        public String scenarioId;
        public String stepId;
        public String scenarioRunId;
        public String runId;
        /**
         * Returns null when the job was not started by a scenario step, meaning the scenario id is
         * null or empty. The step run id becomes runId.
         */
        public static StepJobStatus create(FlowExecutionService2.JobSummary js) {
            if(js.scenarioId == null || js.scenarioId.length() == 0) {
                return null;
            }
            StepJobStatus sjs = new StepJobStatus();
            sjs.projectKey = js.scenarioProjectKey;
            sjs.scenarioId = js.scenarioId;
            sjs.stepId = js.stepId;
            sjs.scenarioRunId = js.scenarioRunId;
            sjs.runId = js.stepRunId;
            return sjs;
        }
    }
    
    public StepJobStatus stepRun;
    
    /**
     * Counters for one recipe. done has the warning count subtracted, while warning counts
     * activities that reported at least one warning.
     */
    public static class RecipeState {
        String recipeType;
        String recipeName;
        String uiFilterExpr;
        String state;
        int notStarted = 0;
        int failed = 0;
        int done = 0;
        int running = 0;
        int total = 0;
        int skipped = 0;
        int aborted = 0;
        int warning = 0;
    }
    
    /**
     * Job-wide sums over all recipes. Unlike RecipeState, done is never reduced by warnings, and a
     * pipeline activity is counted once for each of its recipes.
     */
    public static class GlobalState {
        int notStarted = 0;
        int failed = 0;
        int done = 0;
        int running = 0;
        int total = 0;
        int skipped = 0;
        int aborted = 0;
        int warning = 0;
    }
    GlobalState globalState = new GlobalState();
    
    // key = recipe graph node ID
    public Map<String, RecipeState> stateByGraphNodeId = new HashMap<String, RecipeState>();

    public String errorMessage;
    public SerializedError error;
    
    public SmartLogTail logTail;
    /**
     * Stays null when the tail comes from the job log rather than from one activity's log.
     */
    public String logTailActivityId = null;
    public JobRuntimeSummary runtimeSummary;
    
    public EnhancedSerializedJobStatus(SerializedJobStatus baseStatus) {
        this.baseStatus = baseStatus;
        compute();
    }

    private void compute() {
        
        File jobFolder = FlowJobUtils.jobFolder(false, baseStatus.def.projectKey, baseStatus.def.id);
        
        // Yarn logs
        
        Pattern yarnLogPattern = Pattern.compile("^(.*)\\.(application_[0-9]{13}_[0-9]{4,})\\.log$");
        // Matches names such as "prep.application_1700000000000_0001.log", giving activity id
        // "prep" and YARN application id "application_1700000000000_0001". The greedy first group
        // keeps any earlier dots in the activity id.
        List<EnhancedSerializedJobStatus.YarnLog> yarnLogList = Lists.newArrayList();
        
        if (jobFolder.exists()) {
            // Only regular files directly in the job folder are scanned. A matching file whose
            // prefix is not an activity of this job is ignored.
            for (File f : jobFolder.listFiles()) {
                if (!f.isFile()) {
                    continue;
                }
                Matcher yarnLogMatcher = yarnLogPattern.matcher(f.getName());
                if (yarnLogMatcher.matches()) {
                    String activityId = yarnLogMatcher.group(1);
                    if (!baseStatus.activities.containsKey(activityId)) {
                        continue;
                    }
                    String yarnAppId = yarnLogMatcher.group(2);
                    yarnLogList.add(new EnhancedSerializedJobStatus.YarnLog(activityId, yarnAppId));
                }
            }
        }

        if (yarnLogList.size() > 0) {
            this.yarnLogs = yarnLogList;
        }
        
        // K8S logs
        
        Pattern k8sLogPattern = Pattern.compile("^(.*)\\.pod.log$");
        // Each activity subfolder is searched recursively for files with the "log" extension. A
        // name like "worker-1.pod.log" yields pod name "worker-1", attributed to the activity
        // whose folder it sits in.
        List<EnhancedSerializedJobStatus.K8SLog> k8sLogList = Lists.newArrayList();
        if (jobFolder.exists()) {
            for (String activityId : baseStatus.activities.keySet()) {
                File activityFolder = new File(jobFolder, activityId);
                if (activityFolder.exists()) {
                    for (File f : FileUtils.listFiles(activityFolder, new String[] { "log" }, true)) {
                        if (!f.isFile()) {
                            continue;
                        }
                        
                        Matcher k8sLogMatcher = k8sLogPattern.matcher(f.getName());
                        if (k8sLogMatcher.matches()) {
                            String podName = k8sLogMatcher.group(1);
                            k8sLogList.add(new EnhancedSerializedJobStatus.K8SLog(activityId, podName));
                            
                        }
                    }
                }
            }
        }
        
        if (k8sLogList.size() > 0) {
            this.k8sLogs = k8sLogList;
        }
        
        // Global stats
        Multimap<String, ActivityState> statesPerRecipeName = ArrayListMultimap.create();
        // When several activities give different types for one recipe name, the last one visited
        // wins.
        Map<String, String> recipeTypePerRecipeName = new HashMap<String, String>();
        // Counts activities with warnings, not the warnings themselves.
        Map<String, MutableInt> warningsPerRecipeName = new HashMap<String, MutableInt>();
        for (SerializedJobActivityStatus sjas : baseStatus.activities.values()) {
            List<String> recipeNames = new ArrayList<String>();
            // A pipeline activity contributes its single state once under each recipe it contains.
            // A null activityType falls through to the plain-recipe branch.
            if (sjas.activityType != null && sjas.activityType.isPipeline()) {
                for (SerializedJobActivityStatus.PipelineRecipe pipelineRecipe : sjas.pipelineRecipes) {
                    recipeNames.add(pipelineRecipe.recipeName);
                    recipeTypePerRecipeName.put(pipelineRecipe.recipeName, pipelineRecipe.recipeType);
                }
            } else {
                recipeNames.add(sjas.recipeName);
                recipeTypePerRecipeName.put(sjas.recipeName, sjas.recipeType);
            }
            for (String recipeName : recipeNames) {
                List<String> list = activityIdsByRecipeName.get(recipeName);
                if (list == null) {
                    list = new ArrayList<String>();
                    activityIdsByRecipeName.put(recipeName, list);
                }
                list.add(sjas.activityId);
                statesPerRecipeName.put(recipeName, sjas.state);
                // An activity with any number of warnings adds exactly 1 to its recipe's warning
                // count.
                if (sjas.getWarningsTotalCount() > 0) {
                    if (warningsPerRecipeName.get(recipeName) != null) {
                        warningsPerRecipeName.get(recipeName).increment();
                    } else {
                        warningsPerRecipeName.put(recipeName, new MutableInt(1));
                    }
                }
            }
        }
        for (String recipeName : statesPerRecipeName.keySet()) {
            // Must produce the same id the flow graph uses for the recipe node, or the UI lookup
            // by graph node id finds nothing.
            String graphNodeId = GraphSerializerCommon.graphVizEscape("recipe_" + recipeName);
            
            RecipeState rs = new RecipeState();
            rs.recipeName = recipeName;
            
            rs.recipeType = recipeTypePerRecipeName.get(recipeName);
            rs.uiFilterExpr = rs.recipeName;
            
            if (warningsPerRecipeName.get(recipeName) != null) {
                globalState.warning += warningsPerRecipeName.get(recipeName).intValue();
                rs.warning = warningsPerRecipeName.get(recipeName).intValue();
            }
            
            // A state matched by none of the cases still raises total, but no other counter.
            for (ActivityState state : statesPerRecipeName.get(recipeName)) {
                globalState.total ++;
                rs.total ++;
                switch(state) {
                case ABORTED:
                    globalState.aborted ++;
                    rs.aborted ++;
                    break;
                case DONE:
                    globalState.done ++;
                    rs.done ++;
                    break;
                case FAILED:
                    globalState.failed ++;
                    rs.failed ++;
                    break;
                case NOT_STARTED:
                    globalState.notStarted ++;
                    rs.notStarted ++;
                    break;
                case RUNNING:
                    globalState.running ++;
                    rs.running ++;
                    break;
                case SKIPPED:
                    globalState.skipped ++;
                    rs.skipped ++;
                    break;
                    
                }
            }
            
            // Moves warned activities out of done. For example, 3 DONE activities with 1 warned
            // give done 2 and warning 1, so done plus warning stays 3.
            if (rs.warning > 0 ) {
                rs.done -= rs.warning;
            }
            
            // The checks run in order of precedence. Nothing counted beyond notStarted gives
            // NOT_STARTED; then any aborted, then any failed; then RUNNING while done plus warning
            // plus skipped is below total; then WARNING, SKIPPED and DONE. For example, total 3
            // with 1 DONE and 2 NOT_STARTED gives RUNNING.
            if (rs.failed + rs.done + rs.running + rs.warning + rs.aborted + rs.skipped == 0) {
                rs.state = "NOT_STARTED";
            } else if (rs.aborted > 0) {
                rs.state = "ABORTED";
            } else if (rs.failed > 0) {
                rs.state = "FAILED";
            } else if (rs.done + rs.warning + rs.skipped < rs.total) {
                rs.state = "RUNNING";
            } else if (rs.warning > 0) {
                rs.state = "WARNING";
            } else if (rs.skipped > 0) {
                rs.state = "SKIPPED";
            } else {
                rs.state = "DONE";
            }
            this.stateByGraphNodeId.put(graphNodeId, rs);
        }

        // Error
        
        try {
            // Every failed activity is visited and overwrites the earlier ones, so the last failed
            // activity in the map's iteration order wins. A failed activity without firstFailure
            // still replaces the log tail.
            for (SerializedJobActivityStatus activity : baseStatus.activities.values()) {
                if (activity.state == ActivityState.FAILED) {
                    if (activity.firstFailure != null) {
                        this.error = activity.firstFailure;
                        
                        this.errorMessage = activity.firstFailure.detailedMessage;
                    }
                    
                    File activityLogFile = DKUFileUtils.getWithin(FlowJobUtils.jobFolder(false, baseStatus.def.projectKey, baseStatus.def.id), activity.activityId + ".log");
                    if (activityLogFile.exists()) {
                        // The raw tail is passed through getSmartLogTail together with the
                        // activity id to build the structured tail.
                        String logTail = DKUtils.tailFile(activityLogFile, 300);
                        this.logTail = FlowJobUtils.getSmartLogTail(logTail, activity.activityId);
                        this.logTailActivityId  = activity.activityId;
                    }
                }
            }
            
            // Falls back to the job-level unexpected failure only when no failed activity supplied
            // an error. The tail then comes from the job's own log, with a null activity id.
            if (this.error == null && baseStatus.unexpectedFailure != null) {
                this.error = baseStatus.unexpectedFailure;
                
                this.errorMessage = baseStatus.unexpectedFailure.detailedMessage;
                
                File jobLogFile = FlowJobUtils.jobLogOutputFile(false, baseStatus.def.projectKey, baseStatus.def.id);
                if (jobLogFile.exists()) {
                    this.logTail = FlowJobUtils.getSmartLogTail(DKUtils.tailFile(jobLogFile, 300), null);
                }
            }
            
            // The checks failure is the last fallback and brings no log tail.
            if (this.error == null && baseStatus.checksFailure != null) {
                this.error = baseStatus.checksFailure;
                
                this.errorMessage = baseStatus.checksFailure.detailedMessage;
            }
        } catch (IOException e) {
            logger.error("Could not retrieve error details", e);
        }
    }
}
