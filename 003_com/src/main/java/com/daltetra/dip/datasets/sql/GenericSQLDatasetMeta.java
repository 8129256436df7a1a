/*
 * Builds handlers for SQL datasets and fills in the parameters of managed SQL datasets. build
 * picks one of four handler classes from the mode, query or table with table as the default, and
 * from whether the dataset is partitioned. fillManagedDatasetParams creates a params object of the
 * class declared by the dataset's own meta, can carry over the current settings, and then applies
 * connection defaults through fillDefaultDatasetParams. Those defaults set the connection, table
 * mode, catalog, schema and a table name built from the dataset name.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

abstract public class GenericSQLDatasetMeta
        extends DatasetHandler.NonFSMeta<AbstractSQLDatasetHandler, AbstractSQLDatasetHandler.AbstractSQLConfig> {

    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
        return AbstractSQLDatasetHandler.AbstractSQLConfig.class;
    }

    /**
     * A null mode counts as table; a mode other than query or table throws whatever the
     * partitioning, so mode view always fails.
     */
    @Override
    public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
        final AbstractSQLDatasetHandler.AbstractSQLConfig config = (AbstractSQLDatasetHandler.AbstractSQLConfig) dataset.getParams();
        String mode = config.mode == null ? "table" : config.mode;
        boolean partitioned = dataset.getPartitioningSchema() != null
                && dataset.getPartitioningSchema().isPartitioned();

        if (mode.equals("query") && (!partitioned)) {
            return new UnpartitionedSQLQueryDatasetHandler(authCtx, dataset, this);
        } else if (mode.equals("query") && (partitioned)) {
            return new PartitionedSQLQueryDatasetHandler(authCtx, dataset, this);
        } else if (mode.equals("table") && (!partitioned)) {
            return new UnpartitionedSQLTableDatasetHandler(authCtx, dataset, this);
        } else if (mode.equals("table") && (partitioned)) {
            return new PartitionedSQLTableDatasetHandler(authCtx, dataset, this);
        }
        throw ErrorContext.iaef("Invalid SQL dataset mode : '%s' expected 'query' or 'table'", mode);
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
        return true;
    }

    /**
     * Readable and writable, not file-system based, and without parallel writes.
     */
    @Override
    public boolean isParallelWritable() {
        return false;
    }

    @Override
    public boolean supportsReadOrdering() {
        return true;
    }

    @Override
    public void fillManagedDatasetParams(
            Dataset dataset,
            DSSConnection targetConnection,
            ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings,
            boolean useExistingParams)
    {
        // Only SQL connections can host these datasets, and the check must come before the cast
        // below.
        if (!(targetConnection instanceof AbstractSQLConnection)) {
            throw ErrorContext.iae("Unexpected connection type for SQL: " + targetConnection.getType());
        }
        AbstractSQLConnection connection = (AbstractSQLConnection) targetConnection;

        dataset.setManaged(true);
        dataset.setType(connection.getType());

        // Create empty parameters with the good type
        AbstractSQLDatasetHandler.AbstractSQLConfig config;

        // We don't know exactly what the dataset class is but we have its meta.
        // Same for the params.
        DatasetHandler.DatasetMeta<?, ?> realMeta = DatasetHandlerFactory.getMeta(dataset);
        // The params class comes from the meta of the type set just above, so the new object
        // matches the dataset's concrete SQL type even though this meta is generic; setting the
        // type after this lookup would give a different class.
        try {
            logger.info("Create parameters with class: " + realMeta.paramsClass().getName());
            config = (AbstractSQLDatasetHandler.AbstractSQLConfig) realMeta.paramsClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e1) {
            // A params class without an accessible no-argument constructor ends here as an Error
            // rather than an exception.
            throw new Error("Failed to instantiate config", e1);
        }

        if (useExistingParams && dataset.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
            AbstractSQLDatasetHandler.AbstractSQLConfig currentParams = (AbstractSQLDatasetHandler.AbstractSQLConfig) dataset.getParams();

            // Same class: the whole current config is deep-copied. Different class: only the
            // general fields listed below are copied, and the rest keep the values of the new
            // instance.
            if (currentParams.getClass().equals(realMeta.paramsClass())) {
                config = (AbstractSQLDatasetHandler.AbstractSQLConfig) JSON.deepCopy(currentParams);
            } else {
                // Copy what can be copied
                config.mode = currentParams.mode;
                config.partitioningType = currentParams.partitioningType;
                config.explicitPartitionsList= currentParams.explicitPartitionsList;
                config.normalizeDoubles = currentParams.normalizeDoubles;

                config.query = currentParams.query;
                config.partitionsQuery = currentParams.partitionsQuery;
                config.previewPartition = currentParams.previewPartition;

                config.tableCreationMode = currentParams.tableCreationMode;
                config.customCreateStatement = currentParams.customCreateStatement;
                config.customPreWriteStatements = currentParams.customPreWriteStatements;
                config.customPostWriteStatements = currentParams.customPostWriteStatements;

                config.writeInsertBatchSize = currentParams.writeInsertBatchSize;
                config.writeDatasetDescriptionAsSQLComment = currentParams.writeDatasetDescriptionAsSQLComment;
                config.writeColumnDescriptionsAsSQLComment = currentParams.writeColumnDescriptionsAsSQLComment;
            }
        }

        // Template
        fillDefaultDatasetParams(dataset, connection, config, specificSettings);

        // Params are stored only after the defaults are applied.
        dataset.setParams(config);
    }

    /**
     * Fill a datasetConfig object with default values
     *
     * @param dataset The dataset targeted
     * @param connection The connection targeted
     */
    private void fillDefaultDatasetParams(Dataset dataset, AbstractSQLConnection connection, AbstractSQLDatasetHandler.AbstractSQLConfig config,
                                          ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings) {
        AbstractSQLConnection.AbstractSQLParams connParams = connection.getParams();

        // Connection and table mode are overwritten even on reused params.
        config.connection = connection.name;
        config.mode = "table";

        config.writeDatasetDescriptionAsSQLComment = connParams.namingRule.writeDatasetDescriptionAsSQLComment;
        config.writeColumnDescriptionsAsSQLComment = connParams.namingRule.writeColumnDescriptionsAsSQLComment;

        // Catalog & Schema.
        if (specificSettings != null && StringUtils.isNotBlank(specificSettings.overrideSQLCatalog)) {
            // For the catalog, a non-blank override in the creation settings wins, then the
            // connection naming rule; when both are blank, the current value is kept.
            config.catalog = specificSettings.overrideSQLCatalog;
        } else if (!StringUtils.isBlank(connParams.namingRule.catalog)) {
            config.catalog = connParams.namingRule.catalog;
        }

        if (specificSettings != null && StringUtils.isNotBlank(specificSettings.overrideSQLSchema)) {
            // The schema follows the same order as the catalog.
            config.schema = specificSettings.overrideSQLSchema;
        } else if (!StringUtils.isBlank(connParams.namingRule.schemaName)) {
            config.schema = connParams.namingRule.schemaName;
        }

        // manage databases that do not lowercase names by default
        switch (connection.getDialect().getDefaultUnquotedCaseForTables()) {
            // The table becomes the dataset name in the dialect's default unquoted case; for any
            // other case the table field keeps its current value.
            case LOWER: config.table = dataset.getName().toLowerCase(); break;
            case UPPER: config.table = dataset.getName().toUpperCase(); break;
            default:
        }
        if (!StringUtils.isBlank(connParams.namingRule.tableNameDatasetNamePrefix)) {
            // Prefix and suffix are added without case conversion: dataset Sales on an upper-case
            // dialect with prefix dku_ and suffix _T gives dku_SALES_T.
            config.table = connParams.namingRule.tableNameDatasetNamePrefix + config.table;
        }
        if (!StringUtils.isBlank(connParams.namingRule.tableNameDatasetNameSuffix)) {
            config.table = config.table + connParams.namingRule.tableNameDatasetNameSuffix;
        }
    }

    @Override
    public void selfReport(AbstractSQLDatasetHandler.AbstractSQLConfig params, JsonObject ret) {
        // Reports the mode, and the custom create statement only when one is set.
        ret.addProperty("sqlMode", params.mode);
        if (!StringUtils.isBlank(params.customCreateStatement)) {
            ret.addProperty("customCreateStmt", params.customCreateStatement);
        }
    }

    static Logger logger = Logger.getLogger("dku.datasetsmeta.sql");

    public boolean hasCaseInsensitiveColumns() {
        return false;
    }

    public boolean canRetrieveLastModifiedTime() {
        return false;
    }

}
