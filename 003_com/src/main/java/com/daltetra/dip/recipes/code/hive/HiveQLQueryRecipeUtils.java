/*
 * Helpers for Hive/Impala query recipes. They load a recipe's input datasets from either a
 * runnable subgraph or a serialized recipe, check that each input is Hive-compatible, and derive
 * the connection to run on. Other helpers decide whether the recipe can run in full-SQL mode from
 * its output dataset and query text, build INSERT INTO/OVERWRITE fragments with a partition spec,
 * and empty the target HDFS location before Impala writes to it. The last pair renders a dataset
 * as a Hive SELECT with partition filtering, head sampling and a translated filter;
 * canGetDatasetAsSelect checks the same conditions first, because getDatasetAsSelect throws on
 * sampling methods it cannot express. Everything is static except the overwrite preparation, which
 * needs the injected impersonation service.
 */
package com.daltetra.dip.recipes.code.hive;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.SamplingParam.SamplingMethod;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.GrelToQueryMapping;
import com.daltetra.dip.expressions.GrelToQueryTranslator;
import com.daltetra.dip.expressions.GrelTranslator.TranslationResult;
import com.daltetra.dip.hadoop.HDFSPathUtils;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.HiveSchemaHandler.HiveCompatibilityStatus;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An instance is needed only for prepareTargetDirectoryForOverwriteByImpala; every other member is
 * static and needs no construction.
 */
public class HiveQLQueryRecipeUtils {

    /**
     * Filled in by the constructor's explicit autowire call rather than by container construction.
     * It decides whether target clearing goes through the dataset handler or through direct file
     * deletion.
     */
    @Autowired
    private ImpersonationResolverService impersonationService;

    public HiveQLQueryRecipeUtils() {
        // Without this call impersonationService stays null, and
        // prepareTargetDirectoryForOverwriteByImpala fails on its first line.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Resolves every source node of the subgraph through the DAO, keeping the subgraph's source
     * order.
     */
    private static List<Dataset> getSourceDatasets(RecipeRunnableSubgraph subgraph, DatasetsDAO datasetsDAO) throws IOException {
        List<Dataset> sourceDatasets = Lists.newArrayList();
        for (FlowDataset source : subgraph.getSourceDatasets()) {
            Dataset sourceDataset = source.getMandatory(datasetsDAO);
            sourceDatasets.add(sourceDataset);
        }
        return sourceDatasets;
    }

    /**
     * Only inputs in the "main" role are considered. Each ref is resolved against the recipe's
     * project key before the serialized dataset is loaded and converted.
     */
    private static List<Dataset> getSourceDatasets(SerializedRecipe recipe, DatasetsDAO datasetsDAO) throws IOException {
        List<Dataset> sourceDatasets = Lists.newArrayList();
        for (RecipeInput source : recipe.getInputsForRole("main")) {
            DatasetLoc loc = DatasetLocUtils.resolveSmart(recipe.projectKey, source.ref);
            SerializedDataset sd = datasetsDAO.getMandatory(loc);
            Dataset sourceDataset = Dataset.fromSerialized(sd);
            sourceDatasets.add(sourceDataset);
        }
        return sourceDatasets;
    }

    /** Throws if source datasets do not have the same connection. */
    public static String getSourceConnection(AuthCtx authCtx, RecipeRunnableSubgraph subgraph) throws IOException {
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        List<Dataset> sourceDatasets = getSourceDatasets(subgraph, datasetsDAO);
        // Both public overloads differ only in how they collect the datasets; the validation and
        // the connection choice happen in the list-based overload.
        return getSourceConnection(authCtx, sourceDatasets);
    }

    /** Throws if source datasets do not have the same connection. */
    public static String getSourceConnection(AuthCtx authCtx, SerializedRecipe recipe) throws IOException {
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        List<Dataset> sourceDatasets = getSourceDatasets(recipe, datasetsDAO);
        return getSourceConnection(authCtx, sourceDatasets);
    }

    /**
     * The first dataset fixes the expected connection, and every later dataset must map to an
     * equal string. Example: inputs A on "h1", B on "h1", C on "h2" pass A and B, then throw at C,
     * naming A and C. An empty list returns null. An incompatible dataset throws before its
     * connection is even read.
     */
    private static String getSourceConnection(AuthCtx authCtx, List<Dataset> sourceDatasets) throws IOException {
        String sourceConnection = null;
        Dataset sourceConnectionDS = null;
        for (Dataset sourceDataset : sourceDatasets) {
            HiveCompatibilityStatus status = HiveSchemaHandler.isCompatible(authCtx, sourceDataset);
            if (!status.compatible) {
                throw ErrorContext.iaef("Dataset %s cannot be used for Hive/Impala: %s",
                                        sourceDataset.getFullName(), status.reason);
            }
            String sourceDSConnection = HiveSchemaHandler.getConnectionForHiveFromDataset(sourceDataset);
            if (sourceConnection == null) {
                sourceConnection = sourceDSConnection;
                sourceConnectionDS = sourceDataset;
            } else if (!sourceConnection.equals(sourceDSConnection)) {
                // Holds because sourceConnectionDS is assigned in the same branch as
                // sourceConnection.
                assert sourceConnectionDS != null;
                throw ErrorContext.iaef("Mismatch in input connections : can't have a Hive/Impala recipe use both %s (for %s) and %s (for %s)",
                                        sourceConnection, sourceConnectionDS.getFullName(),
                                        sourceDSConnection, sourceDataset.getFullName());
            }
        }
        return sourceConnection;
    }

    /**
     * Unlike getSourceConnection, this accepts inputs on different connections and just picks one
     * of them.
     */
    public static String getMainConnection(AuthCtx authCtx, RecipeRunnableSubgraph subgraph) throws IOException {
            DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
            List<Dataset> sourceDatasets = getSourceDatasets(subgraph, datasetsDAO);
            List<String> connections = getConnections(authCtx, sourceDatasets);
            // Reached when the subgraph has no source datasets, since any incompatible input would
            // already have thrown inside getConnections.
            if (connections.size() == 0) {
                throw ErrorContext.iae("The recipe has no input dataset of type HDFS that could provide the connection to use");
            }
            // The list comes from a HashSet, so "first" follows hash iteration order, not input
            // order. With inputs on "h1" and "h2", either may be returned.
            return connections.get(0); // Arbitrarily the first
    }

    /**
     * Same selection as the subgraph overload, but over the recipe's "main" inputs.
     */
    public static String getMainConnection(AuthCtx authCtx, SerializedRecipe recipe) throws IOException {
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        List<Dataset> sourceDatasets = getSourceDatasets(recipe, datasetsDAO);
        List<String> connections = getConnections(authCtx, sourceDatasets);
        if (connections.size() == 0) {
            throw ErrorContext.iae("The recipe has no input dataset of type HDFS that could provide the connection to use");
        }
        return connections.get(0); // Arbitrarily the first
    }

    /**
     * Duplicates collapse through the set, yet every dataset is still checked for compatibility,
     * and the first incompatible one aborts the whole call.
     */
    private static List<String> getConnections(AuthCtx authCtx, List<Dataset> sourceDatasets) throws IOException {
        Set<String> sourceConnections = Sets.newHashSet();
        for (Dataset sourceDataset : sourceDatasets) {
            HiveCompatibilityStatus status = HiveSchemaHandler.isCompatible(authCtx, sourceDataset);
            if (!status.compatible) {
                throw ErrorContext.iaef("Dataset %s cannot be used for Hive/Impala: %s",
                                        sourceDataset.getFullName(), status.reason);
            }
            sourceConnections.add(HiveSchemaHandler.getConnectionForHiveFromDataset(sourceDataset));
        }
        return Lists.newArrayList(sourceConnections);
    }

    /**
     * Checks that the outputs are compatible with running the query in SQL
     *
     * @return null if run in sql mode is fine, or a string explaining why the recipe cannot be run in sql mode
     */
    public static String runsInSQLMode(AuthCtx authCtx, String sourceConnection,
                                                        Dataset outputDataset, String sqlQuery)
    {

        // Three checks run in order, and the first that fails supplies the reason: the output must
        // be Hive-compatible, the query must mention SELECT, and the output format must be
        // writable by Impala.
        HiveCompatibilityStatus status = HiveSchemaHandler.isCompatible(authCtx, outputDataset);
        String rejectionReason;
        if (status.compatible) {
            // This is a substring test on the upper-cased text, so any occurrence passes,
            // including one inside a literal or a longer word such as "preselected".
            if (sqlQuery.toUpperCase().contains("SELECT")) {
                if (checkDatasetFormat(outputDataset)) {
                    logger.info("The Hive/Impala query recipe can be run in full-SQL mode");
                    return null;
                } else {
                    rejectionReason = "Impala cannot write to the format and compression options of the output dataset.";
                }
            } else {
                rejectionReason = "no SELECT statement found";
            }
        } else {
            rejectionReason = "output is not HDFS";
        }
        logger.info("The Hive/Impala query recipe cannot run in full-SQL mode : " + rejectionReason);
        return rejectionReason;
    }

    /**
     * Hive table datasets pass unchecked. Otherwise Parquet passes unless its compression is LZO,
     * CSV passes only when its compress setting is null or empty, and every other format fails.
     * Example: a CSV output with compress "gz" returns false.
     */
    private static boolean checkDatasetFormat(Dataset outputDataset) {
        if (!DatasetInspector.isHive(outputDataset)) { // Hive table datasets are not checked
            if (outputDataset.getFormatType().equals(ParquetFormatMeta.META.getType())) {
                if (outputDataset.getFormatParamsAs(ParquetFormatConfig.class).parquetCompressionMethod == ParquetFormatConfig.CompressionMethod.LZO) {
                    logger.info("Impala cannot write lzo-compressed parquet files.");
                    return false;
                }
            } else if (!outputDataset.getFormatType().equals(CSVFormatExtractor.META.getType())) {
                logger.info("Impala can only write to Parquet, Text  formats, not " + outputDataset.getFormatType() + ".");
                return false;
            } else if (!StringUtils.isEmpty(outputDataset.getFormatParamsAs(CSVFormatConfig.class).compress)) {
                logger.info("Impala cannot write compressed text files (dataset is using " + outputDataset.getFormatParamsAs(CSVFormatConfig.class).compress + ").");
                return false;
            }
        }
        return true;
    }

    public static String insertOverwriteFragment(Dataset targetDataset, Partition targetPart, WriteMode writeMode, boolean prefixWithDb) throws IOException {
        SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(targetDataset);
        // Only APPEND produces INTO; every other write mode produces OVERWRITE. The table name
        // keeps a trailing space for the optional PARTITION clause.
        String insertPart = "INSERT " + (writeMode == WriteMode.APPEND ? "INTO" : "OVERWRITE") + " TABLE ";
        // The database prefix is added only when it is requested and the resolved schema is
        // non-blank; otherwise the table name stands alone.
        if (prefixWithDb && !StringUtils.isBlank(tableRef.getSchemaNullIfBlank())) {
            insertPart += ("`" + tableRef.getSchemaNullIfBlank() + "`.");
        }
        insertPart += "`" + tableRef.getTable() + "` ";

        // Writes a static partition spec from the concrete partition's values. Example: dimensions
        // region and kind with values eu and x give INSERT OVERWRITE TABLE `db1`.`t` PARTITION
        // (`region`='eu',`kind`='x').
        if (targetDataset.getPartitioningSchema().isPartitioned()) {
            String partitionedBy = "PARTITION (";
            for (String dimName : targetDataset.getPartitioningSchema().getDimensionNames()) {
                // The partition must hold a value for every dimension of the dataset's scheme; a
                // missing one yields null here and fails on value.id().
                DimensionValue value = targetPart.getDimensionValues().get(dimName);
                partitionedBy += "`" + dimName + "`='" + value.id() + "',";
            }
            // Removes the comma left after the last dimension pair before closing the parenthesis.
            partitionedBy = partitionedBy.substring(0, partitionedBy.length()-1);
            partitionedBy += ")";

            insertPart += partitionedBy;
        }
        return insertPart;
    }

    /**
     * Same fragment, but each partition value is a hiveconf variable that is substituted when the
     * script runs, rather than a literal value.
     */
    public static String insertOverwriteFragment(Dataset targetDataset, PartitioningScheme targetPartitionScheme, WriteMode writeMode, boolean prefixWithDb) throws IOException {
        SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(targetDataset);
        String insertPart = "INSERT " + (writeMode == WriteMode.APPEND ? "INTO" : "OVERWRITE") + " TABLE ";
        if (prefixWithDb && !StringUtils.isBlank(tableRef.getSchemaNullIfBlank())) {
            insertPart += ("`" + tableRef.getSchemaNullIfBlank() + "`.");
        }
        insertPart += "`" + tableRef.getTable() + "` ";

        // Dimension names come from the passed scheme, not from the dataset's own scheme. A null
        // scheme leaves out the PARTITION clause even for a partitioned dataset.
        if (targetDataset.getPartitioningSchema().isPartitioned() && targetPartitionScheme != null) {
            String partitionedBy = "PARTITION (";
            for (String dimName : targetPartitionScheme.getDimensionNames()) {
                // Example: dimension region becomes `region`= '${hiveconf:DKU_DST_region}', so the
                // caller must set DKU_DST_region for the script.
                partitionedBy += "`" + dimName + "`"+ "= '${hiveconf:" + "DKU_DST_" + dimName + "}',";
            }
            partitionedBy = partitionedBy.substring(0, partitionedBy.length()-1);
            partitionedBy += ")";

            insertPart += partitionedBy;
        }
        return insertPart;
    }

    public void prepareTargetDirectoryForOverwriteByImpala(final AuthCtx authCtx, final Dataset targetDataset, final Partition targetPartition)
        throws Exception {
        // The cast requires the target to be built as an HDFS handler. Try-with-resources closes
        // the handler on both branches, including when an error is thrown.
        try(HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtx, targetDataset);) {

            // With impersonation enabled, clearing is delegated to the handler. Otherwise files
            // are deleted directly on the file system.
            if (impersonationService.isEnabled()) {
                logger.infoV("Preparing for overwrite by Impala %s (p=%s): clear it", targetDataset.getFullName(), targetPartition);
                handler.clearPartitions(Lists.newArrayList(targetPartition));
            } else {

                logger.infoV("Preparing for overwrite by Impala %s (p=%s): deleting existing files", targetDataset.getFullName(), targetPartition);

                // The fully qualified dataset root joined with the partition's relative folder
                // computed from the dataset's partitioning scheme.
                String finalLocation = HDFSPathUtils.concat(handler.getFullyQualifiedRootPath(), FilePartitioner.computePartitionRelPathAsFolder(targetPartition,
                    targetDataset.getPartitioningSchema()));
                final Path finalLocationPath = new Path(finalLocation);

                // Runs under the handler's UGI, so existence checks and deletes use that user's
                // identity on the impersonated file system.
                handler.makeUGI().doAs(new PrivilegedExceptionAction<Void>() {
                    @Override
                    public Void run() throws IOException, InterruptedException {
                        FileSystem fs = handler.getImpersonatedFS();
                        if (fs.exists(finalLocationPath)) {
                            if (fs.isDirectory(finalLocationPath)) {
                                // A non-recursive listFiles returns only the files directly inside
                                // the folder. Those files are deleted, while the folder itself and
                                // any subfolders stay in place.
                                RemoteIterator<LocatedFileStatus> rmIterator = fs.listFiles(finalLocationPath, false);
                                while (rmIterator.hasNext()) {
                                    Path path = rmIterator.next().getPath();
                                    fs.delete(path, true);
                                }
                            } else {
                                // The location is a plain file, so it is removed itself; a missing
                                // location is left alone.
                                fs.delete(finalLocationPath, true);
                            }
                        }
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Mirrors the checks getDatasetAsSelect relies on, returning false instead of throwing. Null
     * sampling and a blank filter are both accepted.
     */
    public static boolean canGetDatasetAsSelect(Dataset dataset, Schema schema, SamplingParam sampling, String filter) {
        if (!DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset)) {
            logger.info("Not a hive-able dataset");
            return false;
        }

        if (sampling != null) {
            // Only FULL and HEAD_SEQUENTIAL can be expressed in SQL, as no clause or as a LIMIT.
            if (sampling.samplingMethod != SamplingMethod.FULL && sampling.samplingMethod != SamplingMethod.HEAD_SEQUENTIAL) {
                logger.info("Sampling not amenable to sql translation");
                return false;
            }
        }
        if (StringUtils.isNotBlank(filter)) {
            // Check we can translate the filter
            try {
                HiveSQLDialect dialect = new HiveSQLDialect();
                Expression expression = new Expression(filter, schema);
                GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(dialect));
                TranslationResult<ExpressionBuilder> res = translator.translateToQuery(expression, true);
                // The filter is the last check, so a full translation means the dataset can be
                // rendered.
                if (res.isFullyTranslated) {
                    return true;
                } else {
                    logger.info("Filter not amenable to sql translation");
                    return false;
                }
            } catch (Exception e) {
                logger.info("Filter not amenable to sql translation (error)");
                return false;
            }
        }

        return true;
    }

    // get dataset as arbitrary sql query, with optional partitions to restrict query
    public static String getDatasetAsSelect(Dataset dataset, Schema schema, List<Partition> partitions, SamplingParam sampling, String filter)
            throws IOException {
        // Throws a coded error instead of returning false, so callers are expected to check with
        // canGetDatasetAsSelect first.
        if (!DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset)) {
            throw new CodedIOException(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O,
                                       "Dataset '" + dataset.getFullName()
                                       + "' cannot be converted to a SELECT statement against Hive");
        }
        SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);

        HiveSQLDialect dialect = new HiveSQLDialect();

        SelectQueryBuilder q = new SelectQueryBuilder();

        ExpressionBuilderFactory ef = new ExpressionBuilderFactory();
        // Selects each schema column in schema order, each adjusted for this dataset and the Hive
        // dialect.
        for (SchemaColumn c : schema.columns) {
            q.select(ExpressionUtils.getAdjustedColumn(ef.col(c.getName()), c, dataset, dialect));
        }

        // The FROM table is rebuilt from the resolved reference's catalog, blank-normalized schema
        // and table, and aliased by the bare table name.
        q.from(new SQLTable(tableRef.getCatalog(), tableRef.getSchemaNullIfBlank(), tableRef.getTable(), true), tableRef.getTable());

        // Restricts rows only when partitions are given and the dataset is actually partitioned; a
        // null or empty list reads every partition.
        if (partitions != null && !partitions.isEmpty() && dataset.getPartitioningSchema() != null
                && dataset.getPartitioningSchema().isPartitioned()) {
            q.where(ExpressionUtils.getPartitionFilterClause(dataset.getPartitioningSchema(), dataset, partitions, dialect));
        }

        // Apply sampling
        if (sampling != null) {
            switch (sampling.samplingMethod) {
            case FULL:
                break;
            case HEAD_SEQUENTIAL:
                // Head sampling becomes a LIMIT of maxRecords.
                q.limit(sampling.maxRecords);
                break;

            default:
                // Any other method aborts with an Error, which canGetDatasetAsSelect screens out
                // beforehand.
                throw new Error("unreachable");
            }
        }

        if (StringUtils.isNotBlank(filter)) {
            Expression expression = new Expression(filter, schema);
            GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(dialect));

            // The result is used without checking isFullyTranslated; canGetDatasetAsSelect
            // performs that check.
            TranslationResult<ExpressionBuilder> res = translator.translateToQuery(expression, true);
            q.where(res.result);
        }

        // Rendered in the same Hive dialect used for the column adjustments and the partition
        // filter.
        return q.toSQL(dialect);
    }

    /**
     * The logger is shared by the static helpers and the instance method.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.hiveql");
}
