package com.daltetra.dip.datasets;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetHandler.DatasetParams;
import com.daltetra.dip.datasets.cassandra.AbstractCassandraDatasetHandler;
import com.daltetra.dip.datasets.dynamodb.DynamoDBDatasetHandler;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetHandler;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetMeta;
import com.daltetra.dip.datasets.mongodb.MongoDBDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.bigquery.BigQueryDatasetConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.ExactValueDimension;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ManagedDatasetsHelper {

    public static final String PARTITIONING_DIMENSION_DOES_NOT_MATCH_ANY_COLUMN =
            "Partitioning dimension does not match any column of this dataset schema";
    public static final String DSS_CANNOT_CREATE_TABLE_FOR_DISCRETE_VALUES =
        "DSS will not make the BigQuery table partitioned on discrete values"
        + " automatically. Go to the Advanced settings tab to configure BigQuery native partitioning.";
    public static final String PARTITIONING_CONFIGURATION_MISMATCH_BETWEEN_DATASET_AND_BIG_QUERY_TABLE =
        "Partitioning configuration mismatch between the dataset and the BigQuery table."
        + " Go to the Advanced settings tab to configure BigQuery native partitioning.";

    public static void setStandardCSVUNIX(Dataset dataset) {
        dataset.setFormatType("csv");

        CSVFormatConfig cf = new CSVFormatConfig();
        cf.style = CSVFormatConfig.CSVStyle.UNIX;
        cf.setSeparatorStr("\t");
        cf.setQuoteStr("\"");
        cf.setEscapeStr("\\");
        cf.parseHeaderRow = false;
        cf.charset = "utf8";
        cf.arrayMapFormat = CSVFormatConfig.CSVComplexTypeSerialization.json;
        setMaxRowChars(cf);
        dataset.setFormatParams(cf);
    }

    public static void setStandardCSVUNIXWithHeader(Dataset dataset) {
        dataset.setFormatType("csv");

        CSVFormatConfig cf = new CSVFormatConfig();
        cf.style = CSVFormatConfig.CSVStyle.UNIX;
        cf.setSeparatorStr("\t");
        cf.setQuoteStr("\"");
        cf.setEscapeStr("\\");
        cf.parseHeaderRow = true;
        cf.charset = "utf8";
        cf.arrayMapFormat = CSVFormatConfig.CSVComplexTypeSerialization.json;
        setMaxRowChars(cf);
        dataset.setFormatParams(cf);
    }

    public static void setStandardCSVExcel(Dataset dataset) {
        dataset.setFormatType("csv");

        CSVFormatConfig cf = new CSVFormatConfig();
        cf.style = CSVFormatConfig.CSVStyle.EXCEL;
        cf.setSeparatorStr("\t");
        cf.setQuoteStr("\"");
        cf.setEscapeStr("\\");
        cf.parseHeaderRow = false;
        cf.charset = "utf8";
        cf.arrayMapFormat = CSVFormatConfig.CSVComplexTypeSerialization.json;
        setMaxRowChars(cf);
        dataset.setFormatParams(cf);
    }

    public static void setStandardCSVNoEscape(Dataset dataset) {
        dataset.setFormatType("csv");

        CSVFormatConfig cf = new CSVFormatConfig();
        cf.style = CSVFormatConfig.CSVStyle.NO_ESCAPE_NO_QUOTE;
        cf.setSeparatorStr("\t");
        cf.parseHeaderRow = false;
        cf.charset = "utf8";
        cf.arrayItemSeparator = "\u0002";
        cf.mapKeySeparator = "\u0003";
        cf.arrayMapFormat = CSVFormatConfig.CSVComplexTypeSerialization.json;
        setMaxRowChars(cf);
        dataset.setFormatParams(cf);
    }

    public static void setStandardCSVEscapeOnly(Dataset dataset) {
        dataset.setFormatType("csv");

        CSVFormatConfig cf = new CSVFormatConfig();
        cf.style = CSVFormatConfig.CSVStyle.ESCAPE_ONLY_NO_QUOTE;
        cf.setSeparatorStr("\t");
        cf.parseHeaderRow = false;
        cf.charset = "utf8";
        cf.arrayItemSeparator = "\u0002";
        cf.mapKeySeparator = "\u0003";
        cf.arrayMapFormat = CSVFormatConfig.CSVComplexTypeSerialization.json;
        setMaxRowChars(cf);
        dataset.setFormatParams(cf);
    }

    /**
     * Sets the maximum row length for managed datasets, configurable through
     * dku.input.formats.csv.maxRowChars.
     */
    private static void setMaxRowChars(CSVFormatConfig cf) {
        cf.setMaxRowChars(DKUApp.getParams().getIntParam("dku.input.formats.csv.maxRowChars", 100 * 1000000));
    }

    public static void setFormat(Dataset dataset, String formatOptionId) {
        ManagedDatasetsCreationService cs = SpringUtils.getBean(ManagedDatasetsCreationService.class);

        // setup format params. Default is CSV Gzip
        ManagedDatasetsCreationService.FormatOptionId fi =
                formatOptionId == null ? ManagedDatasetsCreationService.FormatOptionId.CSV_UNIX_GZIP
                        : ManagedDatasetsCreationService.FormatOptionId.valueOf(formatOptionId);
        ManagedDatasetsCreationService.setFormat(dataset, fi);
    }

    /**
     * Adjusts the partitioning columns of schemaToFixup in place:<br>
     * - if partitioning columns are forbidden in the schema, removes them<br>
     * - if partitioning columns are mandatory in the schema, adds the missing ones, reusing the type found in
     * "schemaBefore" when present, otherwise determining it from the partitioning info<br>
     */
    public static void doTheUglyPartitioningDance(Dataset datasetToFixup, Schema schemaToFixup,
            Schema schemaBefore) {
        if (logger.isTraceEnabled()) {
            logger.trace("Fixup partitioning, datasetToFixup=" + JSON.log(datasetToFixup) + " schemaToFixup="
                    + JSON.log(schemaToFixup));
        }

        boolean partitioningColumnMustBeInSchema =
                DatasetInspector.arePartitioningColumnsMandatoryInSchema(datasetToFixup);
        boolean partitioningColumnForbiddenInSchema =
                DatasetInspector.arePartitioningColumnsForbiddenInSchema(datasetToFixup);

        if (partitioningColumnForbiddenInSchema) {
            // Remove
            for (String dim : datasetToFixup.getPartitioningSchema().getDimensionNames()) {
                schemaToFixup.removeColumn(dim);
            }
        }
        if (partitioningColumnMustBeInSchema) {
            PartitioningScheme scheme = datasetToFixup.getPartitioningSchema();
            if (scheme.isPartitioned()) {
                for (String dn : scheme.getDimensionNames()) {
                    Dimension d = scheme.getDimension(dn);
                    if (schemaToFixup.getColumn(dn) == null) {
                        SchemaColumn columnBefore = schemaBefore.getColumn(dn);
                        if (columnBefore != null) {
                            schemaToFixup.addColumn(dn, columnBefore.getType());
                        } else {
                            // Time dimensions of a managed Iceberg dataset get a date column
                            if (d instanceof TimeDimension
                                    && IcebergDatasetMeta.INSTANCE.getType().equals(datasetToFixup.getType())) {
                                if (((TimeDimension) d).mappedPeriod == TimeDimension.Period.HOUR) {
                                    schemaToFixup.addColumn(dn, Type.DATE);
                                } else {
                                    schemaToFixup.addColumn(dn, Type.DATEONLY);
                                }
                            } else {
                                schemaToFixup.addColumn(dn, Type.STRING);
                            }
                        }
                    }
                }
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("After partitioning fixup, got schema: " + JSON.log(schemaToFixup));
        }
    }

    public static InfoMessages fixupSchema(AuthCtx authCtx, Dataset datasetToFixup, Schema schemaToFixup,
            Schema schemaBefore) throws IOException, DKUSecurityException {
        doTheUglyPartitioningDance(datasetToFixup, schemaToFixup, schemaBefore);
        return datasetToFixup.fixupSchemaPerDatasetConstraint(authCtx, schemaToFixup);
    }

    public static InfoMessages copySchema(AuthCtx authCtx, Schema copyFrom, Dataset copyTo)
            throws IOException, DKUSecurityException {
        if (copyFrom == null) {
            return new InfoMessages();
        }

        boolean sqlLikeOutput = DatasetInspector.isSQLOrHive(copyTo)
                || copyTo.getType().equals("MongoDB")
                || copyTo.getType().equals("Cassandra")
                || copyTo.getType().equals("iceberg")
                || copyTo.getType().equals("DynamoDB");

        Schema newSchema = new Schema();
        for (SchemaColumn sc : copyFrom.getColumns()) {
            sc = new SchemaColumn(sc);
            boolean isPartitionColumnInOutput = false;
            for (String dim : copyTo.getPartitioningSchema().getDimensionNames()) {
                // Since by default, partitioning column strategy is about forbidden or
                // mandatory in schema, in this case : it's forbidden
                if (StringUtils.equals(dim, sc.getName()))
                    isPartitionColumnInOutput = true;
            }

            if (isPartitionColumnInOutput) {
                if (sqlLikeOutput) {
                    // it's NOT forbidden
                    newSchema.addColumn(sc);
                }
            } else {
                newSchema.addColumn(sc);
            }
        }
        if (sqlLikeOutput) {
            // Add the partitioning dimensions to the schema if mandatory
            PartitioningScheme scheme = copyTo.getPartitioningSchema();
            if (scheme.isPartitioned()) {
                for (String dn : scheme.getDimensionNames()) {
                    Dimension d = scheme.getDimension(dn);
                    if (newSchema.getColumn(dn) == null) {
                        // Time dimensions of a managed Iceberg dataset get a date column
                        if (d instanceof TimeDimension && IcebergDatasetMeta.INSTANCE.getType().equals(copyTo.getType())) {
                            if (((TimeDimension) d).mappedPeriod == TimeDimension.Period.HOUR) {
                                newSchema.addColumn(dn, Type.DATE);
                            } else {
                                newSchema.addColumn(dn, Type.DATEONLY);
                            }
                        } else {
                            newSchema.addColumn(dn, Type.STRING);
                        }
                    }
                }
            }
        }

        InfoMessages ret = copyTo.fixupSchemaPerDatasetConstraint(authCtx, newSchema);
        copyTo.setSchema(newSchema);
        return ret;
    }

    public static void copyPartitioning(DatasetsDAO dao, Partitionable copyFrom, Dataset target) {
        assert target.isManaged();

        Schema copyFromSchema = (copyFrom instanceof Dataset) ? ((Dataset) copyFrom).getSchema() : null;
        if (DatasetInspector.isSQLOrHive(target)) {
            logger.info("Copying partitioning schema for " + target.getName());

            // make sure all partitioning dimensions are in the schema
            List<String> missing = Lists.newArrayList();
            for (String dimensionName : copyFrom.getPartitioningSchema().getDimensionNames()) {
                Integer idx = target.getSchema().getColumnIndex(dimensionName);
                if (idx == null) {
                    missing.add(dimensionName);
                }
            }
            if (!missing.isEmpty()) {
                logger.info("Partitioning columns " + Joiner.on(",").join(missing)
                        + " are not in the schema");
                for (String dimensionName : missing) {
                    SchemaColumn copyFromColumn =
                            (copyFromSchema != null) ? copyFromSchema.getColumn(dimensionName) : null;
                    if (copyFromColumn == null) {
                        target.getSchema().addColumn(dimensionName, Type.STRING);
                    } else {
                        target.getSchema().addColumn(copyFromColumn);
                    }
                }
            }
            target.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).partitioningType = "custom";
            target.setPartitioningScheme(copyFrom.getPartitioningSchema());
        } else if (target.getType().equals("MongoDB")
                || target.getType().equals("Cassandra")
                || target.getType().equals("iceberg")
                || target.getType().equals("DynamoDB")
                || target.getType().equals("ElasticSearch")) {
            logger.info("Copying partitioning schema for " + target.getName());
            if (!copyFrom.getPartitioningSchema().isSingleDimension()
                    && !target.getType().equals("ElasticSearch")
                    && !target.getType().equals("iceberg")) {
                throw ErrorContext.iaef("Cannot create a managed %s dataset with multiple partition dimensions",
                        target.getType());
            }
            String dimensionName = copyFrom.getPartitioningSchema().getDimensionNames().get(0);

            boolean schemaHasPartitioningColumn = false;
            for (SchemaColumn col : target.getSchema().getColumns()) {
                if (col.getName().equals(dimensionName)) {
                    schemaHasPartitioningColumn = true;
                    break;
                }
            }
            logger.info(
                    "Partitioning column is " + dimensionName + " it is in schema:" + schemaHasPartitioningColumn);

            // add the partitioning column only if it is not already present
            if (!schemaHasPartitioningColumn) {
                SchemaColumn copyFromColumn =
                        (copyFromSchema != null) ? copyFromSchema.getColumn(dimensionName) : null;
                if (copyFromColumn == null) {
                    Dimension d = copyFrom.getPartitioningSchema().getDimension(dimensionName);
                    if (d instanceof TimeDimension && target.getType().equals("iceberg")) {
                        if (((TimeDimension) d).mappedPeriod == TimeDimension.Period.HOUR) {
                            target.getSchema().addColumn(dimensionName, Type.DATE);
                        } else {
                            target.getSchema().addColumn(dimensionName, Type.DATEONLY);
                        }
                    } else {
                        target.getSchema().addColumn(dimensionName, Type.STRING);
                    }
                } else {
                    target.getSchema().addColumn(copyFromColumn);
                }
            }
            if (target.getType().equals("MongoDB")) {
                target.getParamsAs(MongoDBDatasetHandler.Config.class).partitioned = true;
                target.getParamsAs(MongoDBDatasetHandler.Config.class).partitioningColumn = dimensionName;
            } else if (target.getType().equals("Cassandra")) {
                target.getParamsAs(AbstractCassandraDatasetHandler.Config.class).partitioned = true;
                target.getParamsAs(AbstractCassandraDatasetHandler.Config.class).partitioningColumn =
                        dimensionName;
            } else if (target.getType().equals("DynamoDB")) {
                target.getParamsAs(DynamoDBDatasetHandler.Config.class).partitioned = true;
                target.getParamsAs(DynamoDBDatasetHandler.Config.class).partitioningColumn = dimensionName;
            } else if (target.getType().equals("ElasticSearch")) {
                target.getParamsAs(ElasticSearchDatasetHandler.Config.class).partitioned = true;
                target.getParamsAs(ElasticSearchDatasetHandler.Config.class).partitioningColumn = dimensionName;
            }
            target.setPartitioningScheme(copyFrom.getPartitioningSchema());
        } else {
            PartitioningScheme partitioningSchemeFrom = copyFrom.getPartitioningSchema();
            target.setPartitioningScheme(copyToFSLikePartitioning(partitioningSchemeFrom));
        }
        logger.info("Final schema : " + JSON.log(new Schema(target.getSchema())));
    }

    public static PartitioningScheme copyToFSLikePartitioning(PartitioningScheme partitioningSchemeFrom) {
        PartitioningScheme partitioningSchemeTarget = new PartitioningScheme();
        partitioningSchemeTarget.setIgnoreNonMatchingFile(true);
        String pattern = "";
        for (String dimName : partitioningSchemeFrom.getDimensionNames()) {
            Dimension dim = partitioningSchemeFrom.getDimension(dimName);
            partitioningSchemeTarget.addDimension(dim);
            if (dim instanceof TimeDimension) {
                String timePattern = "";
                // Cascade so that a period also gets all the coarser periods prepended.
                // (Mind the breaklessness of the switch.)
                switch (((TimeDimension) dim).mappedPeriod) {
                    case HOUR:
                        timePattern = "/%H" + timePattern;
                    case DAY:
                        timePattern = "/%D" + timePattern;
                    case MONTH:
                        timePattern = "/%M" + timePattern;
                    case YEAR:
                        timePattern = "/%Y" + timePattern;
                }
                pattern += timePattern;
            } else {
                pattern += "/%{" + dimName + "}";
            }
        }
        pattern += "/.*";
        partitioningSchemeTarget.setFilePathPattern(pattern);
        return partitioningSchemeTarget;
    }

    public static InfoMessages checkPartitioningConfiguration(SerializedDataset preExisting,
                                                              DatasetParams params,
                                                              @Nullable PartitioningScheme partitioningScheme,
                                                              @Nullable Schema schema) {
        if (partitioningScheme == null) {
            return new InfoMessages();
        }

        if (params instanceof BigQueryDatasetConfig bqConfig) {
            if (preExisting != null
                && Objects.equals(preExisting.partitioning, partitioningScheme)
                && preExisting.getParams() instanceof BigQueryDatasetConfig oldBQConfig) {

                if (haveSameBigQueryNativePartitioningConfiguration(oldBQConfig, bqConfig)) {
                    // No change in the partitioning configuration
                    return new InfoMessages();
                }
            }

            boolean datasetIsPartitioned = partitioningScheme.isPartitioned();
            boolean bigQueryPartitioningEnabled = bqConfig.useBigQueryPartitioning
                && StringUtils.isNotBlank(bqConfig.bigQueryPartitioningField);
            if (datasetIsPartitioned) {
                if (schema == null) {
                    // missing schema
                    return new InfoMessages().withWarning(DatasetCodes.ERR_MISSING_SCHEMA, "No schema has been specified in the dataset settings");
                }
                Set<String> columnNames = schema.getColumns().stream().map(SchemaColumn::getName).collect(Collectors.toSet());
                List<String> dimensionNames = partitioningScheme.getDimensionNames();
                Optional<String> nonExistingColumn = dimensionNames.stream()
                    .filter(dimensionName -> !columnNames.contains(dimensionName))
                    .findFirst();
                if (nonExistingColumn.isPresent()) {
                    return new InfoMessages().withWarning(DatasetCodes.ERR_DATASET_INVALID_PARTITIONING_CONFIG,
                        PARTITIONING_DIMENSION_DOES_NOT_MATCH_ANY_COLUMN + ": " + nonExistingColumn.get());
                }
                if (partitioningScheme.isSingleDimension()) {
                    Dimension singleDimension = partitioningScheme.getSingleDimension();

                    if (!bigQueryPartitioningEnabled
                        && singleDimension instanceof ExactValueDimension) {
                        // If the partitioning contains a custom dimension (ie discrete values), then
                        // DSS will by default *not* automatically configure native BigQuery partitioning
                        // because setting up BigQuery partitioning for discrete values implies
                        // to define a range of values that BigQuery will allow, which is unlikely
                        // to match the overall schema of our partitioning.
                        return new InfoMessages()
                            .withWarning(
                                DatasetCodes.ERR_DATASET_INVALID_PARTITIONING_CONFIG,
                                DSS_CANNOT_CREATE_TABLE_FOR_DISCRETE_VALUES
                            );
                    }
                }
            }
            if (hasBigQueryPartitionMismatch(bqConfig, partitioningScheme)) {
                return new InfoMessages()
                    .withWarning(
                        DatasetCodes.ERR_DATASET_INVALID_PARTITIONING_CONFIG,
                        PARTITIONING_CONFIGURATION_MISMATCH_BETWEEN_DATASET_AND_BIG_QUERY_TABLE
                    );
            }
        }
        return new InfoMessages();
    }

    public static InfoMessages autoConfigureNativePartitioningIfRelevant(SerializedDataset preExisting,
                                                                         DatasetParams params,
                                                                         PartitioningScheme partitioningScheme,
                                                                         Schema schema) {
        if (preExisting != null && Objects.equals(preExisting.partitioning, partitioningScheme)) {
            // No change in the partitioning configuration
            return new InfoMessages();
        }

        if (params instanceof BigQueryDatasetConfig bqConfig) {
            if (preExisting != null
                && preExisting.getParams() instanceof BigQueryDatasetConfig oldBQConfig
                && oldBQConfig.useBigQueryPartitioning) {
                // the user had explicitly configured partitioning in the table settings
                // do not touch
                return new InfoMessages();
            }

            boolean bigQueryPartitioningEnabled = bqConfig.useBigQueryPartitioning
                && StringUtils.isNotBlank(bqConfig.bigQueryPartitioningField);
            if (!bigQueryPartitioningEnabled && partitioningScheme != null && partitioningScheme.isPartitioned()) {
                if (!partitioningScheme.isSingleDimension()) {
                    // we can only leverage BigQuery time partitioning for single dimension partitioning.
                    return new InfoMessages().withWarning(DatasetCodes.ERR_DATASET_CANNOT_PARTITION_DATABASE_TABLE,
                            "BigQuery table cannot be automatically partitioned because DSS partitioning contains multiple dimensions"
                                    + " but BigQuery only accepts a single dimension for partitioning.");
                }
                Dimension dimension = partitioningScheme.getSingleDimension();
                if (dimension instanceof TimeDimension timeDimension) {
                    SchemaColumn partitioningColumn = schema.columns.stream()
                        .filter(col -> col.getName().equals(timeDimension.getName()))
                        .findFirst()
                        .orElse(null);
                    if (partitioningColumn == null) {
                        // column missing from the schema: nothing to configure
                        return new InfoMessages();
                    }
                    if (!partitioningColumn.getType().isTemporal()) {
                        return new InfoMessages().withWarning(DatasetCodes.ERR_DATASET_CANNOT_PARTITION_DATABASE_TABLE,
                                String.format("BigQuery table cannot be partitioned by column \"%s\" because it is of type %s but BigQuery"
                                        + " only accepts columns of type Date only (DATE), Datetime no tz (DATETIME)"
                                        + " or Datetime with tz (TIMESTAMP) for time-based partitioning.", timeDimension.getName(),
                                    partitioningColumn.getType().getName()));
                    }
                    bqConfig.useBigQueryPartitioning = true;
                    bqConfig.bigQueryPartitioningField = timeDimension.getName();
                    bqConfig.bigQueryPartitioningType = BigQueryDatasetConfig.PartitioningType.DATE;
                    bqConfig.bigQueryPartitioningPeriod = BigQueryDatasetConfig.DatePartitioningPeriod.fromTimeDimensionPeriod(timeDimension.mappedPeriod);
                } else if (dimension instanceof ExactValueDimension valueDimension) {
                    SchemaColumn partitioningColumn = schema.columns.stream()
                        .filter(col -> col.getName().equals(valueDimension.getName()))
                        .findFirst()
                        .orElse(null);
                    if (partitioningColumn == null) {
                        // column missing from the schema: nothing to configure
                        return new InfoMessages();
                    }
                    if (!partitioningColumn.getType().isInteger()) {
                        return new InfoMessages().withWarning(DatasetCodes.ERR_DATASET_CANNOT_PARTITION_DATABASE_TABLE,
                                String.format("BigQuery table cannot be partitioned by column \"%s\" because it is of type %s but BigQuery"
                                        + " only accepts numeric columns for discrete values dimensions.", valueDimension.getName(),
                                    partitioningColumn.getType().getName()));
                    }
                    return new InfoMessages().withWarning(DatasetCodes.ERR_DATASET_CANNOT_PARTITION_DATABASE_TABLE,
                            String.format("BigQuery table cannot be partitioned by column \"%s\" automatically, as with discrete values dimensions you need"
                                    + " to define a range in BigQuery manually."
                                    + " Go to Settings > Advanced tab, enable BigQuery partitioning and configure the range."
                                    , valueDimension.getName()));
                } else {
                    return new InfoMessages().withError(DatasetCodes.ERR_DATASET_CANNOT_PARTITION_DATABASE_TABLE,
                            String.format("BigQuery table cannot be partitioned due to unknown partitioning"
                                    + " scheme: %s", dimension == null ? "null" : dimension.getName() + " of type " + dimension.getType()));
                }
            }
        }

        return new InfoMessages();
    }

    /**
     * Checks whether the BigQuery native partitioning configuration does not match the provided partitioning
     * scheme.
     */
    private static boolean hasBigQueryPartitionMismatch(
        @NonNull BigQueryDatasetConfig bqConfig,
        @NonNull PartitioningScheme partitioningScheme
    ) {
        boolean datasetIsPartitioned = partitioningScheme.isPartitioned();
        if (datasetIsPartitioned) {
            boolean bigQueryPartitioningEnabled = bqConfig.useBigQueryPartitioning
                && StringUtils.isNotBlank(bqConfig.bigQueryPartitioningField);
            if (!bigQueryPartitioningEnabled) {
                return true;
            }
            String firstDimensionName = partitioningScheme.getDimensionNames().get(0);
            if (!firstDimensionName.equals(bqConfig.bigQueryPartitioningField)) {
                return true;
            }
            Dimension dimension = partitioningScheme.getDimension(firstDimensionName);
            if (dimension instanceof ExactValueDimension) {
                if (!BigQueryDatasetConfig.PartitioningType.RANGE.equals(bqConfig.bigQueryPartitioningType)) {
                    return true;
                }
            }
            if (dimension instanceof TimeDimension) {
                if (!BigQueryDatasetConfig.PartitioningType.DATE.equals(bqConfig.bigQueryPartitioningType)) {
                    return true;
                }
            }
            if (dimension instanceof TimeDimension timeDimension) {
                BigQueryDatasetConfig.DatePartitioningPeriod partitioningPeriod = BigQueryDatasetConfig.DatePartitioningPeriod.fromTimeDimensionPeriod(timeDimension.mappedPeriod);
                if (!partitioningPeriod.equals(bqConfig.bigQueryPartitioningPeriod)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean haveSameBigQueryNativePartitioningConfiguration(BigQueryDatasetConfig a, BigQueryDatasetConfig b) {
        if (a.useBigQueryPartitioning != b.useBigQueryPartitioning) {
            return false;
        }
        if (a.bigQueryPartitioningType != b.bigQueryPartitioningType) {
            return false;
        }
        if (!StringUtils.equals(a.bigQueryPartitioningField, b.bigQueryPartitioningField)) {
            return false;
        }
        if (a.bigQueryPartitioningType == BigQueryDatasetConfig.PartitioningType.DATE) {
            if (a.bigQueryPartitioningPeriod != b.bigQueryPartitioningPeriod) {
                return false;
            }
        } else {
            // RANGE
            if (a.bigQueryPartitioningRangeStart != b.bigQueryPartitioningRangeStart) {
                return false;
            }
            if (a.bigQueryPartitioningRangeEnd != b.bigQueryPartitioningRangeEnd) {
                return false;
            }
            if (a.bigQueryPartitioningRangeInterval != b.bigQueryPartitioningRangeInterval) {
                return false;
            }
        }
        return true;
    }

    private static final Logger logger = Logger.getLogger("dku.datasets.managed.helper");

}
