/*
 * Holds the status of one job activity: its recipe or pipeline recipes, state, timings, source and
 * target dataset statistics, warnings, messages and extra output files. Nested types describe
 * per-partition source and target statistics, pipeline member recipes and status outputs. The two
 * add methods append a status output, one from a path string and one from a File made relative to
 * the activity. EnhancedSerializedJobStatus reads pipelineRecipes instead of recipeName whenever
 * activityType.isPipeline() is true.
 */
package com.daltetra.dip.dataflow.jobrunner.status;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.SerializedJobActivity;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Annotated serialized JobActivity
 */
public class SerializedJobActivityStatus {
    /**
     * May be null, in which case readers treat the activity as a plain recipe.
     */
    public ActivityType activityType;
    
    public static enum SourceStatsType {
        FILES_WITH_PROGRESS,
        FILES_WITHOUT_PROGRESS,
        FILES_WITH_GLOBAL_PROGRESS,
        NONE
    }

    /**
     * Every statistic starts at -1 and keeps it until assigned, so -1 must not be summed as a real
     * count.
     */
    public static class SourcePartitionStats {
        public String id;
        public long totalSize = -1;
        public int totalFiles = -1;
        public long totalRecords = -1;
        public long readBytes = -1;
        public long readRecords = -1;
    }
    public static class SerializedSourceDS {
        public FlowComputable.FCType type;
        public String id;
        /**
         * NONE until a source reports file statistics.
         */
        public SourceStatsType statsType = SourceStatsType.NONE;
        
        public long totalReadBytes = -1;
        public long totalReadRecords = -1;
        public List<SourcePartitionStats> partitions = new ArrayList<SourcePartitionStats>();
    }
    public static class TargetPartitionStats {
        public String id;
        public long writtenBytes = -1;
        public long writtenRecords = -1;
        public int writtenFiles = -1;
    }
    public static class SerializedTargetDS {
        public FlowComputable.FCType type;
        public String id;
        /**
         * A target holds a single partition, while a source keeps a list of them.
         */
        public TargetPartitionStats partition;
        // when target is a model
        public String modelVersionId;
        public String evaluationId;
        public String label;
    }

    public static enum ActivityType {
        RECIPE,
        SPARK_PIPELINE,
        SQL_PIPELINE,
        CDE_PIPELINE;

        public boolean isPipeline() {
            // Every constant other than RECIPE counts as a pipeline, including any added later.
            return this != RECIPE;
        }
    }

    public static class PipelineRecipe {
        public String activityId;
        public String recipeProjectKey;
        public String recipeName;
        public String outputPartition;
        public String recipeType;
    }
    
    public static class ActivityStatusOutput {
        public String label;
        public String path;
        public String mimeType;
    }
    
    public List<ActivityStatusOutput> statusOutputs = new ArrayList<>();
    public boolean hasManagedSparkEventLog;
    public void addStatusOutput(String label, String path, String mimeType) {
        ActivityStatusOutput aso = new ActivityStatusOutput();
        aso.label = label;
        aso.path = path;
        aso.mimeType = mimeType;
        
        statusOutputs.add(aso);
    }
    
    /**
     * Like addStatusOutput, but the stored path is f made relative to the activity by
     * FlowJobUtils. An IOException from that conversion propagates, and nothing is added.
     */
    public void addStatutOutput(String label, File f, String mimeType) throws IOException {
        ActivityStatusOutput aso = new ActivityStatusOutput();
        aso.label = label;
        aso.path = FlowJobUtils.pathRelativeToActivity(f);
        aso.mimeType = mimeType;
        
        statusOutputs.add(aso);
    }
    
    
    public List<PipelineRecipe> pipelineRecipes = new ArrayList<SerializedJobActivityStatus.PipelineRecipe>(); // empty if not a pipeline activity
    
    public String recipeProjectKey;
    public String recipeName;
    public String recipeType;
    public String activityId;
    public SerializedError firstFailure;
    
    public static enum DetailedActivityState {
        PREPARING, ACTIVE, WAITING_RESOURCES
    }
    public DetailedActivityState detailedState;
    public String messageCode;
    public String message;
    /**
     * Durations of the preparing, waiting and running phases, all zero until set.
     */
    public long preparingTime = 0;
    public long waitingTime = 0;
    public long runningTime = 0;
    
    public List<SerializedSourceDS> sources = new ArrayList<SerializedJobActivityStatus.SerializedSourceDS>();
    public List<SerializedTargetDS> targets = new ArrayList<SerializedJobActivityStatus.SerializedTargetDS>();
    public ActivityState state;
    
    public int runningManagedThreads;
    
    public long startTime;
    public long endTime;
    /**
     * Boxed, so it can be null, unlike startTime and endTime, which default to 0.
     */
    public Long totalTime;
    public int partialExecutionOrder;
    
    public WarningsContext.SerializedWarnings warnings;
    /**
     * Returns zero when no warnings were attached. EnhancedSerializedJobStatus uses it to count
     * activities with warnings.
     */
    public int getWarningsTotalCount() { return warnings != null ? warnings.totalCount : 0; }
    public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    
    /**
     * The activity's serialized definition, the same form that SerializedJob stores per activity
     * id.
     */
    public SerializedJobActivity def;
    public JobActivity.RecipeRunningThings runningThings;
    
    public Map<String, String> counters = new HashMap<String, String>();
    
    public boolean skipExplicitOrWriteProtected = false;
    
}
