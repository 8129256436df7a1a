/*
 * Adapts the shared SQL recipe tester to Impala query recipes. It maps datasets to virtual Impala
 * connection names built from their Hive database, checks that every input is an HDFS or Hive
 * table dataset Impala can read, and decides whether a recipe would run in full SQL. After a test
 * run, postValidate scans a failed run's error message for a missing table. When that table
 * matches a project HDFS dataset by database and name, it reports that dataset as needing
 * synchronization.
 */
package com.daltetra.dip.recipes.code.impala;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatMeta;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.recipes.code.hive.HiveQLQueryRecipeUtils;
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryRecipeTester;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

public class ImpalaQueryRecipeTester extends AbstractSQLQueryRecipeTester {

    /**
     * Autowires itself through SpringUtils so that inherited injected fields such as datasetsDAO
     * are filled even when the tester is created with new.
     */
    public ImpalaQueryRecipeTester() {
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected SQLConnectionProvider.SQLConnectionData getConnectionDataFromConnection_NT(AuthCtx authCtx, String projectKey, String sourceConnection) throws IOException, DKUSecurityException, SQLException {
        logger.info("Impala: Getting connection data from virtual connection: " + sourceConnection);
        String databaseName = HiveSchemaHandler.getHiveDatabaseFromVirtualConnection(authCtx, sourceConnection);
        return ImpalaConfigurator.configureConnectionForDatabase(authCtx, databaseName).getConnectionData_NT(authCtx, projectKey);
    }

    @Override
    protected String getRecipeType() {
        return "impala";
    }

    @Override
    protected String getRecipeDisplayName() {
        return "Impala query";
    }

    @Override
    protected String getSQLDatasetConnectionName(AuthCtx authCtx, Dataset ds) {
        try {
            String db = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds).getSchemaNullIfBlank();
            return "@virtual(impala-jdbc):" + db;
        } catch(Exception e) {
            throw new RuntimeException("Failed to get SQL connection name", e);
        }
    }

    /**
     * Always reports no mismatch, so inputs from different databases are never rejected on
     * connection grounds.
     */
    @Override
    protected boolean checkConnectionsMismatch(Set<String> connections, SerializedRecipe recipe) {
        return false;
    }

    /**
     * The main connection is that of the first source dataset, or null when the recipe has no
     * source datasets.
     */
    @Override
    public String getMainConnection(SerializedRecipe recipe, AuthCtx liu) throws IOException {
        return SQLQueryRecipeUtils.getSourceDatasets(recipe).stream()
                .map(ds -> getSQLDatasetConnectionName(liu, ds))
                .findFirst()
                .orElse(null);
    }

    @Override
    protected void validateSourceDatasets(List<Dataset> sourceDatasets, AuthCtx liu) throws IllegalArgumentException {
        // Checks run in this order for each input: Hive query datasets are rejected, then anything
        // not HDFS or Hive table. Hive datasets pass without format checks. For the rest, ORC is
        // rejected, and Parquet is rejected only when LZO-compressed; any other format is
        // accepted.
        if(sourceDatasets.isEmpty()) {
            throw ErrorContext.iaef("Recipe %s needs inputs", getRecipeDisplayName());
        }
        for(Dataset ds : sourceDatasets) {
            if (DatasetInspector.isHiveQuery(ds)) {
                throw ErrorContext.iaef("%s is a Hive query dataset hence it cannot be used as input of this recipe.", ds.getName());
            }
            if (!DatasetInspector.isHDFSDatasetOrHiveTableDataset(ds)) {
                throw ErrorContext.iaef("Input dataset %s cannot be used as input of this recipe", ds.getName());
            } else if(DatasetInspector.isHive(ds)) {
                continue;
            } else if (ds.getFormatType().equals(ORCFileFormatMeta.META.getType())) {
                throw ErrorContext.iaef("Impala cannot read %s because its format is Orc.", ds.getName());
            } else if(ds.getFormatType().equals(ParquetFormatMeta.META.getType())) {
                if (ds.getFormatParamsAs(ParquetFormatConfig.class).parquetCompressionMethod == ParquetFormatConfig.CompressionMethod.LZO)
                    throw ErrorContext.iaef("Impala cannot read %s because its format is Lzo-compressed Parquet.", ds.getName());
            }
        }
    }

    @Override
    protected InfoMessage.InfoMessages getFullSqlRecommendation(SerializedRecipe recipe, String mainConnection) throws IOException {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // The cast assumes the recipe params are ImpalaRecipeParams. The hint is only added when
        // stream mode is on and every dataset shares one type.
        if (((ImpalaRecipeMeta.ImpalaRecipeParams)recipe.params).runInStreamMode && allDatasetsAreOfSameType(recipe)) {
            messages.withInfo(RecipeCodes.INFO_RECIPE_IMPALA_POTENTIAL_FAST_PATH, 
                    "The recipe is configured to let DSS write the output, which handles more formats but is slower.");
        }
        return messages;
    }

    private boolean allDatasetsAreOfSameType(SerializedRecipe recipe) throws IOException {
        // Collects dataset types into a set, so two HDFS inputs and an HDFS output give a set of
        // size 1 and return true.
        return SQLQueryRecipeUtils.getAllDatasetStream(recipe)
                .map(ds -> ds.type)
                .collect(Collectors.toSet())
                .size() == 1;
    }

    public SQLQueryValidationResult postValidate(SQLQueryValidationResult ret, SerializedRecipe recipe) throws Exception {
        // Only a run that was configured, connected, and failed with a non-empty message is
        // inspected; every other result is returned unchanged.
        if (ret.configOK && ret.connectionOK && ret.runResult != null && !ret.runResult.success && !StringUtils.isEmpty(ret.runResult.errorMessage)) {
            //check whether there is a missing table in the error message.
            Pattern impalaTableNotFound = Pattern.compile("Table does not exist: (.*)", Pattern.CASE_INSENSITIVE);
            // The pattern is case-insensitive, and since "." does not cross line breaks, the
            // captured name runs to the end of its line.
            Matcher impalaTableNotFoundMatcher = impalaTableNotFound.matcher(ret.runResult.errorMessage);
            if (impalaTableNotFoundMatcher.find()) {
                    String firstMissingTable = impalaTableNotFoundMatcher.group(1).trim();
                    logger.info("Found a missing table in error message: " + firstMissingTable);
                    for (SerializedDataset dataset : datasetsDAO.listUnsafe(recipe.projectKey)) {
                        if (dataset.getParams() instanceof HDFSDatasetHandler.Config) {
                            String database = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(Dataset.fromSerializedUnsafe(dataset)).getSchemaNullIfBlank();
                            // Matches "database.name" ignoring case; for "Table does not exist:
                            // mydb.orders", an HDFS dataset named orders in database mydb matches,
                            // and the first match found ends the scan.
                            if (firstMissingTable.equalsIgnoreCase(database + "." + dataset.name)) {
                                ret.runResult.datasetInNeedOfSynchronization = dataset.name;
                                return ret;
                            }
                        }
                    }
            }
        }
        return ret;
    }

    @Override
    protected boolean willRunInFullSQL(AuthCtx authCtx, String mainConnection, Dataset outputDataset, String query, SerializedRecipe recipe) {
        ImpalaRecipeMeta.ImpalaRecipeParams params = (ImpalaRecipeMeta.ImpalaRecipeParams) recipe.params;
        // Missing params count as stream mode; full SQL requires stream mode off and a null result
        // from runsInSQLMode, the same test execute applies at run time.
        boolean runInStreamMode = params != null ? params.runInStreamMode : true;
        return !runInStreamMode && HiveQLQueryRecipeUtils.runsInSQLMode(authCtx, mainConnection, outputDataset, query)==null;
    }
}
