/*
 * Represents one semantic model in a data collection and turns it into UI data. summarize looks up
 * the referenced project and model in a SummarizeContext and produces info only when both exist
 * and the caller may read the model. Unlike the saved-model variant, no build time is attached.
 * The nested helpers build a recent-asset entry from a loaded SemanticModel and prepare a freshly
 * stamped item for addition after validating its long description.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DataCollectionSemanticModel extends AbstractDataCollectionItem {
    /**
     * Locates the semantic model by project key and id. It is the only state compared by equals
     * and hashCode.
     */
    public AnyLoc reference;
    /**
     * Set from System.currentTimeMillis by the add helper; null when the no-arg constructor is
     * used.
     */
    @Nullable
    public Long dataCollectionAddedOn;

    public DataCollectionSemanticModel() {
    }

    public DataCollectionSemanticModel(AnyLoc reference, long addedOn) {
        this.reference = reference;
        this.dataCollectionAddedOn = addedOn;
    }

    public static final String TYPE = "semantic-model";

    @Override
    public boolean equals(Object o) {
        // Matching needs the same class and an equal reference, so a saved-model entry with the
        // same location never equals this one.
        return o instanceof DataCollectionSemanticModel && reference.equals(((DataCollectionSemanticModel) o).reference);
    }

    @Override
    public int hashCode() {
        // TYPE is hashed with the reference so that equal objects share a hash while differing
        // from other item kinds at the same location.
        return Objects.hash(TYPE, reference);
    }

    @Override
    public UIDataCollection.AbstractDataCollectionItemInfo summarize(SummarizeContext ctxt) {
        String projectKey = reference.getProjectKey();
        SerializedProject serializedProject = ctxt.projects.get(projectKey);
        SemanticModel semanticModel = ctxt.semanticModels.get(reference);
        ProjectsService.ObjectVisibility visibility = ctxt.objectVisibility.get(reference);
        // If either lookup misses, the result is null. DISCOVER and NONE also give null, so only
        // READ visibility exposes model details. A missing visibility entry throws
        // NullPointerException at the switch.
        if (serializedProject != null && semanticModel != null) {
            AnyLoc anyLoc = new AnyLoc(projectKey, semanticModel.id);
            return switch (visibility) {
                case READ ->
                        new UIDataCollection.SemanticModelInfo(semanticModel, serializedProject, ctxt.projectCanRequestShare.get(projectKey), ctxt.projectCanManageShare.get(projectKey), ctxt.objectIsQuickShareable.get(anyLoc));
                case DISCOVER, NONE -> null;
            };
        }
        return null;
    }

    @Override
    public AbstractDataCollectionItemRef.SemanticModelRef getRef() {
        return new AbstractDataCollectionItemRef.SemanticModelRef(reference);
    }

    public static class BuildRecentAssetHelper extends AbstractBuildRecentAssetHelper {
        SemanticModel semanticModel;

        public BuildRecentAssetHelper(SemanticModel semanticModel, @Nullable Long datacolletionAddedOn) {
            super(datacolletionAddedOn);
            this.semanticModel = semanticModel;
        }

        @Override
        public UIDataCollection.RecentAssetInfo buildRecentAssetInfo() {
            return new UIDataCollection.RecentSemanticModelInfo(semanticModel, semanticModel.getProjectKey());
        }

        @Override
        public long getDataCollectionAddedOn() {
            // Prefers the inherited added-on time, then the creation tag's last-modified time,
            // then 0. For example, a null added-on time and a tag modified at 500 return 500.
            if (dataCollectionAddedOn != null) {
                return dataCollectionAddedOn;
            }
            if (semanticModel.creationTag != null) {
                return semanticModel.creationTag.getLastModifiedOn();
            }
            // We can't find any reasonable value for when this was added to the data collection
            return 0;
        }

        @Override
        public String getTypedFullId() {
            // Joins project key, taggable type and id with dots.
            return semanticModel.getProjectKey() + "." + semanticModel.getTaggableType() + "." + semanticModel.getId();
        }
    }

    public static class AddToCollectionHelper extends AbstractAddToCollectionHelper {

        DataCollectionSemanticModel item;
        SemanticModel semanticModel;

        AddToCollectionHelper(SemanticModel semanticModel) {
            // The reference copies the model's project key and id. The added-on time is taken at
            // construction, not when the item is saved.
            this.item = new DataCollectionSemanticModel(new AnyLoc(semanticModel.getProjectKey(), semanticModel.getId()), System.currentTimeMillis());
            this.semanticModel = semanticModel;
        }

        @Override
        public boolean missingDataSteward() {
            // Always false for semantic models.
            return false;
        }

        @Override
        public void checkMetadataCompleteness(DataCollection.MetadataCompletenessChecks metadataChecks) throws IOException {
            // WARNING-style or disabled checks never block. Under ERROR, a description that
            // StringUtils.isBlank rejects (null, empty or whitespace) throws IOException naming
            // the model.
            if (metadataChecks.longDescriptionCheck == DataCollection.CompletenessCheckType.ERROR) {
                if (StringUtils.isBlank(semanticModel.description)) {
                    throw new IOException("Missing Semantic model long description for " + semanticModel.name + " to be able to publish on this data collection");
                }
            }
        }

        @Override
        public DataCollectionSemanticModel getItem() {
            return item;
        }
    }
}
