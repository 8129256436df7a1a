/*
 * Works out the status of a sync recipe, which copies one input to one output. The status holds
 * every execution engine with whether it can be selected, the engine picked, the validation
 * messages and, for conversion, generated SQL. Public entry points create a StatusInitializer and
 * run the private fastStatusIgnorePartitions, usually inside a read transaction. That pass builds
 * a fake job activity from the recipe, lists engine statuses through getEnginesStatus, picks one
 * through selectEngine, then runs checks. The initializer carries the activity and SQL dialect
 * from that pass to later steps such as SQL generation.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetMeta;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.delta.DeltaFormat;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.SamplingRecipeService;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The recipe, transactionService, datasetsDAO, visualRecipesService and recipesValidationService
 * members used below are not declared here, so they come from the superclass.
 */
public class SyncRecipeStatusComputer extends VisualSQLRecipeStatusComputer {

    /**
     * Filled by the explicit autowire call in the constructor, because instances are created with
     * new rather than by the container; it is null before that call.
     */
    private @Autowired SamplingRecipeService samplingRecipeService;

    public static class SyncRecipeStatus extends VisualSQLRecipeStatus {
        /**
         * This method also gather status about the output
         */
        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            // Builds a fresh container so the status's own message sets are not changed by the
            // merge.
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);
            // Output messages are only merged when an output check has filled them; otherwise the
            // result holds just the top-level messages.
            if (output != null) {
                ret.mergeFrom(output);
            }

            return ret;
        }
    }

    /**
     * Mutable holder written by fastStatusIgnorePartitions and read afterwards by the caller. The
     * dialect stays null unless the selected engine is SQL-based.
     */
    private static class StatusInitializer {
        public JobActivity activity;
        public SQLDialect dialect;
    }

    public SyncRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
        // Runs after super so the injected service is available for any later call on this
        // instance.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public SyncRecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // requestData is not used; the full status is the same as the base status, with no SQL
        // attached.
        StatusInitializer init = new StatusInitializer();

        SyncRecipeStatus status = getBaseStatus_NT(init, authCtx);

        return status;
    }

    @Override
    public SyncRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        // Unlike getBaseStatus_NT, this opens no read transaction, so the caller must supply
        // whatever transaction the lookups need.
        return fastStatusIgnorePartitions(new StatusInitializer(), authCtx);
    }

    @Override
    public SyncRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        StatusInitializer init = new StatusInitializer();

        SyncRecipeStatus status = getBaseStatus_NT(init, authCtx);

        // A second read transaction, separate from the one used in getBaseStatus_NT. init.activity
        // and init.dialect come from that first pass, so the order of these two steps matters; the
        // dialect is passed as null when the selected engine was not SQL-based.
        try(Transaction t = transactionService.beginRead()) {
            status.sql = samplingRecipeService.generateSQL(init.activity, init.dialect, status.engineParams);
        }

        return status;
    }

    private SyncRecipeStatus getBaseStatus_NT(StatusInitializer init, AuthCtx authCtx) throws Exception {
        // The transaction is closed by try-with-resources once the status is built, even when a
        // check throws.
        try(Transaction t = transactionService.beginRead()) {
            return fastStatusIgnorePartitions(init, authCtx);
        }
    }

    /**
     * The order is fixed. Engine statuses must exist before selectEngine can choose among them.
     * adjustEngineStatus and the dialect lookup both depend on the selected engine. Structure and
     * writability checks run last, on the completed status.
     */
    private SyncRecipeStatus fastStatusIgnorePartitions(StatusInitializer init, AuthCtx authCtx) throws Exception {
        SyncRecipeStatus status = new SyncRecipeStatus();

        // getEnginesStatus builds its own fake activity from the same recipe; this one is kept in
        // init for selection, dialect lookup and later SQL generation.
        init.activity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);

        // The cast assumes the recipe params are SyncRecipeParams; any other type throws
        // ClassCastException here.
        SyncRecipeParams params = (SyncRecipeParams) recipe.params;
        status.engineParams = params.engineParams;

        status.engines = getEnginesStatus(authCtx, params);

        performBasicCDEChecks(status, authCtx);

        // A non-null params.engineType is taken as the user's explicit choice and bypasses the
        // preference search inside selectEngine.
        status.selectedEngine = selectEngine(authCtx, init.activity, params.engineType, status.engines);

        visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Should not appear");

        // Only SQL-based engine statuses carry what getDialect needs, so the dialect is looked up
        // just for them.
        if (status.selectedEngine instanceof VisualSQLRecipesBaseService.SQLBasedEngineStatus) {
            init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());
        }

        performBasicStructureChecks(status, authCtx);

        recipesValidationService.checkTargetsAreWritable(init.activity);

        return status;
    }

    /**
     * Convenience overload that rebuilds the engine list from params before choosing, so each call
     * recomputes every compatibility check.
     */
    public RecipeEngineStatus selectEngine(AuthCtx authCtx, JobActivity activity, String userSelected, SyncRecipeParams params) throws Exception {
        List<RecipeEngineStatus> statusList = getEnginesStatus(authCtx, params);
        return selectEngine(authCtx, activity, userSelected, statusList);
    }

    /**
     * Builds one status per engine for the recipe's first input and first target. Only a dataset
     * target or a streaming endpoint target produces entries; any other target type gives an empty
     * list.
     */
    public List<RecipeEngineStatus> getEnginesStatus(AuthCtx authCtx, SyncRecipeParams params) throws Exception {
        List<RecipeEngineStatus> ret = new ArrayList<RecipeEngineStatus>();
        JobActivity activity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);
        // Assumes at least one source dataset; get(0) throws IndexOutOfBoundsException on an empty
        // list.
        Dataset inputDataset = ((FlowDataset) activity.getSubgraph().getSourceDatasets().get(0)).getMandatory(datasetsDAO);
        FlowComputable output = (FlowComputable) activity.getSubgraph().getTargets().get(0);

        if (output.getType() == FlowComputable.FCType.DATASET) {
            Dataset outputDataset = ((FlowDataset) activity.getSubgraph().getTargetsDatasets().get(0)).getMandatory(datasetsDAO);
            VisualSQLRecipesBaseService.AppConfig appConfig = visualRecipesService.getAppConfig(authCtx, recipe.projectKey);

            // The five generic engines come from the shared visual-recipe service and are
            // restricted below by redispatch and append rules.
            RecipeEngineStatus dss =  visualRecipesService.makeDSSBasedEngineStatus();
            RecipeEngineStatus hive = visualRecipesService.makeHiveEngineStatus(authCtx, activity, appConfig);
            RecipeEngineStatus impala = visualRecipesService.makeImpalaEngineStatus(authCtx, activity, appConfig);
            RecipeEngineStatus spark = visualRecipesService.makeSparkSQLEngineStatus(authCtx, recipe.projectKey);
            RecipeEngineStatus sql = visualRecipesService.makeSQLEngineStatus(authCtx, activity);
            ServiceUtils.EngineUsability engineResult = ServiceUtils.canFullSQL(authCtx, activity, datasetsDAO);
            // The SQL engine is only downgraded when it is still selectable, so a reason already
            // set by makeSQLEngineStatus is not overwritten by the full-SQL check.
            if (sql.isSelectable && !engineResult.canUse()) {
                sql.markAsNonSelectable(engineResult.getReason(), RecipeEngineStatus.WarningLevel.ERROR);
            }

            // With redispatch partitioning, every generic engine except DSS is marked as an error,
            // leaving DSS as the only generic choice.
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", hive, impala, spark, sql);
            }

            // The single output with the role "main" supplies the append flag used by several
            // engines below.
            SerializedRecipe.RecipeOutput ro = recipe.getSingleOutput("main");

            // In append mode Hive and Impala are always refused. Spark stays usable only when the
            // output has the Delta format type or the Iceberg dataset type; for example, a Delta
            // output in append mode keeps Spark selectable.
            if (ro.appendMode) {
                RecipeEngineStatus.setErrorStatus("Not compatible with append mode", hive, impala);
                if (!DeltaFormat.META.getType().equals(outputDataset.getFormatType()) &&  !IcebergDatasetMeta.INSTANCE.getType().equals(outputDataset.getType())) {
                    RecipeEngineStatus.setErrorStatus("Not compatible with append mode", spark);
                }
            }


            ret.add(dss);
            ret.add(hive);
            ret.add(impala);
            ret.add(spark);
            ret.add(sql);

            // Each direct engine follows one pattern: construct it, let its setCompatible helper
            // judge the input and output datasets, then apply the redispatch or append overrides
            // afterwards so those errors win over the helper's result.
            RecipeEngineStatus s3ToRedshift = new RecipeEngineStatus("S3_TO_REDSHIFT", "S3 to Redshift", null, null, "S3 to Redshift");
            s3ToRedshift.description = "Direct S3 to Redshift";
            S3ToRedshift.setCompatible(inputDataset, outputDataset, s3ToRedshift);
            if (ro.appendMode) {
                // For this engine append mode is the extra restriction; it is not marked for
                // redispatch partitioning in this method.
                s3ToRedshift.setStatus("Not compatible with append mode", RecipeEngineStatus.WarningLevel.ERROR);
            }
            ret.add(s3ToRedshift);

            RecipeEngineStatus redshiftToS3 = new RecipeEngineStatus("REDSHIFT_TO_S3", "Redshift to S3", null, null, "Redshift to S3");
            redshiftToS3.description = "Direct Redshift to S3";
            // This helper also receives the main output, so output settings can take part in the
            // compatibility decision.
            RedshiftToS3.setCompatible(inputDataset, outputDataset, redshiftToS3, ro);
            ret.add(redshiftToS3);

            RecipeEngineStatus azureBlobToSynapse = new RecipeEngineStatus("AZURE_TO_SQLSERVER", "Azure Blob Storage to Synapse Warehouse", null, null, "Azure Blob Storage to Synapse Warehouse");
            azureBlobToSynapse.description = "Direct Azure Blob Storage to Synapse Warehouse";
            // Synapse and Fabric share one helper and differ only in the dataset meta they check
            // against; both read the Synapse parameters from engineParams.
            AzureBlobToSynapse.setCompatible(BuiltinSQLDatasets.SYNAPSE_META, authCtx, inputDataset, outputDataset, azureBlobToSynapse, params.engineParams.synapseParams);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", azureBlobToSynapse);
            }
            ret.add(azureBlobToSynapse);

            RecipeEngineStatus azureBlobToFabric = new RecipeEngineStatus("AZURE_TO_FABRIC", "Azure Blob Storage to Fabric Warehouse", null, null, "Azure Blob Storage to Fabric Warehouse");
            azureBlobToFabric.description = "Direct Azure Blob Storage to Fabric Warehouse";
            AzureBlobToSynapse.setCompatible(BuiltinSQLDatasets.FABRIC_WAREHOUSE_META, authCtx, inputDataset, outputDataset, azureBlobToFabric, params.engineParams.synapseParams);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", azureBlobToFabric);
            }
            ret.add(azureBlobToFabric);

            RecipeEngineStatus gcsToBigQuery = new RecipeEngineStatus("GCS_TO_BIGQUERY", "GCS to BigQuery", null, null, "GCS to BigQuery");
            gcsToBigQuery.description = "Direct Google Cloud Storage to BigQuery";
            // Like REDSHIFT_TO_S3, this one gets the main output and is not marked for redispatch
            // partitioning here.
            GCSToBigQuery.setCompatible(inputDataset, outputDataset, gcsToBigQuery, ro);
            ret.add(gcsToBigQuery);

            RecipeEngineStatus teradataHadoop = new RecipeEngineStatus("TDCH", "TDCH ", null, null, "TDCH");
            // TDCH gets no redispatch override in this method, and it is absent from the fallback
            // order in selectEngine, so it is only picked when configured or chosen explicitly.
            TeradataHadoop.setCompatible(inputDataset, outputDataset, teradataHadoop);
            teradataHadoop.description = "Run with Teradata connector for Hadoop";
            ret.add(teradataHadoop);

            RecipeEngineStatus bigQueryToGcs = new RecipeEngineStatus("BIGQUERY_TO_GCS", "BigQuery to GCS", null, null, "BigQuery to GCS");
            bigQueryToGcs.description = "Direct BigQuery to Google Cloud Storage";
            BigQueryToGCS.setCompatible(inputDataset, outputDataset, bigQueryToGcs, ro);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", bigQueryToGcs);
            }
            ret.add(bigQueryToGcs);

            RecipeEngineStatus s3ToSnowflake = new RecipeEngineStatus("S3_TO_SNOWFLAKE", "S3 to Snowflake", null, null, "S3 to Snowflake");
            s3ToSnowflake.description = "Direct S3 to Snowflake";
            S3ToSnowflake.setCompatible(inputDataset, outputDataset, s3ToSnowflake);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", s3ToSnowflake);
            }
            ret.add(s3ToSnowflake);

            RecipeEngineStatus snowflakeToS3 = new RecipeEngineStatus("SNOWFLAKE_TO_S3", "Snowflake to S3", null, null, "Snowflake to S3");
            snowflakeToS3.description = "Direct Snowflake to S3";
            SnowflakeToS3.setCompatible(inputDataset, outputDataset, snowflakeToS3);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", snowflakeToS3);
            }
            ret.add(snowflakeToS3);

            RecipeEngineStatus wasbToSnowflake = new RecipeEngineStatus("WASB_TO_SNOWFLAKE", "WASB to Snowflake", null, null, "WASB to Snowflake");
            wasbToSnowflake.description = "Direct WASB to Snowflake";
            WASBToSnowflake.setCompatible(inputDataset, outputDataset, wasbToSnowflake);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", wasbToSnowflake);
            }
            ret.add(wasbToSnowflake);

            RecipeEngineStatus snowflakeToWASB = new RecipeEngineStatus("SNOWFLAKE_TO_WASB", "Snowflake to WASB", null, null, "Snowflake to WASB");
            snowflakeToWASB.description = "Direct Snowflake to WASB";
            SnowflakeToWASB.setCompatible(inputDataset, outputDataset, snowflakeToWASB);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", snowflakeToWASB);
            }
            ret.add(snowflakeToWASB);

            RecipeEngineStatus gcsToSnowflake = new RecipeEngineStatus("GCS_TO_SNOWFLAKE", "GCS to Snowflake", null, null, "GCS to Snowflake");
            gcsToSnowflake.description = "Direct GCS to Snowflake";
            // The Snowflake helpers for GCS take the auth context, unlike the S3 and WASB ones.
            GcsToSnowflake.setCompatible(authCtx, inputDataset, outputDataset, gcsToSnowflake);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", gcsToSnowflake);
            }
            ret.add(gcsToSnowflake);

            RecipeEngineStatus snowflakeToGcs = new RecipeEngineStatus("SNOWFLAKE_TO_GCS", "Snowflake to GCS", null, null, "Snowflake to GCS");
            snowflakeToGcs.description = "Direct Snowflake to GCS";
            SnowflakeToGcs.setCompatible(authCtx, inputDataset, outputDataset, snowflakeToGcs);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", snowflakeToGcs);
            }
            ret.add(snowflakeToGcs);

            RecipeEngineStatus azureToDatabricks = new RecipeEngineStatus("AZURE_TO_DATABRICKS", "Azure to Databricks", null, null, "Azure to Databricks");
            azureToDatabricks.description = "Direct Azure to Databricks";
            AzureBlobToDatabricks.setCompatible(authCtx, inputDataset, outputDataset, azureToDatabricks);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", azureToDatabricks);
            }
            ret.add(azureToDatabricks);

            RecipeEngineStatus databricksToAzure = new RecipeEngineStatus("DATABRICKS_TO_AZURE", "Databricks to Azure", null, null, "Databricks to Azure");
            databricksToAzure.description = "Direct Databricks to Azure";
            DatabricksToAzureBlob.setCompatible(authCtx, inputDataset, outputDataset, databricksToAzure);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", databricksToAzure);
            }
            ret.add(databricksToAzure);

            RecipeEngineStatus s3ToDatabricks = new RecipeEngineStatus("S3_TO_DATABRICKS", "AWS S3 to Databricks", null, null, "S3 to Databricks");
            s3ToDatabricks.description = "Direct AWS S3 to Databricks";
            S3ToDatabricks.setCompatible(inputDataset, outputDataset, s3ToDatabricks);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", s3ToDatabricks);
            }
            ret.add(s3ToDatabricks);

            RecipeEngineStatus databricksToS3 = new RecipeEngineStatus("DATABRICKS_TO_S3", " Databricks to AWS S3", null, null, "Databricks to S3");
            databricksToS3.description = "Direct Databricks to AWS S3";
            DatabricksToS3.setCompatible(authCtx, inputDataset, outputDataset, databricksToS3);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", databricksToS3);
            }
            ret.add(databricksToS3);

            RecipeEngineStatus dbvolumeToDatabricks = new RecipeEngineStatus("DBVOLUME_TO_DATABRICKS", "Databricks volume to Databricks", null, null, "Databricks volume to Databricks");
            dbvolumeToDatabricks.description = "Direct Databricks volume to Databricks";
            DatabricksVolumeToDatabricks.setCompatible(inputDataset, outputDataset, dbvolumeToDatabricks);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", dbvolumeToDatabricks);
            }
            ret.add(dbvolumeToDatabricks);

            RecipeEngineStatus s3ToTrino = new RecipeEngineStatus("S3_TO_TRINO", "S3 to Trino", null, null, "S3 to Trino");
            s3ToTrino.description = "Direct S3 to Trino";
            S3ToTrino.setCompatible(authCtx, inputDataset, outputDataset, s3ToTrino);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", s3ToTrino);
            }
            ret.add(s3ToTrino);

            RecipeEngineStatus azureToTrino = new RecipeEngineStatus("AZURE_TO_TRINO", "Azure to Trino", null, null, "Azure to Trino");
            azureToTrino.description = "Direct Azure to Trino";
            AzureToTrino.setCompatible(authCtx, inputDataset, outputDataset, azureToTrino);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", azureToTrino);
            }
            ret.add(azureToTrino);

            RecipeEngineStatus gcsToTrino = new RecipeEngineStatus("GCS_TO_TRINO", "GCS to Trino", null, null, "GCS to Trino");
            gcsToTrino.description = "Direct GCS to Trino";
            GcsToTrino.setCompatible(authCtx, inputDataset, outputDataset, gcsToTrino);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", gcsToTrino);
            }
            ret.add(gcsToTrino);

            RecipeEngineStatus trinoToS3 = new RecipeEngineStatus("TRINO_TO_S3", "Trino to S3", null, null, "Trino to S3");
            trinoToS3.description = "Direct Trino to S3";
            TrinoToS3.setCompatible(authCtx, inputDataset, outputDataset, trinoToS3);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", trinoToS3);
            }
            ret.add(trinoToS3);

            RecipeEngineStatus trinoToAzure = new RecipeEngineStatus("TRINO_TO_AZURE", "Trino to Azure", null, null, "Trino to Azure");
            trinoToAzure.description = "Direct Trino to Azure";
            TrinoToAzure.setCompatible(authCtx, inputDataset, outputDataset, trinoToAzure);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", trinoToAzure);
            }
            ret.add(trinoToAzure);

            RecipeEngineStatus trinoToGcs = new RecipeEngineStatus("TRINO_TO_GCS", "Trino to GCS", null, null, "Trino to GCS");
            trinoToGcs.description = "Direct Trino to GCS";
            TrinoToGcs.setCompatible(authCtx, inputDataset, outputDataset, trinoToGcs);
            if (recipe.redispatchPartitioning) {
                RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", trinoToGcs);
            }
            ret.add(trinoToGcs);

        } else if (output.getType() == FlowComputable.FCType.STREAMING_ENDPOINT) {
            // Streaming targets get a reduced list. Only DSS is explicitly made selectable; the
            // other three entries keep the constructor defaults and are not checked for
            // compatibility.
            RecipeEngineStatus dss =  new RecipeEngineStatus("DSS", "DSS", null, null, "DSS");
            dss.description = "Run on DSS";
            dss.isSelectable = true;
            ret.add(dss);
            ret.add(new RecipeEngineStatus("S3_TO_REDSHIFT", "S3 to Redshift", null, null, "S3 to Redshift"));
            ret.add(new RecipeEngineStatus("HIVE", "Hive", null, null, "Hive"));
            ret.add(new RecipeEngineStatus("SPARK", "Spark", null, null, "Spark"));
        }


        // Returns an empty list when the target is neither a dataset nor a streaming endpoint.
        return ret;
    }

    public RecipeEngineStatus selectEngine(AuthCtx authCtx, JobActivity activity, String userSelected, List<RecipeEngineStatus> statusList) throws IOException, DKUSecurityException {
        // Resolves the project-level engine preferences for this recipe type, giving both the
        // forbidden list and the preferred order.
        RecipeEnginesPreferenceConfig resolvedPrefs = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, null);
        Map<String, RecipeEngineStatus> enginesIndex = new HashMap<>();
        for (RecipeEngineStatus engine : statusList) {
            // Indexed by type so forbidden names can be found in one lookup; the entries are the
            // same objects as in statusList, so the changes below show up in the returned
            // statuses.
            enginesIndex.put(engine.type, engine);
        }

        // Mark forbidden engines as non-selectable
        List<String> forbiddenEngines = resolvedPrefs.getEffectiveForbidden(recipe.type);
        // Forbidden names with no matching engine are ignored.
        for (String forbidden : forbiddenEngines) {
            RecipeEngineStatus engine = enginesIndex.get(forbidden);
            if (engine != null) {
                engine.isSelectable = false;
                engine.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                engine.statusMessage = "Forbidden by configuration";
            }
        }

        // Forbidden marking happens first, so an explicitly chosen forbidden engine is still
        // returned, but it carries the error status set above.
        if (userSelected != null) {
            return RecipeEngineStatus.getByType(statusList, userSelected);
        }

        List<String> userSpecifiedPreference = resolvedPrefs.getEffectivePreference(recipe.type);
        // Configured preferences are reduced to types that exist in statusList; the fixed fallback
        // order is then appended, so a type may appear twice, which is harmless because the first
        // selectable match wins.
        userSpecifiedPreference = RecipeStatus.filterToActualEngines(userSpecifiedPreference, RecipeStatus.toEngineTypes(statusList));

        // Fallback order, tried after the configured preferences
        userSpecifiedPreference.add("S3_TO_REDSHIFT");
        userSpecifiedPreference.add("REDSHIFT_TO_S3");
        userSpecifiedPreference.add("S3_TO_SNOWFLAKE");
        userSpecifiedPreference.add("SNOWFLAKE_TO_S3");
        userSpecifiedPreference.add("WASB_TO_SNOWFLAKE");
        userSpecifiedPreference.add("SNOWFLAKE_TO_WASB");
        userSpecifiedPreference.add("GCS_TO_SNOWFLAKE");
        userSpecifiedPreference.add("SNOWFLAKE_TO_GCS");
        userSpecifiedPreference.add("AZURE_TO_DATABRICKS");
        userSpecifiedPreference.add("DATABRICKS_TO_AZURE");
        userSpecifiedPreference.add("S3_TO_DATABRICKS");
        userSpecifiedPreference.add("DATABRICKS_TO_S3");
        userSpecifiedPreference.add("DBVOLUME_TO_DATABRICKS");
        userSpecifiedPreference.add("AZURE_TO_TRINO");
        userSpecifiedPreference.add("TRINO_TO_AZURE");
        userSpecifiedPreference.add("S3_TO_TRINO");
        userSpecifiedPreference.add("TRINO_TO_S3");
        userSpecifiedPreference.add("GCS_TO_TRINO");
        userSpecifiedPreference.add("TRINO_TO_GCS");
        userSpecifiedPreference.add("AZURE_TO_SQLSERVER");
        userSpecifiedPreference.add("AZURE_TO_FABRIC");
        userSpecifiedPreference.add("GCS_TO_BIGQUERY");
        userSpecifiedPreference.add("BIGQUERY_TO_GCS");
        // The generic engines come after all direct transfers, so with no configured preference a
        // compatible direct engine beats SQL, DSS, Hive and Spark. IMPALA is not in this list and
        // is only picked when configured.
        userSpecifiedPreference.add("SQL");
        userSpecifiedPreference.add("DSS");
        userSpecifiedPreference.add("HIVE");
        userSpecifiedPreference.add("SPARK");

        // Finds the SQL entry, if any; the cast assumes it is SQL-based. The streaming branch has
        // no SQL entry, so sql stays null there.
        VisualSQLRecipesBaseService.SQLBasedEngineStatus sql = null;
        for (RecipeEngineStatus engine : statusList) {
            if (engine.type.equals("SQL")) {
                sql = (VisualSQLRecipesBaseService.SQLBasedEngineStatus) engine;
            }
        }

        // When the SQL engine is selectable, the SQL-able flavor of the activity's datasets
        // decides how early SQL may be tried.
        if (sql != null && sql.isSelectable) {
            DatasetInspector.SQLAbleFlavor sqlFlavor = ServiceUtils.getSQLAbleFlavor(authCtx, activity, datasetsDAO);
            // Unless the flavor is real SQL or Trino, move the SQL engine to the end of the preferences
            if (sqlFlavor != DatasetInspector.SQLAbleFlavor.REAL_SQL && sqlFlavor != DatasetInspector.SQLAbleFlavor.TRINO) {
                Set<String> sqlEnginePref = Sets.newHashSet("SQL");
                // removeAll drops every occurrence, configured and fallback alike, before one
                // append. For example, configured [SQL, SPARK] becomes [SQL, SPARK,
                // S3_TO_REDSHIFT, …, SQL, DSS, HIVE, SPARK], and with a flavor other than REAL_SQL
                // or TRINO it ends as [SPARK, S3_TO_REDSHIFT, …, DSS, HIVE, SPARK, SQL].
                userSpecifiedPreference.removeAll(sqlEnginePref);
                userSpecifiedPreference.add("SQL");
            }
        }

        // Picks the first type whose engine exists, is selectable and has warning level OK; a
        // selectable engine with any warning is skipped in favour of a later one.
        for (String type : userSpecifiedPreference) {
            RecipeEngineStatus res = RecipeStatus.getEngineByTypeAllowNonExisting(statusList, type);
            if (res != null && res.isSelectable && res.statusWarnLevel == RecipeEngineStatus.WarningLevel.OK) {
                // The chosen engine's label may be changed when the activity could fall back to
                // another engine at run time.
                ServiceUtils.alterSelectedEngineLabelIfFallbackMayHappen(activity, res);
                return res;
            }
        }

        // Should only happen when no engine is selectable
        return RecipeEngineStatus.getByType(statusList, "DSS");
    }
}
