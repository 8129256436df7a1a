/*
 * Defines the "iceberg" dataset type for the dataset framework. It declares the type's
 * capabilities: readable and writable, not filesystem-like, not parallel-writable, and it clears
 * data itself in overwrite mode. It builds an IcebergDatasetHandler for a given dataset. It also
 * fills the parameters of a newly created managed dataset from the target connection's naming
 * settings.
 */
package com.daltetra.dip.datasets.iceberg;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;

import org.apache.commons.lang.StringUtils;

public class IcebergDatasetMeta extends DatasetHandler.NonFSMeta<IcebergDatasetHandler, IcebergDatasetParams>
{
    /**
     * Shared instance; other classes compare a dataset's type against INSTANCE.getType().
     */
    public static final IcebergDatasetMeta INSTANCE = new IcebergDatasetMeta();

    @Override
    public String getType()
    {
        return "iceberg";
    }

    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass()
    {
        return IcebergDatasetParams.class;
    }

    @Override
    public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset)
    {
        return new IcebergDatasetHandler(authCtx, dataset);
    }

    @Override
    public boolean isFSLike()
    {
        return false;
    }

    /**
     * Returning true tells the framework that clearing for overwrite is handled by this type's own
     * code.
     */
    @Override
    public boolean handlesClearForOverwriteMode()
    {
        return true;
    }

    @Override
    public boolean isFS()
    {
        return false;
    }

    @Override
    public boolean isReadable()
    {
        return true;
    }

    @Override
    public boolean isWritable()
    {
        return true;
    }

    /**
     * False means writes to this type are not split across parallel writers.
     */
    @Override
    public boolean isParallelWritable()
    {
        return false;
    }

    @Override
    public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection,
            ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings,
            boolean useExistingParams) throws CodedException
    {
        // The cast requires targetConnection to be an IcebergConnection; any other connection type
        // fails here with a ClassCastException. The specificSettings and useExistingParams
        // arguments are only read for the namespace override below.
        IcebergConnection.Params connectionParams = ((IcebergConnection) targetConnection).getParams();
        dataset.setType(getType());
        dataset.setManaged(true);
        IcebergDatasetParams config = new IcebergDatasetParams();
        config.connection = targetConnection.name;
        
        // The namespace is chosen in this order: a non-blank override from specificSettings, then
        // the connection's non-blank default namespace. Otherwise it stays null.
        if (specificSettings != null && StringUtils.isNotBlank(specificSettings.overrideIcebergNamespace)) {
            config.namespace = specificSettings.overrideIcebergNamespace;
        } else if (StringUtils.isNotBlank(connectionParams.defaultNamespaceInManagedDatasetCreation)) {
            config.namespace = connectionParams.defaultNamespaceInManagedDatasetCreation;
        }
        // The table name and the location are derived separately from the dataset name, each with
        // its own optional prefix and suffix. For example, dataset "sales" with table prefix
        // "dss_" and suffix "_v1" gives table "dss_sales_v1". A blank prefix or suffix is skipped.
        config.table = dataset.getName();
        if (!StringUtils.isBlank(connectionParams.tableNameDatasetNamePrefix)) {
            config.table = connectionParams.tableNameDatasetNamePrefix + config.table;
        }
        if (!StringUtils.isBlank(connectionParams.tableNameDatasetNameSuffix)) {
            config.table = config.table + connectionParams.tableNameDatasetNameSuffix;
        }
        // The location starts from the bare dataset name again, not from the decorated table name.
        config.location = dataset.getName();
        if (!StringUtils.isBlank(connectionParams.locationDatasetNamePrefix)) {
            config.location = connectionParams.locationDatasetNamePrefix + config.location;
        }
        if (!StringUtils.isBlank(connectionParams.locationDatasetNameSuffix)) {
            config.location = config.location + connectionParams.locationDatasetNameSuffix;
        }
        dataset.setParams(config);
    }
}
