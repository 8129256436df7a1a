/*
 * Represents a managed folder as one item of a data collection, keyed only by its project-scoped
 * location. summarize pulls the folder, its project and the caller's visibility from a prepared
 * SummarizeContext, and it returns a view with share permissions only for READ visibility.
 * AddToCollectionHelper builds the item stamped with the current time and refuses publishing when
 * a required long description is blank. BuildRecentAssetHelper builds the recent-asset entry and
 * chooses which time counts as the folder's addition.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DataCollectionManagedFolder extends AbstractDataCollectionItem {

    /**
     * Project key plus folder id. It drives equals, hashing, lookups and getRef.
     */
    public AnyLoc reference;
    public static final String TYPE = "managed-folder";
    /**
     * Epoch milliseconds of addition. It is nullable because the no-argument constructor leaves it
     * unset.
     */
    public @Nullable Long dataCollectionAddedOn;

    /**
     * Leaves reference null, so it must be set before equals, summarize or getRef dereferences it.
     */
    public DataCollectionManagedFolder() {}

    public DataCollectionManagedFolder(AnyLoc reference, long dataCollectionAddedOn) {
        this.reference = reference;
        this.dataCollectionAddedOn = dataCollectionAddedOn;
    }

    @Override
    public boolean equals(Object o) {
        // Two entries for the same folder are equal even if their added-on times differ.
        return o instanceof DataCollectionManagedFolder other && this.reference.equals(other.reference);
    }

    @Override
    public int hashCode() {
        // TYPE never changes, so equal references always give equal hashes.
        return Objects.hash(TYPE, reference);
    }

    @Override
    public UIDataCollection.ManagedFolderInfo summarize(SummarizeContext context) {
        String projectKey = reference.getProjectKey();
        SerializedProject project = context.projects.get(projectKey);
        ManagedFolder managedFolder = context.managedFolders.get(reference);
        ProjectsService.ObjectVisibility visibility = context.objectVisibility.get(reference);

        // A folder or project absent from the context yields null, so no partial view is built.
        if (project == null || managedFolder == null) return null;

        // This location, built from the loaded folder's id, keys the quick-share flag.
        AnyLoc loc = new AnyLoc(projectKey, managedFolder.getId());
        // A reference without a visibility entry makes this switch throw NullPointerException.
        // NONE and DISCOVER both return null.
        return switch (visibility) {
            case NONE, DISCOVER -> null;
            case READ -> new UIDataCollection.ManagedFolderInfo(
                    managedFolder,
                    project,
                    context.projectCanRequestShare.get(projectKey),
                    context.projectCanManageShare.get(projectKey),
                    context.objectIsQuickShareable.get(loc)
            );
        };
    }

    @Override
    public AbstractDataCollectionItemRef.ManagedFolderRef getRef() {
        // The ref wraps the same location, so it identifies exactly what equals compares.
        return new AbstractDataCollectionItemRef.ManagedFolderRef(this.reference);
    }

    public static class AddToCollectionHelper extends AbstractAddToCollectionHelper {
        private final DataCollectionManagedFolder item;
        private final ManagedFolder managedFolder;

        AddToCollectionHelper(ManagedFolder managedFolder) {
            // The timestamp is captured at helper construction, not at save time.
            this.item = new DataCollectionManagedFolder(new AnyLoc(managedFolder.getProjectKey(), managedFolder.getId()), System.currentTimeMillis());
            this.managedFolder = managedFolder;
        }

        @Override
        public void checkMetadataCompleteness(DataCollection.MetadataCompletenessChecks metadataCompletenessChecks) throws IOException {
            // Only the ERROR level rejects a null, empty or whitespace-only description, and the
            // exception names the folder.
            if (metadataCompletenessChecks.longDescriptionCheck == DataCollection.CompletenessCheckType.ERROR && StringUtils.isBlank(managedFolder.description)) {
                throw new IOException("Missing Managed folder long description for " + managedFolder.name + " to be able to publish on this data collection");
            }
        }

        @Override
        public boolean missingDataSteward() {
            // Managed folders never count as lacking a data steward.
            return false;
        }

        @Override
        public DataCollectionManagedFolder getItem() {
            return this.item;
        }
    }

    public static class BuildRecentAssetHelper extends AbstractBuildRecentAssetHelper {
        private final ManagedFolder managedFolder;

        public BuildRecentAssetHelper(ManagedFolder managedFolder, @Nullable Long dataCollectionAddedOn) {
            super(dataCollectionAddedOn);
            this.managedFolder = managedFolder;
        }

        @Override
        public UIDataCollection.RecentAssetInfo buildRecentAssetInfo() {
            return new UIDataCollection.RecentManagedFolderInfo(managedFolder, managedFolder.getProjectKey());
        }

        @Override
        public long getDataCollectionAddedOn() {
            // The stored time is preferred, then the creation tag's last-modified time, then 0.
            // For example, a stored value of 500 wins over any tag.
            if (dataCollectionAddedOn != null) {
                return dataCollectionAddedOn;
            } else if (this.managedFolder.creationTag != null) {
                return this.managedFolder.creationTag.getLastModifiedOn();
            } else {
                return 0;
            }
        }

        @Override
        public String getTypedFullId() {
            // Dot-joined, for example PROJ.<taggable type>.f1 for folder id f1 in project PROJ.
            return managedFolder.getProjectKey() + "." + managedFolder.getTaggableType() + "." + managedFolder.getId();
        }
    }
}
