/*
 * Registers the ExperimentsDB dataset type. It maps the type string to ExperimentsDBDatasetParams,
 * and each build call creates a new ExperimentsDBDatasetHandler. The type is declared readable,
 * but not writable and not based on a file system.
 */
package com.daltetra.dip.datasets.experimentsdb;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;

public class ExperimentsDBDatasetMeta extends  DatasetHandler.NonFSMeta<ExperimentsDBDatasetHandler, ExperimentsDBDatasetParams>  {
    public static final String TYPE = "ExperimentsDB";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
        return ExperimentsDBDatasetParams.class;
    }

    @Override
    public DatasetHandler build(AuthCtx authCtx, Dataset dataset) {
        // authCtx is not used; the handler autowires its database itself on first read.
        return new ExperimentsDBDatasetHandler(dataset);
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
        return false;
    }

    @Override
    public boolean isParallelWritable() {
        return false;
    }

    @Override
    public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) throws CodedException {
        // Ignores the connection, the settings and useExistingParams: the dataset always gets
        // fresh default params (LONG format, PROJECT scope, active runs only, no experiment ids,
        // filter or ordering).
        dataset.setManaged(true);
        dataset.setType(TYPE);
        dataset.setParams(new ExperimentsDBDatasetParams());
    }
}
