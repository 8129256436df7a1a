/*
 * Registers the Labels dataset type. It links the type name to LabelsDatasetParams, builds a
 * LabelsDatasetHandler with the caller's auth context, and declares the type readable but neither
 * writable nor filesystem-based. Both managed-creation hooks throw Error, so this type cannot be
 * set up as a managed dataset or folder through them.
 */
package com.daltetra.dip.datasets.labeling;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;

public class LabelsDatasetMeta extends DatasetHandler.DatasetMeta<LabelsDatasetHandler, LabelsDatasetParams> {

    public static final String TYPE = "Labels";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
        return LabelsDatasetParams.class;
    }
    
    @Override
    public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
        // The auth context is passed on because the handler uses it when it lists and counts
        // answers.
        return new LabelsDatasetHandler(authCtx, dataset);
    }

    @Override
    public boolean isFSLike() {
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
        // Matches LabelsDatasetHandler, whose buildOutput refuses every write.
        return false;
    }

    @Override
    public boolean isParallelWritable() {
        return false;
    }

    @Override
    public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings unused, boolean useExistingParams) {
        // Throws Error instead of filling params, matching LabelsDatasetHandler.createManaged,
        // which also refuses.
        throw new Error("unreachable");
    }

    @Override
    public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) {
        throw new Error("unreachable");
    }
}
