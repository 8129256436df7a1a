/*
 * Models sent to the UI for the popular-datasets page. PopularDatasetsService builds them from a
 * loaded dataset, its project and the user's permissions. A list pairs the run status with
 * polymorphic entries. Full entries are used for readable datasets, and discoverable entries carry
 * only the shared header fields. The PolyJSON mappings tag each entry "DATASET" or
 * "DISCOVERABLE-DATASET" so the client can tell the two kinds apart.
 */
package com.daltetra.dip.populardatasets;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

public class UIPopularDataset {
    private UIPopularDataset() {}

    @UIModel
    public static class PopularDatasetList {
        public PopularDatasetsStatus status;
        public List<AbstractPopularDataset> datasets;

        public PopularDatasetList(PopularDatasetsStatus status, List<AbstractPopularDataset> datasets) {
            this.status = status;
            this.datasets = datasets;
        }
    }

    @UIModel
    public static class PopularDatasetsStatus {
        public long lastRunDuration;
        public long lastRunTimestamp;
        public long nextScheduledRun;
        public int numberOfDatasets;

        public PopularDatasetsStatus(long lastRunDuration, long lastRunTimestamp, long nextScheduledRun, int numberOfDatasets) {
            this.lastRunDuration = lastRunDuration;
            this.lastRunTimestamp = lastRunTimestamp;
            this.nextScheduledRun = nextScheduledRun;
            this.numberOfDatasets = numberOfDatasets;
        }
    }

    /**
     * Each mapping ties a concrete subclass to the type tag used when entries are serialized in
     * the datasets list.
     */
    @PolyJSON({
            @Mapping(value = PopularDataset.class, type = "DATASET"),
            @Mapping(value = DiscoverablePopularDataset.class, type = "DISCOVERABLE-DATASET")
    })
    @UIModel
    public static abstract class AbstractPopularDataset {
        public String name;
        public String projectKey;
        public String projectName;
        public String datasetType;

        public ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        public boolean hasAnyProjectAccess;
        public boolean canRequestProjectAccess;

        // Holds the dataset's own tags list reference, as assigned in the constructor, not a copy.
        public List<String> tags;
        public String shortDesc;

        public double score;

        // The no-arg constructors here and in both subclasses are private. Code outside this class
        // can only create entries through the constructors that take a SerializedDataset.
        private AbstractPopularDataset() {}

        // Copies the header fields from the dataset, while the project name, authorizations,
        // access flags and score come from the caller. The subclass constructors call this one
        // first.
        protected AbstractPopularDataset(SerializedDataset sd, String projectName, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, boolean hasAnyProjectAccess, boolean canRequestProjectAccess, double score) {
            this.name = sd.name;
            this.projectKey = sd.projectKey;
            this.projectName = projectName;
            this.datasetType = sd.type;
            this.tags = sd.tags;
            this.shortDesc = sd.shortDesc;
            this.objectAuthorizations = objectAuthorizations;
            this.hasAnyProjectAccess = hasAnyProjectAccess;
            this.canRequestProjectAccess = canRequestProjectAccess;
            this.score = score;
        }
    }

    /**
     * Used only for datasets the user can read. lastBuiltOn is -1 when no successful build is
     * known. The project and data-collection counts come from the cached processing result.
     */
    public static class PopularDataset extends AbstractPopularDataset {
        public boolean isFeatureGroup;

        public int numberOfColumns;
        public int numberOfProjects;
        public int numberOfDataCollections;

        public long lastBuiltOn;

        private PopularDataset() {}
        public PopularDataset(SerializedDataset sd, String projectName, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, int numberOfColumns, int numberOfProjects, int numberOfDataCollections, long lastBuiltOn, boolean hasAnyProjectAccess, boolean canRequestProjectAccess, double score) {
            super(sd, projectName, objectAuthorizations, hasAnyProjectAccess, canRequestProjectAccess, score);
            this.isFeatureGroup = sd.featureGroup;
            this.numberOfColumns = numberOfColumns;
            this.numberOfProjects = numberOfProjects;
            this.numberOfDataCollections = numberOfDataCollections;
            this.lastBuiltOn = lastBuiltOn;
        }
    }

    /**
     * Used only for DISCOVER visibility. It adds no fields, so columns, usage counts and build
     * time are not sent for these datasets.
     */
    public static class DiscoverablePopularDataset extends AbstractPopularDataset {
        private DiscoverablePopularDataset() {}
        public DiscoverablePopularDataset(SerializedDataset sd, String projectName, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, boolean hasAnyProjectAccess, boolean canRequestProjectAccess, double score) {
            super(sd, projectName, objectAuthorizations, hasAnyProjectAccess, canRequestProjectAccess, score);
        }
    }
}
