/*
 * Represents a knowledge bank as one item of a data collection, identified only by its
 * project-scoped location. summarize resolves the bank, its project and the caller's visibility
 * from a prepared SummarizeContext and returns a view, including the last build time, only for
 * READ visibility. AddToCollectionHelper creates the item stamped with the current time and blocks
 * publishing when the collection demands a long description the bank lacks. BuildRecentAssetHelper
 * produces the recent-asset entry and the time the bank counts as added.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DataCollectionKnowledgeBank extends AbstractDataCollectionItem {

    /**
     * Project key plus knowledge bank id. It is the item's sole identity.
     */
    public AnyLoc reference;
    public static final String TYPE = "knowledge-bank";
    /**
     * Epoch milliseconds of addition. It is null after the no-argument constructor.
     */
    public @Nullable Long dataCollectionAddedOn;

    public DataCollectionKnowledgeBank() {}

    public DataCollectionKnowledgeBank(AnyLoc reference, long dataCollectionAddedOn) {
        this.reference = reference;
        this.dataCollectionAddedOn = dataCollectionAddedOn;
    }

    @Override
    public boolean equals(Object o) {
        // Ignores the added-on time. Re-adding the same bank at a later time produces an equal
        // item.
        return o instanceof DataCollectionKnowledgeBank other && this.reference.equals(other.reference);
    }

    @Override
    public int hashCode() {
        // TYPE is constant, so the hash only varies with reference and matches equals.
        return Objects.hash(TYPE, reference);
    }

    @Override
    public UIDataCollection.KnowledgeBankInfo summarize(SummarizeContext context) {
        String projectKey = reference.getProjectKey();
        SerializedProject project = context.projects.get(projectKey);
        RetrievableKnowledge knowledgeBank = context.knowledgeBanks.get(reference);
        ProjectsService.ObjectVisibility visibility = context.objectVisibility.get(reference);

        // Returns null when either the bank or its project is missing from the context.
        if (project == null || knowledgeBank == null) return null;

        // Rebuilt from the bank's own id to key the quick-share lookup.
        AnyLoc loc = new AnyLoc(projectKey, knowledgeBank.getId());
        // Visibility must be present, since switching on null throws NullPointerException. NONE
        // and DISCOVER both return null.
        return switch (visibility) {
            case NONE, DISCOVER -> null;
            // Unlike datasets, the build time is keyed by the reference itself. It defaults to -1
            // when none is recorded.
            case READ -> new UIDataCollection.KnowledgeBankInfo(
                    knowledgeBank,
                    project,
                    context.projectCanRequestShare.get(projectKey),
                    context.projectCanManageShare.get(projectKey),
                    context.objectIsQuickShareable.get(loc),
                    context.lastKnowledgeBankBuildTimes.getOrDefault(reference, -1L)
            );
        };
    }

    @Override
    public AbstractDataCollectionItemRef.KnowledgeBankRef getRef() {
        return new AbstractDataCollectionItemRef.KnowledgeBankRef(this.reference);
    }

    public static class AddToCollectionHelper extends AbstractAddToCollectionHelper {
        /**
         * Both fields are final, so the item and its source bank cannot be swapped after
         * construction.
         */
        private final DataCollectionKnowledgeBank item;
        private final RetrievableKnowledge knowledgeBank;

        AddToCollectionHelper(RetrievableKnowledge knowledgeBank) {
            // The added-on time is the moment this helper is constructed.
            this.item = new DataCollectionKnowledgeBank(new AnyLoc(knowledgeBank.getProjectKey(), knowledgeBank.getId()), System.currentTimeMillis());
            this.knowledgeBank = knowledgeBank;
        }

        @Override
        public void checkMetadataCompleteness(DataCollection.MetadataCompletenessChecks metadataCompletenessChecks) throws IOException {
            // Only the ERROR level stops the add. Blank means null, empty or whitespace only.
            if (metadataCompletenessChecks.longDescriptionCheck == DataCollection.CompletenessCheckType.ERROR && StringUtils.isBlank(knowledgeBank.description)) {
                throw new IOException("Missing Knowledge bank long description for " + knowledgeBank.name + " to be able to publish on this data collection");
            }
        }

        @Override
        public boolean missingDataSteward() {
            // Knowledge banks never report a missing data steward.
            return false;
        }

        @Override
        public DataCollectionKnowledgeBank getItem() {
            return this.item;
        }
    }

    public static class BuildRecentAssetHelper extends AbstractBuildRecentAssetHelper {
        private final RetrievableKnowledge knowledgeBank;

        public BuildRecentAssetHelper(RetrievableKnowledge knowledgeBank, @Nullable Long dataCollectionAddedOn) {
            super(dataCollectionAddedOn);
            this.knowledgeBank = knowledgeBank;
        }

        @Override
        public UIDataCollection.RecentAssetInfo buildRecentAssetInfo() {
            return new UIDataCollection.RecentKnowledgeBankInfo(knowledgeBank, knowledgeBank.getProjectKey());
        }

        @Override
        public long getDataCollectionAddedOn() {
            // The stored time is used if present, otherwise the creation tag's last-modified time,
            // and 0 when both are absent. For example, null with no tag gives 0.
            if (dataCollectionAddedOn != null) {
                return dataCollectionAddedOn;
            } else if (this.knowledgeBank.creationTag != null) {
                return this.knowledgeBank.creationTag.getLastModifiedOn();
            } else {
                return 0;
            }
        }

        @Override
        public String getTypedFullId() {
            // Dot-joined, for example PROJ.<taggable type>.kb1 for id kb1 in project PROJ.
            return knowledgeBank.getProjectKey() + "." + knowledgeBank.getTaggableType() + "." + knowledgeBank.getId();
        }
    }
}
