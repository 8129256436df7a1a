/*
 * Describes one model evaluation store as a taggable, partitionable project object, keyed by a
 * project key and an id. Its flavor (tabular, LLM or agent) decides which indexable type and
 * subtype string it reports. LLM and agent both map to the GenAI variants. It also holds display
 * settings, metrics, metric checks and flow options. buildHandler wraps the store in a
 * ModelEvaluationStoreHandler, which always reports a single non-partitioned partition, consistent
 * with isPartitioned returning false.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class ModelEvaluationStore extends TaggableObjectsService.TaggableObject implements Partitionable {
    /**
     * projectKey and id are filled by the two-argument constructor or by setProjectKey/setId. The
     * no-argument constructor leaves both null.
     */
    @JSON.FileTransient public String projectKey;
    @JSON.FileTransient public String id;

    /**
     * List entry for a store. The constructor copies the store's flavor but never sets
     * evaluationCount, which stays 0 unless assigned elsewhere.
     */
    public static class ModelEvaluationStoreListItem extends TaggableObjectsService.TaggableListItem {
        public long evaluationCount = 0;
        public ModelEvaluationStoreFlavor mesFlavor;

        public ModelEvaluationStoreListItem(ModelEvaluationStore mes) {
            super(mes);
            this.mesFlavor = mes.mesFlavor;
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.MODEL_EVALUATION_STORE;
        }
    }

    public SerializedDataset.RebuildBehavior rebuildBehavior = SerializedDataset.RebuildBehavior.EXPLICIT;
    public String name;

    public ProbesSet metrics;
    public ChecksSet metricsChecks;

    /**
     * Each value satisfies exactly one of isTabular and isGenAi, because LLM and AGENT both count
     * as GenAI.
     */
    public static enum ModelEvaluationStoreFlavor {
        /*
         * Tabular ML model evaluations
         */
        TABULAR,
        /*
         * LLM evaluations
         */
        LLM,
        /*
         * AGENT evaluations
         */
        AGENT;

        public boolean isTabular() {
            return equals(TABULAR);
        }

        public boolean isGenAi() {
            return equals(LLM) || equals(AGENT);
        }
    }
    /**
     * Defaults to TABULAR, so a store built with the no-argument constructor reports the non-GenAI
     * indexable type and subtype.
     */
    public @NonNull ModelEvaluationStoreFlavor mesFlavor = ModelEvaluationStoreFlavor.TABULAR;

    public SerializedDataset.FlowOptions flowOptions = new SerializedDataset.FlowOptions();
    public PartitioningScheme partitioning = new PartitioningScheme();

    public static enum GraphStyle {
        BAR,
        LINE;
    }

    public static class DisplayParams{
        public LinkedHashSet<String> displayedMetrics;
        LinkedHashSet<String> allAvailableMetrics;
        //The task type, ex : binary, regression
        String predictionType;
        LinkedHashSet<String> pinnedMetrics = new LinkedHashSet<>();
        String xLabel;
        List<String> yLabels = new ArrayList<>();
        List<String> alsoDisplayedLabels = new ArrayList<>();
        List<String> barLabels;
        GraphStyle graphStyle;
        String sortColumn;
        boolean sortDescending;
        boolean showConfidenceIntervals = true;
        List<String> disabledMERunIds = new ArrayList<>(); // List of run ids disabled in performance graph of MER

        // Row by row shakers
        public String rowByRowShakerScript;
        public List<String> rowByRowAdditionalColumns;
    }

    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public DisplayParams displayParams = new DisplayParams();

    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public boolean governSyncOptOut = false;

    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public String governTimestampLabel;

    public ModelEvaluationStore() {
        super();
    }

    /**
     * Every call draws a new id from SecretKeyGenerator, so two stores built this way get
     * independent ids.
     */
    public ModelEvaluationStore(String projectKey, ModelEvaluationStoreFlavor mesFlavor) {
        this.projectKey = projectKey;
        this.mesFlavor = mesFlavor;
        this.id = SecretKeyGenerator.generate(8);
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.MODEL_EVALUATION_STORE;
    }

    /**
     * getIndexableType and getSubtype branch on the same test. For example, AGENT gives
     * GENAI_EVALUATION_STORE and "genai_evaluation_store", while TABULAR gives
     * MODEL_EVALUATION_STORE and "model_evaluation_store".
     */
    public IndexableType getIndexableType() {
        if (mesFlavor.isGenAi()) {
            return IndexableType.GENAI_EVALUATION_STORE;
        } else {
            return IndexableType.MODEL_EVALUATION_STORE;
        }
    }

    @Override
    public String getSubtype() {
        if (mesFlavor.isGenAi()) {
            return "genai_evaluation_store";
        } else {
            return "model_evaluation_store";
        }
    }
    @Override
    public String getProjectKey() {
        return projectKey;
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
     * Always false, even though the partitioning field holds a scheme. The handler likewise lists
     * only the non-partitioned partition.
     */
    public boolean isPartitioned() {
        return false;
    }

    @Override
    public PartitioningScheme getPartitioningSchema() {
        return partitioning;
    }

    @Override
    public SerializedDataset.FlowOptions getFlowOptions() {
        return flowOptions;
    }

    /**
     * Returns the id, not the name field. The human-readable name comes from getDisplayName.
     */
    @Override
    public String getName() {
        return id;
    }

    /**
     * authCtx is not used. Each call returns a fresh handler bound to this store.
     */
    @Override
    public PartitionableHandler buildHandler(AuthCtx authCtx) {
        return new ModelEvaluationStoreHandler(this);
    }
}
