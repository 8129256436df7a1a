/*
 * Holds a saved model's settings: what kind of model it is, its publish and rebuild policies, its
 * partitioning, its metrics and checks, and a mini task whose task type and backend describe how
 * it was trained. getType decides the model's task type from the kind of model, and
 * SavedModelListItem copies a summary of these fields for listing. A training counter tied to the
 * last job id gives the suffixes used for default version names. The getName and getId methods
 * return the id, while getDisplayName returns the name field.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.ConditionalOutput;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

@UIModel
public class SavedModel extends TaggableObjectsService.TaggableObject implements Partitionable {
    public enum ModelPublishPolicy {
        MANUAL,
        UNCONDITIONAL
    }

    /**
     * The constructor reads model.miniTask.backendType unconditionally, so miniTask must be set
     * for every kind of model. When getType gives PREDICTION, miniTask must also be a
     * PredictionMLTask, or the cast throws ClassCastException. For any other task type,
     * predictionType stays null.
     */
    public static class SavedModelListItem extends TaggableObjectsService.TaggableListItem
    {
        public final MLTask.MLTaskType type;
        public final MLTask.BackendType backendType;
        @Nullable
        public PredictionMLTask.PredictionType predictionType;
        public SavedModelType savedModelType;

        @Nullable
        public String proxyModelProtocol;
        @Nullable
        public String proxyModelConnection;
        @Nullable
        public String proxyModelRegion;

        public long versionsCount = 0;

        public SavedModelListItem(SavedModel model)
        {
            super(model);
            this.type = model.getType();
            this.backendType = model.miniTask.backendType;
            this.savedModelType = model.savedModelType;
            this.proxyModelProtocol = model.proxyModelProtocol;
            this.proxyModelConnection = model.proxyModelConnection;
            this.proxyModelRegion = model.proxyModelRegion;

            if (this.type == MLTask.MLTaskType.PREDICTION) {
                predictionType = ((PredictionMLTask)model.miniTask).predictionType;
            }

        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.SAVED_MODEL;
        }
    }

    /**
     * Each kind of model maps to one handling type. MLFLOW_PYFUNC and PROXY_MODEL both map to
     * EXTERNAL_MLFLOW, so getType treats them the same way.
     */
    @UIModel
    public enum SavedModelType {
        DSS_MANAGED(SavedModelHandlingType.INTERNAL),
        MLFLOW_PYFUNC(SavedModelHandlingType.EXTERNAL_MLFLOW),
        PROXY_MODEL(SavedModelHandlingType.EXTERNAL_MLFLOW);

        public final SavedModelHandlingType savedModelHandlingType;

        SavedModelType(SavedModelHandlingType savedModelHandlingType) {
            this.savedModelHandlingType = savedModelHandlingType;
        }
    }

    public enum SavedModelHandlingType {
        INTERNAL,
        EXTERNAL_MLFLOW
    }

    /**
     * With this default, getType reads miniTask.taskType until another kind of model is assigned.
     */
    public SavedModelType savedModelType = SavedModelType.DSS_MANAGED;

    public ModelPublishPolicy publishPolicy = ModelPublishPolicy.UNCONDITIONAL;
    public SerializedDataset.RebuildBehavior rebuildBehavior = SerializedDataset.RebuildBehavior.EXPLICIT;

    public String name;
    public String contentType;
    public String activeVersion;

    public String proxyModelProtocol;
    public String proxyModelConnection;
    public String proxyModelRegion;

    public List<ConditionalOutput> conditionalOutputs = new ArrayList<>();
    public PartitioningScheme partitioning = new PartitioningScheme();
    public SerializedDataset.FlowOptions flowOptions = new SerializedDataset.FlowOptions();
    public String lastExportedFrom; // key of the flow item

    // Metrics
    public ProbesSet metrics = new ProbesSet();
    public ChecksSet metricsChecks = new ChecksSet();

    public MLTask miniTask;
    public long lastTrainIndex = 1;  // The number of the last training (it's not a version per-se, a new version can be a new training, or a mix of visual/custom) - used for default names
    public String lastTrainJobId = ""; // Used to ignore multiple parts or retries of the same job

    @JSON.FileTransient
    public String projectKey;
    @JSON.FileTransient
    public String id;

    public SavedModel() {
    }

    public SavedModel(String projectKey, String id) {
        super();
        this.projectKey = projectKey;
        this.id = id;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.SAVED_MODEL;
    }

    @Override
    public String getSubtype() {
        return getType().toString();
    }

    @Override
    public PartitioningScheme getPartitioningSchema() {
        return partitioning;
    }

    @Override
    public SerializedDataset.FlowOptions getFlowOptions() {
        return flowOptions;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    /**
     * Returns the id and not the name field. The name field is returned by getDisplayName.
     */
    @Override
    public String getName() {
        return id;
    }

    @Override
    public String getFullName() {
        return getFullId();
    }

    @Override
    public PartitionableHandler buildHandler(AuthCtx authCtx) {
        return new SavedModelHandler(this);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Internal models report whatever task type their mini task holds, so miniTask must not be
     * null here. External models always report PREDICTION, whatever miniTask contains. A null
     * savedModelType makes the switch throw NullPointerException. Any handling type not listed
     * throws Error.
     */
    public MLTask.MLTaskType getType() {
        switch (this.savedModelType.savedModelHandlingType) {
            case INTERNAL: return this.miniTask.taskType;
            case EXTERNAL_MLFLOW: return MLTask.MLTaskType.PREDICTION;
            default: throw new Error("unreachable");
        }
    }

    /**
     * A model counts as partitioned only when the scheme exists and has at least one dimension
     * name. A null scheme or an empty list of dimensions both give false.
     */
    public boolean isPartitioned() {
        return partitioning != null && partitioning.getDimensionNames().size() > 0;
    }


    /**
     * The counter moves at most once per run of calls with the same job id, so repeated calls for
     * the same job count once. For example, with lastTrainIndex 1, calls with job ids a, a, b give
     * 2, then 2 again, then 3. StringUtils.equals accepts null, so a null job id is compared like
     * any other value and stored as the last job id.
     */
    public void incrementLastTrainIndex(String jobId) {
        if (!StringUtils.equals(lastTrainJobId, jobId)) {
            lastTrainIndex++;
            lastTrainJobId = jobId;
        }
    }

    /**
     * Only reads the counter and never changes it. With lastTrainIndex 3 this returns " - v4",
     * which is the suffix for the next training.
     */
    public String getNextVersionSuffix() {
        return " - v" + (lastTrainIndex + 1);
    }

    /**
     * Fixed at v1 and does not depend on lastTrainIndex.
     */
    public String getInitialVersionSuffix() {
        return " - v1";
    }
}
