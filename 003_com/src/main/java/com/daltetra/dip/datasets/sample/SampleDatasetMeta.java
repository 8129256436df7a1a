/*
 * Describes the sample dataset type to the dataset framework: its type name, parameter class and
 * capabilities. It builds one SampleDatasetHandler per dataset, each sharing the same loaded
 * component. It reports the type as readable only, not writable and not filesystem-like, and
 * throws on managed dataset and folder creation.
 */
package com.daltetra.dip.datasets.sample;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NotImplementedException;

public class SampleDatasetMeta extends DatasetHandler.DatasetMeta<SampleDatasetHandler, SampleDatasetParams> implements IPluginifiedMeta {
        private final LoadedSampleDataset loaded;

        public SampleDatasetMeta(LoadedSampleDataset loaded) {
                this.loaded = loaded;
        }

        @Override
        public IElementLoadedDesc getLoadedDesc() {
                return loaded;
        }

        @Override
        public String getType() {
                // Example: plugin "geo" with component id "cities" gives "Sample_geo_cities".
                return "Sample_" + loaded.ownerPluginId + "_" + loaded.id;
        }

        @Override
        public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
                return SampleDatasetParams.class;

        }

        @Override
        public com.daltetra.dip.datasets.DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
                // Each call builds a fresh handler; the loaded component is passed by reference,
                // not copied.
                return new SampleDatasetHandler(authCtx, loaded, dataset);
        }

        public Integer getRowCount(String version) {
                // A null version reads the default "" entry; checkVersionExists is the way to
                // confirm a version is present before reading its row count.
                return loaded.getDataset(version).rowCount;
        }

        public String getActiveVersion() {
                return loaded.getActiveVersion();
        }

        public void checkVersionExists(String version) {
                // Same check as SampleDatasetHandler.checkVersionExists, available here without
                // building a handler.
                if(loaded.getDataset(version) == null) {
                        throw ErrorContext.iaef("This sample dataset has no version %s, please use a correct version or update the corresponding plugin component.", version);
                }
        }

        @Override
        public boolean isFSLike() {
            // Though backed by a Filesystem dataset, the sample type reports itself as neither
            // filesystem-like nor filesystem.
            return false;
        }

        @Override
        public boolean isFS() {
            return false;
        }

        @Override
        public boolean isReadable() {
            return true;
        }

        @Override
        public boolean isWritable() {
            // Matches the handler, whose write operations all throw.
            return false;
        }

        @Override
        public boolean isParallelWritable() {
            return false;
        }

        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection,
                ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) {
            throw new NotImplementedException();
        }

        @Override
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection,
                boolean useExistingParams) {
            throw new NotImplementedException(); 
        }
}
