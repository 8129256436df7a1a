/*
 * Represents one saved model in a data collection and turns it into UI data. The item points at
 * the model through an AnyLoc reference. summarize resolves that reference against lookup maps in
 * a SummarizeContext and returns nothing unless the project and the model are found and readable.
 * BuildRecentAssetHelper feeds the recent-assets view from a loaded SavedModel.
 * AddToCollectionHelper creates a new item stamped with the current time and checks the model's
 * long description first.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DataCollectionSavedModel extends AbstractDataCollectionItem {
    /**
     * Project key and id of the saved model; equality and hashing rest on this alone.
     */
    public AnyLoc reference;
    /**
     * Milliseconds since epoch when the model was added; stays null with the no-arg constructor.
     */
    @Nullable public Long dataCollectionAddedOn;
    public static final String TYPE = "saved-model";

    public DataCollectionSavedModel() {
    }

    public DataCollectionSavedModel(AnyLoc reference, long addedOn) {
        this.reference = reference;
        this.dataCollectionAddedOn = addedOn;
    }

    @Override
    public boolean equals(Object o) {
        // The added-on time is ignored, so two entries for the same model are equal even if
        // stamped at different moments.
        return o instanceof DataCollectionSavedModel && reference.equals(((DataCollectionSavedModel) o).reference);
    }

    @Override
    public int hashCode() {
        return Objects.hash(TYPE, reference);
    }

    @Override
    public UIDataCollection.SavedModelInfo summarize(SummarizeContext ctxt) {
        String projectKey = reference.getProjectKey();
        SerializedProject serializedProject = ctxt.projects.get(projectKey);
        SavedModel savedModel = ctxt.savedModels.get(reference);
        ProjectsService.ObjectVisibility visibility = ctxt.objectVisibility.get(reference);
        // Null results when the project or model is missing from the context maps, or when
        // visibility is DISCOVER or NONE. The switch needs an objectVisibility entry for the
        // reference, since switching on null throws NullPointerException.
        if (serializedProject != null && savedModel != null) {
            AnyLoc anyLoc = new AnyLoc(projectKey, savedModel.id);
            return switch(visibility) {
                // The build time is looked up by the location's full name, with -1 meaning no
                // recorded build.
                case READ -> new UIDataCollection.SavedModelInfo(
                    savedModel,
                    serializedProject,
                    ctxt.projectCanRequestShare.get(projectKey),
                    ctxt.projectCanManageShare.get(projectKey),
                    ctxt.objectIsQuickShareable.get(anyLoc),
                    ctxt.lastSavedModelBuildTimes.getOrDefault(anyLoc.getFullName(), -1L)
                );
                case DISCOVER, NONE -> null;
            };
        }
        return null;
    }

    @Override
    public AbstractDataCollectionItemRef.SavedModelRef getRef() {
        return new AbstractDataCollectionItemRef.SavedModelRef(reference);
    }

    public static class BuildRecentAssetHelper extends AbstractBuildRecentAssetHelper {
        SavedModel sm;

        public BuildRecentAssetHelper(SavedModel sm, @Nullable Long datacolletionAddedOn) {
            super(datacolletionAddedOn);
            this.sm = sm;
        }

        @Override
        public UIDataCollection.RecentAssetInfo buildRecentAssetInfo() {
            return new UIDataCollection.RecentSavedModelInfo(sm, sm.getProjectKey());
        }
        @Override
        public long getDataCollectionAddedOn() {
            // Falls back from the inherited added-on time to the creation tag's last-modified
            // time, then to 0. With no added-on time and a tag modified at 1000, the result is
            // 1000.
            if (dataCollectionAddedOn != null) {
                return dataCollectionAddedOn;
            }
            if (sm.creationTag != null) {
                return sm.creationTag.getLastModifiedOn();
            }
            // We can't find any reasonable value for when this was added to the data collection
            return 0;
        }

        @Override
        public String getTypedFullId() {
            // Project "P" and id "abc" give "P.<taggable type>.abc".
            return sm.getProjectKey() + "." + sm.getTaggableType() + "." + sm.getId();
        }
    }

    public static class AddToCollectionHelper extends AbstractAddToCollectionHelper {

        DataCollectionSavedModel item;
        SavedModel sm;

        AddToCollectionHelper(SavedModel sm) {
            // Built once and stamped now, so getItem returns the same instance on every call.
            this.item = new DataCollectionSavedModel(new AnyLoc(sm.getProjectKey(), sm.getId()), System.currentTimeMillis());
            this.sm = sm;
        }

        @Override
        public boolean missingDataSteward() {
            return false;
        }

        @Override
        public void checkMetadataCompleteness(DataCollection.MetadataCompletenessChecks metadataChecks) throws IOException {
            // Only the ERROR level is enforced. There, a null, empty or whitespace-only
            // description aborts with IOException, and any other level lets the item through.
            if (metadataChecks.longDescriptionCheck == DataCollection.CompletenessCheckType.ERROR) {
                if (StringUtils.isBlank(sm.description)) {
                    throw new IOException("Missing Saved model long description for " + sm.name + " to be able to publish on this data collection");
                }
            }
        }

        @Override
        public DataCollectionSavedModel getItem() {
            return item;
        }
    }
}
