/*
 * Represents a dataset as one item of a data collection, keyed by its project-scoped location, and
 * supplies its UI views, publishing checks and recent-asset entry. summarize takes everything from
 * a prepared SummarizeContext. DISCOVER visibility gets a reduced view with quality status and
 * share flags, while READ adds the last build time and a count of undocumented columns.
 * AddToCollectionHelper stamps a new item with the current time, enforces the collection's
 * description and column-description rules, and reports whether no data steward can be resolved.
 * BuildRecentAssetHelper builds the recent-asset entry and chooses the time the dataset counts as
 * added.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DataCollectionDataset extends AbstractDataCollectionItem {

    /**
     * Project key plus dataset id. Equality, hashing and summarize lookups all go through it.
     */
    public AnyLoc reference;
    public static final String TYPE = "dataset";
    /**
     * Epoch milliseconds of addition to the collection. It stays null after the no-argument
     * constructor.
     */
    public @Nullable Long dataCollectionAddedOn;

    public DataCollectionDataset() {}

    public DataCollectionDataset(AnyLoc reference, long dataCollectionAddedOn) {
        this.reference = reference;
        this.dataCollectionAddedOn = dataCollectionAddedOn;
    }

    @Override
    public boolean equals(Object o) {
        // Any other item kind, including another kind with the same location, is never equal to a
        // dataset.
        if (!(o instanceof DataCollectionDataset other)) return false;
        return reference.equals(other.reference);
    }

    @Override
    public int hashCode() {
        // Here reference comes before TYPE, unlike the other item kinds. The result still agrees
        // with equals because TYPE never changes.
        return Objects.hash(reference, TYPE);
    }

    @Override
    public UIDataCollection.AbstractDataCollectionItemInfo summarize(SummarizeContext context) {
        String projectKey = reference.getProjectKey();
        SerializedProject project = context.projects.get(projectKey);
        SerializedDataset dataset = context.datasets.get(reference);
        ProjectsService.ObjectVisibility visibility = context.objectVisibility.get(reference);

        // A missing dataset or project drops the item by returning null, before the schema is
        // touched.
        if (project == null || dataset == null) {
            return null;
        }

        // Counts columns whose comment is null, empty or whitespace. For example, comments "a", ""
        // and null give 2, and a null schema gives 0.
        int emptyColumnsCount = Optional.ofNullable(dataset.getSchema())
                .map(sc -> (int) sc.getColumns().stream()
                .filter(col -> StringUtils.isBlank(col.comment)).count()).orElse(0);

        // Built from the dataset name. It keys both the quality-status lookup and the quick-share
        // lookup.
        AnyLoc loc = new AnyLoc(projectKey, dataset.name);
        // A null visibility makes this switch throw NullPointerException, so the context must have
        // an entry for every summarized reference.
        return switch (visibility) {
            case NONE -> null;
            // Discoverable datasets still show quality and share options, but they get no build
            // time and no column count.
            case DISCOVER -> new UIDataCollection.DiscoverableDatasetInfo(
                    dataset,
                    project,
                    context.datasetQualityStatuses.get(loc),
                    context.projectCanRequestShare.get(projectKey),
                    context.projectCanManageShare.get(projectKey),
                    context.objectIsQuickShareable.get(loc)
            );
            // The build time is looked up by the reference's full name and falls back to -1 when
            // no build is recorded.
            case READ -> new UIDataCollection.DatasetInfo(
                    dataset,
                    project,
                    context.lastDatasetBuildTimes.getOrDefault(reference.getFullName(), -1L),
                    context.datasetQualityStatuses.get(loc),
                    emptyColumnsCount,
                    context.projectCanRequestShare.get(projectKey),
                    context.projectCanManageShare.get(projectKey),
                    context.objectIsQuickShareable.get(loc)
            );
        };
    }

    @Override
    public AbstractDataCollectionItemRef.DatasetRef getRef() {
        // Splits the location into project key and id, whereas the other item kinds hand over the
        // whole reference.
        return new AbstractDataCollectionItemRef.DatasetRef(this.reference.getProjectKey(), this.reference.getId());
    }

    public static class AddToCollectionHelper extends AbstractAddToCollectionHelper {
        DataCollectionDataset item;
        SerializedDataset sd;

        AddToCollectionHelper(SerializedDataset datasetInfo) {
            // The added-on timestamp is fixed at helper construction.
            this.item = new DataCollectionDataset(new AnyLoc(datasetInfo.getProjectKey(), datasetInfo.getId()), System.currentTimeMillis());
            this.sd = datasetInfo;
        }

        @Override
        public void checkMetadataCompleteness(DataCollection.MetadataCompletenessChecks metadataCompletenessChecks) throws IOException {
            // The long-description check runs first, so a dataset failing both checks reports only
            // the description.
            if (metadataCompletenessChecks.longDescriptionCheck == DataCollection.CompletenessCheckType.ERROR && StringUtils.isBlank(sd.description)) {
                throw new IOException("Missing Dataset long description for " + sd.name + " to be able to publish on this data collection");
            }
            // Column checks apply only at the ERROR level. A dataset without a schema cannot pass
            // them.
            if (metadataCompletenessChecks.columnsDescriptionCheck == DataCollection.CompletenessCheckType.ERROR) {
                Schema sdSchema = sd.getSchema();
                if (sdSchema == null) {
                    throw new IOException("Invalid Schema for " + sd.name + " cannot publish on this data collection");
                }
                // Stops at the first undocumented column. With columns a, b and c where b and c
                // are blank, only b is named.
                for (SchemaColumn column: sdSchema.getColumns()) {
                    if (StringUtils.isBlank(column.comment)) {
                        throw new IOException("Missing Column description for column " + column.getName() + " in dataset " + sd.name + " to be able to publish on this data collection");
                    }
                }
            }
        }

        @Override
        public boolean missingDataSteward() {
            // Reports a gap only when there is neither an explicit steward nor a default steward
            // login for the dataset.
            return sd.getDataSteward() == null && DataStewardService.getDefaultDataStewardLogin(sd) == null;
        }

        @Override
        public DataCollectionDataset getItem() {
            return this.item;
        }
    }

    public static class BuildRecentAssetHelper extends AbstractBuildRecentAssetHelper {
        SerializedDataset sd;

        BuildRecentAssetHelper(SerializedDataset sd, @Nullable Long dataCollectionAddedOn) {
            super(dataCollectionAddedOn);
            this.sd = sd;
        }

        @Override
        public UIDataCollection.RecentAssetInfo buildRecentAssetInfo() {
            return new UIDataCollection.RecentDatasetInfo(sd, sd.getProjectKey());
        }

        @Override
        public long getDataCollectionAddedOn() {
            // Same precedence as the other kinds: the stored time, then the creation tag's
            // last-modified time, then 0.
            if (dataCollectionAddedOn != null) {
                return dataCollectionAddedOn;
            } else if (this.sd.creationTag != null) {
                return this.sd.creationTag.getLastModifiedOn();
            } else {
                return 0;
            }
        }

        @Override
        public String getTypedFullId() {
            // Produces projectKey.taggableType.id, for example PROJ.<taggable type>.orders for
            // dataset id orders.
            return sd.getProjectKey() + "." + sd.getTaggableType() + "." + sd.getId();
        }
    }
}
