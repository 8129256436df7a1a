/*
 * Names one flow item (dataset, managed folder, saved model, evaluation store or retrievable
 * knowledge) by type, optional project key, id and partition spec, and turns that into job
 * outputs, report targets, loaded objects and partition lists. A blank projectKey means the item
 * lives in whatever project the caller passes in; every method that takes a project key uses it
 * only as that fallback. A step typically calls resolveTarget to load the object through the DAOs,
 * then hands it to resolvePartitions_NT, which must run with no transaction attached.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.jspecify.annotations.Nullable;

/**
 * Plain holder with public mutable fields; the with* setters mutate this instance and return it,
 * so they chain.
 */
public class FlowComputableSpecification {
    public FlowComputable.FCType type;
    /**
     * Null or blank means "the caller's project"; only set when the item is in another project.
     */
    public String projectKey;
    public String itemId;
    /**
     * Raw, unsubstituted spec; for saved models it may be "latest", "active" or a literal version
     * id.
     */
    public String partitionsSpec;

    /**
     * The project key is stored only when the ref's project differs from the given one, so
     * same-project refs keep a null key. Example: make("P", ref in "P") leaves projectKey null; a
     * ref in "Q" stores "Q". StringUtils.equals treats two nulls as equal.
     */
    public static FlowComputableSpecification make(String projectKey, TaggableObjectsService.TaggableObjectRef ref) {
        FlowComputableSpecification ret = new FlowComputableSpecification();
        ret.itemId = ref.id;
        if (!StringUtils.equals(projectKey, ref.projectKey)) {
            ret.projectKey = ref.projectKey;
        }
        ret.type = FlowComputable.FCType.fromTaggableType(ref.type);
        return ret;
    }

    public FlowComputableSpecification withProjectKey(String projectKey) {
        this.projectKey = projectKey;
        return this;
    }

    public FlowComputableSpecification withType(FlowComputable.FCType type) {
        this.type = type;
        return this;
    }

    /**
     * Converts the taggable type and delegates, so both overloads leave the same FCType in the
     * field.
     */
    public FlowComputableSpecification withType(ITaggingService.TaggableType type) {
        return withType(FlowComputable.FCType.fromTaggableType(type));
    }

    public FlowComputableSpecification withItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public FlowComputableSpecification withPartitionSpec(String partitionsSpec) {
        this.partitionsSpec = partitionsSpec;
        return this;
    }

    /**
     * A null or blank project key falls back to the scenario's project here.
     */
    public JobDef.JobOutput buildOutput(String scenarioProjectKey) {
        // The partition spec is passed through raw, without the variable substitution that
        // resolvePartitions_NT applies.
        return new JobDef.JobOutput(
            StringUtils.isBlank(projectKey) ? scenarioProjectKey : projectKey,
            itemId,
            partitionsSpec
        );
    }

    /**
     * Carries no partition spec, and the supertype is COMPUTABLE whatever the item type.
     */
    public JobDef.ReverseJobStartingPoint buildReverseStartingPoint(String scenarioProjectKey) {
        JobDef.ReverseJobStartingPoint r = new JobDef.ReverseJobStartingPoint();
        r.projectKey = StringUtils.isBlank(projectKey) ? scenarioProjectKey : projectKey;
        r.graphNodeSupertype = JobDef.GraphNodeSupertype.COMPUTABLE;
        r.id = itemId;
        return r;
    }

    /**
     * Only a missing dataset throws here; the other types return whatever the DAO gives for a
     * missing item, which resolveTarget then rejects when it is null. A dataset is returned as a
     * Dataset built from its serialized form.
     */
    public Object getObjectOrNull(
            String projectKey,
            DatasetsDAO datasetsDAO,
            ManagedFolderDAO managedFolderDAO,
            SavedModelsDAO savedModelsDAO,
            ModelEvaluationStoresDAO modelEvaluationStoresDAO,
            RetrievableKnowledgeDAO retrievableKnowledgeDAO
    ) throws Exception {
        // Reassigns the parameter so the spec's own non-blank key wins over the caller's.
        projectKey = StringUtils.isBlank(this.projectKey) ? projectKey : this.projectKey;
        switch(type) {
            case DATASET: {
                SerializedDataset sd = datasetsDAO.getOrNull(projectKey, itemId);
                if (sd == null) throw new Exception("Dataset " + itemId + " doesn't exist");
                else return Dataset.fromSerialized(sd);
            }
            case MANAGED_FOLDER: {
                return managedFolderDAO.getOrNull(projectKey, itemId);
            }
            case SAVED_MODEL: {
                return savedModelsDAO.getOrNull(projectKey, itemId);
            }
            case MODEL_EVALUATION_STORE: {
                return modelEvaluationStoresDAO.getOrNull(projectKey, itemId);
            }
            case RETRIEVABLE_KNOWLEDGE: {
                return retrievableKnowledgeDAO.getOrNull(projectKey, itemId);
            }
            default: {
                // Reached by any type without a case above.
                throw new Exception("Unknown type " + type);
            }
        }
    }

    public AnyLoc getLoc(String projectKey) {
        // Same fallback rule as getObjectOrNull: the spec's own key wins when not blank.
        projectKey = StringUtils.isBlank(this.projectKey) ? projectKey : this.projectKey;
        return new AnyLoc(projectKey, itemId);
    }

    /**
     * A blank partition id selects the whole-item target and any other value the partition
     * variant. Retrievable knowledge has no case and ends in the default exception.
     */
    public ReportTargetItem getTargetItem(String projectKey, String partitionId) throws Exception {
        projectKey = StringUtils.isBlank(this.projectKey) ? projectKey : this.projectKey;
        switch (type) {
            case DATASET: {
                if (StringUtils.isBlank(partitionId)) {
                    return new ReportTargetItem.DatasetItem(projectKey, itemId);
                } else {
                    return new ReportTargetItem.DatasetPartitionItem(projectKey, itemId, partitionId);
                }
            }
            case MANAGED_FOLDER: {
                if (StringUtils.isBlank(partitionId)) {
                    return new ReportTargetItem.ManagedFolderItem(projectKey, itemId);
                } else {
                    return new ReportTargetItem.ManagedFolderPartitionItem(projectKey, itemId, partitionId);
                }
            }
            case SAVED_MODEL: {
                if (StringUtils.isBlank(partitionId)) {
                    return new ReportTargetItem.SavedModelItem(projectKey, itemId);
                } else {
                    return new ReportTargetItem.SavedModelPartitionItem(projectKey, itemId, partitionId);
                }
            }
            case MODEL_EVALUATION_STORE: {
                if (StringUtils.isBlank(partitionId)) {
                    return new ReportTargetItem.ModelEvaluationStoreItem(projectKey, itemId);
                } else {
                    return new ReportTargetItem.ModelEvaluationStorePartitionItem(projectKey, itemId, partitionId);
                }
            }
            default: {
                throw new Exception("Unknown type " + type);
            }
        }
    }

    /**
     * Get a human-readable name of the item
     */
    public String getItemName() {
        // Types without a label, such as retrievable knowledge, yield the bare id.
        if (type == FlowComputable.FCType.DATASET) {
            return "dataset " + itemId;
        } else if (type == FlowComputable.FCType.MANAGED_FOLDER) {
            return "folder " + itemId;
        } else if (type == FlowComputable.FCType.SAVED_MODEL) {
            return "model " + itemId;
        } else if (type == FlowComputable.FCType.MODEL_EVALUATION_STORE) {
            return "evaluation store " + itemId;
        } else {
            return itemId;
        }
    }

    /**
     * Get a partition-invariant identifier for the item
     */
    public String getPartitionInvariantId() {
        // Uses only the spec's own project key, never a context one, and ignores partitionsSpec.
        // Example: DATASET with projectKey "P" and itemId "x" gives "d_P.x"; with a blank key it
        // gives "d_x"; retrievable knowledge gets the "u_" prefix.
        String fullName = (StringUtils.isNotBlank(projectKey) ? (projectKey + ".") : "") + itemId;
        if (type == FlowComputable.FCType.DATASET) {
            return "d_" + fullName;
        } else if (type == FlowComputable.FCType.MANAGED_FOLDER) {
            return "f_" + fullName;
        } else if (type == FlowComputable.FCType.SAVED_MODEL) {
            return "m_" + fullName;
        } else if (type == FlowComputable.FCType.MODEL_EVALUATION_STORE) {
            return "e_" + fullName;
        } else {
            return "u_" + fullName;
        }
    }

    public Object resolveTarget(
            String scenarioProjectKey,
            DatasetsDAO datasetsDAO,
            ManagedFolderDAO managedFolderDAO,
            SavedModelsDAO savedModelsDAO,
            ModelEvaluationStoresDAO modelEvaluationStoresDAO,
            RetrievableKnowledgeDAO retrievableKnowledgeDAO
    ) throws Exception {
        // A null here becomes the exception below, so callers of resolveTarget never receive null.
        Object object = getObjectOrNull(scenarioProjectKey, datasetsDAO, managedFolderDAO, savedModelsDAO, modelEvaluationStoresDAO, retrievableKnowledgeDAO);
        if (object == null) {
            throw new Exception("Target " + getItemName() + " of step not found in project " + scenarioProjectKey);
        }
        return object;
    }

    /**
     * Resolves the partitions to compute for the given object
     */
    public  List<Partition> resolvePartitions_NT(
        Object object,
        StrSubstitutor substitutor,
        @Nullable PredictionSMMgmtService predictionSMMgmtService,
        @Nullable ClusteringSMMgmtService clusteringSMMgmtService,
        ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService
    ) throws IOException {
        // Fails fast when the caller holds an attached transaction; the version lookups below go
        // through services that must not run inside one.
        TransactionContext.assertNoAttachedTransaction();
        // The list always ends up with at least one entry, possibly null, so callers iterate at
        // least once.
        List<Partition> toCompute = new ArrayList<Partition>();
        // Saved models and evaluation stores skip this branch even if Partitionable, since they
        // use version-based pseudo partitions instead.
        if (object instanceof Partitionable && type != FlowComputable.FCType.SAVED_MODEL && type != FlowComputable.FCType.MODEL_EVALUATION_STORE) {
            String computedPartitionSpec = partitionsSpec;
            // Substitution runs only on a non-blank spec; null, empty or whitespace-only specs
            // stay untouched.
            if (!StringUtils.isBlank(computedPartitionSpec)) {
                computedPartitionSpec = substitutor.replace(computedPartitionSpec);
            }
            Partitionable partitioned = (Partitionable) object;
            PartitioningScheme partitioningScheme = partitioned.getPartitioningSchema();
            if (!partitioningScheme.isPartitioned()) {
                // A whitespace-only spec is blank but has length above zero, so it is rejected
                // here for a non-partitioned item and passed to fromPartitionSpec for a
                // partitioned one.
                if (computedPartitionSpec != null && computedPartitionSpec.length() > 0)
                    throw ErrorContext.iaef("Dataset '%s.%s' is not partitioned, unexpected partition identifier", projectKey, itemId);
                else
                    toCompute.add(PartitionFactory.fromIdentifier(partitioningScheme, "NP"));
            } else {
                // An empty or null spec on a partitioned item means every partition.
                if (computedPartitionSpec != null && computedPartitionSpec.length() > 0)
                    toCompute.addAll(PartitionFactory.fromPartitionSpec(partitioningScheme, computedPartitionSpec));
                else
                    toCompute.add(Partition.newALL(partitioningScheme));
            }
        } else if (type == FlowComputable.FCType.SAVED_MODEL && predictionSMMgmtService != null && clusteringSMMgmtService != null) {
            String computedPartitionSpec = partitionsSpec;
            if (!StringUtils.isBlank(computedPartitionSpec)) {
                computedPartitionSpec = substitutor.replace(computedPartitionSpec);
            }
            // Also catches a spec that substitution turned blank.
            if (StringUtils.isBlank(computedPartitionSpec)) {
                computedPartitionSpec = "LATEST";
            }
            SavedModel savedModel = (SavedModel) object;
            String versionId = null;
            // Keywords match case-insensitively, so "Latest" and "ACTIVE" work too.
            if (computedPartitionSpec.equalsIgnoreCase("latest")) {
                // Every saved-model type other than PREDICTION is read through the clustering
                // service.
                if (savedModel.getType() == MLTask.MLTaskType.PREDICTION) {
                    List<PredictionSMMgmtService.PredictionSMVersionHeader> versions = predictionSMMgmtService.getStatus_NT(savedModel).versions;
                    if (versions.size() == 0) {
                        throw new IllegalArgumentException("Model " + savedModel.id + " in project " + savedModel.projectKey + " has 0 version");
                    }
                    // Sort versions in descending order
                    Collections.sort(versions, new Comparator<PredictionSMMgmtService.PredictionSMVersionHeader>() {
                        @Override
                        public int compare(PredictionSMMgmtService.PredictionSMVersionHeader arg0, PredictionSMMgmtService.PredictionSMVersionHeader arg1) {
                            long v0 = 0;
                            long v1 = 0;
                            // An id that does not parse counts as 0, so it sorts after positive
                            // numeric ids. Example: "3", "12", "abc" sorts to "12", "3", "abc".
                            try {
                                v0 = Long.parseLong(arg0.versionId);
                            } catch(Exception e) {

                            }
                            try {
                                v1 = Long.parseLong(arg1.versionId);
                            } catch(Exception e) {

                            }
                            // Long.compare returns -1, 0 or 1, so negating it cannot overflow.
                            return -Long.compare(v0, v1);
                        }
                    });
                    // After the descending sort this is the highest numeric version.
                    versionId = versions.get(0).versionId;
                } else {
                    List<ClusteringSMMgmtService.ClusteringSMVersionHeader> versions = clusteringSMMgmtService.getStatus_NT(savedModel).versions;
                    if (versions.size() == 0) {
                        throw new IllegalArgumentException("Model " + savedModel.id + " in project " + savedModel.projectKey + " has 0 version");
                    }
                    // Sort versions in descending order
                    Collections.sort(versions, new Comparator<ClusteringSMMgmtService.ClusteringSMVersionHeader>() {
                        @Override
                        public int compare(ClusteringSMMgmtService.ClusteringSMVersionHeader arg0, ClusteringSMMgmtService.ClusteringSMVersionHeader arg1) {
                            long v0 = 0;
                            long v1 = 0;
                            try {
                                v0 = Long.parseLong(arg0.versionId);
                            } catch(Exception e) {

                            }
                            try {
                                v1 = Long.parseLong(arg1.versionId);
                            } catch(Exception e) {

                            }
                            return -Long.compare(v0, v1);
                        }
                    });
                    versionId = versions.get(0).versionId;
                }
            } else if (computedPartitionSpec.equalsIgnoreCase("active")) {
                // Takes the model's activeVersion field as it stands.
                versionId = savedModel.activeVersion;
            } else {
                // Any other string is taken literally as a version id, without checking that it
                // exists.
                versionId = computedPartitionSpec;
            }
            // The chosen version is wrapped as a pseudo partition so metric computation can treat
            // it like one.
            toCompute.add(MetricsComputationService.fakeSMVersionPartition(versionId));
        } else if (type == FlowComputable.FCType.MODEL_EVALUATION_STORE) {
            ModelEvaluationStore mes = (ModelEvaluationStore) object;
            // The partition spec is ignored for evaluation stores; the latest evaluation is always
            // used.
            String latestEvaluationId = modelEvaluationStoresCRUDService.getLatestEvaluationId(mes.projectKey, mes.id);
            toCompute.add(MetricsComputationService.fakeSMVersionPartition(latestEvaluationId));
        } else {
            // A single null entry stands for "no partition" for every remaining object and type.
            toCompute.add(null);
        }
        return toCompute;
    }
}
