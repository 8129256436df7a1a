/*
 * Defines the common shape of every entry stored in a data collection. Each concrete item produces
 * its reference and an optional UI summary, and its type is taken from that reference. Summaries
 * are built against a SummarizeContext whose lookup maps are filled beforehand, so a summarize
 * call only reads from them. Two helper bases sit alongside: one builds recent-asset entries with
 * an added-on timestamp, and the other checks an object's metadata against a collection's
 * completeness rules before handing back the item to add.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Base class for the different types of items that can be added to a data collection
 */
@PolyJSON(value = {
    @Mapping(value = DataCollectionDataset.class, type = "dataset"),
    @Mapping(value = DataCollectionSavedModel.class, type = "saved-model"),
    @Mapping(value = DataCollectionAgentTool.class, type = "agent-tool"),
    @Mapping(value = DataCollectionSemanticModel.class, type = "semantic-model"),
    @Mapping(value = DataCollectionManagedFolder.class, type = "managed-folder"),
    @Mapping(value = DataCollectionKnowledgeBank.class, type = "knowledge-bank"),
    @Mapping(value = DataCollectionAgentSkill.class, type = "agent-skill")
})
public abstract class AbstractDataCollectionItem {
    // A null result means this item gets no summary; the agent-skill item returns null when its
    // project or skill is absent from ctx or its visibility is not READ.
    public abstract UIDataCollection.@Nullable AbstractDataCollectionItemInfo summarize(SummarizeContext ctx);
    public abstract AbstractDataCollectionItemRef getRef();
    // The type comes from the reference, so subclasses only implement getRef; the agent-skill item
    // builds a new reference on every getRef call.
    public AbstractDataCollectionItemRef.DataCollectionItemType getType() {
        return getRef().getType();
    }

    /**
     * Helper class to extract relevant info for an item of the data collection
     */
    public static class SummarizeContext {
        /**
         * Lookup maps read by summarize. Object entries are keyed by AnyLoc, while projects and
         * the two share flags are keyed by project key; an absent entry reads back as null through
         * Map.get. The fields are package-private, so only code in this package can fill them.
         */
        HashMap<AnyLoc, SerializedDataset> datasets = new HashMap<>();
        HashMap<AnyLoc, SavedModel> savedModels = new HashMap<>();
        HashMap<AnyLoc, AgentTool> agentTools = new HashMap<>();
        HashMap<AnyLoc, SemanticModel> semanticModels = new HashMap<>();
        HashMap<AnyLoc, ManagedFolder> managedFolders = new HashMap<>();
        HashMap<AnyLoc, RetrievableKnowledge> knowledgeBanks = new HashMap<>();
        HashMap<AnyLoc, AgentSkill> agentSkills = new HashMap<>();
        HashMap<AnyLoc, ProjectsService.ObjectVisibility> objectVisibility = new HashMap<>();
        HashMap<String, SerializedProject> projects = new HashMap<>();
        HashMap<String, Boolean> projectCanManageShare = new HashMap<>();
        HashMap<String, Boolean> projectCanRequestShare = new HashMap<>();
        Map<AnyLoc, DataQualityDailyStatus> datasetQualityStatuses = new HashMap<>();
        Map<String, Long> lastDatasetBuildTimes = new HashMap<>();
        Map<String, Long> lastSavedModelBuildTimes = new HashMap<>();
        Map<AnyLoc, Long> lastKnowledgeBankBuildTimes = new HashMap<>();
        HashMap<AnyLoc, Boolean> objectIsQuickShareable = new HashMap<>();

        public SummarizeContext() {
        }
    }

    public static abstract class AbstractBuildRecentAssetHelper {
        /**
         * May be null, yet getDataCollectionAddedOn returns a primitive long, so each subclass
         * must supply a fallback; the agent-skill helper uses the creation tag's time and then 0.
         */
        @Nullable Long dataCollectionAddedOn;

        protected AbstractBuildRecentAssetHelper(@Nullable Long dataCollectionAddedOn) {
            this.dataCollectionAddedOn = dataCollectionAddedOn;
        }

        public abstract UIDataCollection.RecentAssetInfo buildRecentAssetInfo();

        public abstract long getDataCollectionAddedOn();

        public abstract String getTypedFullId();
    }

    public static abstract class AbstractAddToCollectionHelper {
        /**
         * Rejects an object by throwing IOException; the agent-skill helper throws only when the
         * long-description check is ERROR and the description is blank.
         */
        public abstract void checkMetadataCompleteness(DataCollection.MetadataCompletenessChecks metadataCompletenessChecks) throws IOException;

        public abstract boolean missingDataSteward();

        public abstract AbstractDataCollectionItem getItem();
    }
}
