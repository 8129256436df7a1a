/*
 * Runs a saved prediction model inside Snowflake by packaging it as a Java user-defined function
 * and scoring the input table with one SQL statement. getQueryBunch stashes the single write
 * transaction, runs the callable built by getCallableSqlQuery, and restores the transaction in a
 * finally block. The callable computes the output schema and resolves the input table, then
 * buildQuery compiles the model into jars, builds a nested SELECT that calls the UDF on an OBJECT
 * of feature columns, and an outer SELECT that unpacks the result into output columns. Pre-queries
 * upload the jars and create the function; post-queries drop the function and remove the staged
 * files. The modelSuffix, fixed at construction, ties the function name, jar build and stage path
 * of one run together.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ScoringRecipeUtils;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.scoring.exports.snowflake.JarsBuilder;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.shaker.sql.FinalSchemaCaster;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.pipelines.MultiTargetRegressionPipelineImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SnowflakeJavaUDFPredictionRecipeSubrunner extends NonLoopingSQLEngineVisualRecipeRunner {
    private final FullModelId fmi;
    final TabularPredictionScoringRecipePayloadParams desc;
    private final Schema predictedColumns;
    /**
     * Twelve-character value from SecretKeyGenerator, made once per instance; it names the UDF,
     * the jar build and the stage subfolder, so the pre-, main and post-queries of one run all
     * refer to the same function and files.
     */
    private final String modelSuffix;


    /**
     * Rejects partitioned base models only; buildQuery throws an Error for the same case, so
     * callers can check here before building a subrunner.
     */
    public static boolean isModelSupported(FullModelId fmi) {
        if (fmi.isPartitionedBaseModel())
            return false;
        return true;
    }

    SnowflakeJavaUDFPredictionRecipeSubrunner(JobActivity activity, FullModelId fmi, Schema predictedColumns,
                                              TabularPredictionScoringRecipePayloadParams desc) {
        super(activity);
        this.fmi = fmi;
        this.predictedColumns = predictedColumns;
        this.desc = desc;

        this.modelSuffix = SecretKeyGenerator.generate(12);
    }


    @Override
    protected QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception {
        AuthCtx authCtx = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();

        this.sqlQueryIsCommentFree = true;
        this.sqlQueryMayContainUnionOrSelect = false;
        this.needExecutionPlan = false;

        final SingleWriteTransactionTransactionService.DetransactionalizedCallable<QueryBunch> callableSqlQuery = getCallableSqlQuery(authCtx, activity, desc, fmi, predictedColumns, conn);
        // The query is built outside the single write transaction; it is stashed here and restored
        // in finally even when building throws.
        SpringUtils.getBean(SingleWriteTransactionTransactionService.class).stashTheSingleTransaction();
        try {
            return callableSqlQuery.call_NT();
        } finally {
            SpringUtils.getBean(SingleWriteTransactionTransactionService.class).unstashTheSingleTransaction();
        }

    }


    /**
     * Dataset lookups and column selection run eagerly in the caller, while schema computation and
     * query building are deferred to the returned callable. Only the first source and the first
     * target dataset are used, and a CodedException is thrown when the input is neither SQL nor
     * Hive.
     */
    private SingleWriteTransactionTransactionService.DetransactionalizedCallable<QueryBunch> getCallableSqlQuery(AuthCtx auth, JobActivity activity, final TabularPredictionScoringRecipePayloadParams desc, final FullModelId fmi, Schema predictedColumns, final AbstractSQLConnection conn) throws Exception {
        logger.info("Generating SQL query for Snowflake prediction scoring");

        FlowDataset inputFDS = activity.getSubgraph().getSourceDatasets().get(0);
        final Dataset inputDataset = inputFDS.getMandatory(SpringUtils.getBean(DatasetsDAO.class));

        final Dataset outputDataset;
        if (!DatasetInspector.isSQLOrHive(inputDataset)) {
            throw new CodedException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Cannot use the SQL engine on a non-SQL dataset.");
        }

        if (activity.getSubgraph().getTargetsDatasets().isEmpty()) {
            outputDataset = null;
        } else {
            FlowDataset outputFDS = activity.getSubgraph().getTargetsDatasets().get(0);
            outputDataset = outputFDS.getMandatory(SpringUtils.getBean(DatasetsDAO.class));
        }

        List<Partition> inputPartitions = activity.getSubgraph().getSourcePartitions(inputFDS);

        // When filtering is on, this is the same list object as desc.keptInputColumns, so the
        // removals below also change the payload's list; otherwise it is a fresh list of every
        // input column name.
        final List<String> keptColumns;
        if (desc.filterInputColumns) {
            keptColumns = desc.keptInputColumns;
        } else {
            keptColumns = new ArrayList<>();
            for (SchemaColumn c: inputDataset.getSchema().columns) {
                keptColumns.add(c.getName());
            }
        }
        // Input columns whose name equals a predicted column are dropped so the prediction
        // replaces them; e.g. an input column named prediction with a regression model is removed
        // and only the UDF's prediction is selected. remove(String) drops only the first match.
        for (SchemaColumn predictedColumn : predictedColumns.getColumns()) {
            if (keptColumns.contains(predictedColumn.getName())) {
                logger.warn("Column " + predictedColumn.getName() + " will be overwritten by prediction, not keeping it");
                keptColumns.remove(predictedColumn.getName());
            }
        }

        final PredictionScoringRecipeSchemaComputer schemaComputer
                = (PredictionScoringRecipeSchemaComputer) PredictionRecipesMeta.SCORING_META.buildSchemaComputer(auth, activity);

        // The callable is run by getQueryBunch while the single write transaction is stashed
        return new SingleWriteTransactionTransactionService.DetransactionalizedCallable<QueryBunch>() {
            @Override
            public QueryBunch call_NT() throws Exception {
                // The payload is serialized to JSON and given to the scoring schema computer,
                // whose schema becomes the output schema below.
                schemaComputer.setPayload(JSON.json(desc));
                final Schema outputSchema = schemaComputer.getSchema_NT();

                final SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDataset, conn.getDialect(), null);
                // With no target dataset, a blank Dataset carries the computed schema so
                // buildQuery can still read outputDataset.getSchema().
                Dataset workingOutputDataset = (outputDataset == null) ? new Dataset() : outputDataset;
                workingOutputDataset.setSchema(outputSchema);
                QueryBunch queryBunch = buildQuery(fmi, inputDataset, inputPartitions, workingOutputDataset, keptColumns,  table, conn);
                logger.info("Generated query length=" + queryBunch.query.length());
                logger.info("Generated query: " + queryBunch.query);
                return queryBunch;
            }
        };
    }

    private QueryBunch buildQuery(FullModelId fmi,
                                  Dataset inputDataset, List<Partition> inputPartitions,
                                  Dataset outputDataset,
                                  List<String> columnsToKeep,
                                  SQLUtils.SQLTable table,
                                  AbstractSQLConnection connRaw
    ) throws Exception {
        File resources = fmi.getModelFolder().getAbsoluteFile();

        // load the scoring engine instructions
        Build.DssPipelineMeta meta = Build.pipelineMeta(resources.toURI().toURL());
        // meta.type drives the column-unpacking switch below, so a missing type fails before any
        // jar is compiled.
        if (meta.type == null) {
            throw new IOException("Failed to parse a valid type from the dss_pipeline_meta.json");
        }

        // write the .jar for the UDF
        File compilationFolder = FlowJobUtils.getTmpFolder("jar-compilation", "tmp");
        JarsBuilder jarsBuilder = new JarsBuilder(compilationFolder, fmi, this.modelSuffix);
        // The forced threshold is passed only when the payload overrides the model's threshold;
        // otherwise null.
        jarsBuilder.compileAndPackageJar(meta, getForcedClassifierThreshold());

        String functionName = "dssScoringRecipeRun" + this.modelSuffix;

        // ensure snowflake knows how to use the UDF jar
        SnowflakeConnection conn = (SnowflakeConnection) connRaw;
        String stage = conn.params.javaUDFStage;
        // A writable stage is required because the jars are PUT there and imported by CREATE
        // FUNCTION; a blank value fails before any SQL is generated.
        if (StringUtils.isBlank(stage)) {
            throw new IllegalArgumentException("Cannot use Java functions in Snowflake: you must specify a writable stage");
        }
        // Optional base path plus scoring-run-<suffix>, normalized by
        // PathUtils.makeLeadingNoTrailing; the PUT, IMPORTS and REMOVE statements all append this
        // path to the stage name.
        String runPathInStage = PathUtils.makeLeadingNoTrailing(StringUtils.defaultIfBlank(conn.params.javaUDFPathInStage, "") + "/scoring-run-" + this.modelSuffix);

        ResolvedPredictionPreprocessingParams rppp = (ResolvedPredictionPreprocessingParams) JSON.parseFile(new File(resources, "rpreprocessing_params.json"), ResolvedPredictionPreprocessingParams.class);
        List<String> featureColumns = new ArrayList<>();
        // Only features whose role is INPUT are passed to the UDF; other roles in the
        // preprocessing params are left out of the OBJECT.
        for (Map.Entry<String, FeaturePreprocessingParams> e : rppp.per_feature.entrySet()) {
            if (e.getValue().role == FeaturePreprocessingParams.Role.INPUT) {
                featureColumns.add(e.getKey());
            }
        }

        SelectQueryBuilder nestedQuery;

        // Kept as a guard, since isModelSupported already rejects partitioned base models.
        if(fmi.isPartitionedBaseModel()) {
            throw new Error("unsupported partitioned models");
        } else {
            nestedQuery = new SelectQueryBuilder();
            nestedQuery.select("*");
            nestedQuery.from(table, "data");

            // A partition filter is added only when partitions were requested and the input
            // dataset is partitioned; otherwise the whole table is scanned.
            if (inputPartitions != null && !inputPartitions.isEmpty() && inputDataset.getPartitioningSchema() != null
                    && inputDataset.getPartitioningSchema().isPartitioned()) {
                nestedQuery.where(ExpressionUtils.getPartitionFilterClause(inputDataset.getPartitioningSchema(), inputDataset, inputPartitions, conn.getDialect()));
            }
        }

        SQLQueryWithSchema outerQuery = new SQLQueryWithSchema();
        outerQuery.setDialect(conn.getDialect());

        // pack the feature columns into a single OBJECT passed to the UDF
        List<String> objectColumns = featureColumns.stream().map(featureColumn -> "'" + featureColumn.replace("\\", "\\\\").replace("'", "''") +  "', \"" + featureColumn.replace("\"", "\"\"") + "\"").collect(Collectors.toList());
        // The nested query selects every input column through * plus the UDF output as RESULT,
        // which the outer query reads.
        nestedQuery.select(EBF.expr(functionName + "( OBJECT_CONSTRUCT(" + StringUtils.join(objectColumns, ",") + ") )"), "RESULT");

        // transform the RESULT:value field into the corresponding columns
        switch (meta.type) {
            case REGRESSION:
                selectKeptColumns(outerQuery, columnsToKeep);
                outerQuery.select(EBF.expr("RESULT:value:prediction"), "prediction");
                break;
            case MULTI_TARGET_REGRESSION:
                selectKeptColumns(outerQuery, columnsToKeep);
                for(int i=0; i < meta.targets.length; i++) {
                    outerQuery.select(EBF.expr("RESULT:value:prediction[" + i + "]"), MultiTargetRegressionPipelineImpl.TargetPredictionColumnComputer.getMultiTargetPredictionColumnName(meta.targets[i]));
                }
                break;
            case CLASSIFICATION_ONLY:
                throw new Error("unsupported classif only");
            case BINARY_PROBABILISTIC:
            case MULTICLASS_PROBABILISTIC:
                selectKeptColumns(outerQuery, columnsToKeep);
                outerQuery.select(EBF.expr("RESULT:value:prediction"), "prediction");
                for(int i=0; i < meta.classes.length; i++) {
                    outerQuery.select(EBF.expr("RESULT:value:probabilities[" + i + "]"), "proba_" + meta.classes[i]);
                }
                break;
        }


        // Need to import model metadata?
        if (ScoringRecipeUtils.ModelMetadataUtils.schemaIncludesModelMetadata(outputDataset.getSchema()) != null) {
            ScoringRecipeUtils.ModelMetadataUtils.sqlAddModelMetadata(outerQuery, fmi);
        }


        outerQuery.from(nestedQuery, "__object");


        // The outer query takes a copy of the output schema; FinalSchemaCaster then casts the
        // selected expressions to the output column types and applies the insert casts before
        // rendering SQL in the connection's dialect.
        outerQuery.initWithSchema(outputDataset.getSchema().getCopy());

        String mainSQL = new FinalSchemaCaster().getCasted(outerQuery, outputDataset.getSchema())
                .applyInsertIntoCasts(outputDataset)
                .toSQL(conn.getDialect());

        // bootstrap the UDF via PUT @stage and a CREATE FUNCTION clause
        List<String> preQueries  = jarsBuilder.getFilesToUploadToSnowflake().stream().map(f -> String.format("PUT file://%s @%s%s/ AUTO_COMPRESS=false; \n", f.getAbsolutePath(), stage, runPathInStage)).collect(Collectors.toList());
        String imports = jarsBuilder.getFilesToUploadToSnowflake().stream().map(f -> String.format("'@%s%s/%s'", stage, runPathInStage, f.getName())).collect(Collectors.joining(","));
        // The function takes and returns OBJECT, matching the OBJECT_CONSTRUCT argument and the
        // RESULT:value paths above; its handler is snowflakePredictObject on the generated class.
        preQueries.add(String.format("CREATE FUNCTION %s (input OBJECT) returns OBJECT LANGUAGE JAVA RUNTIME_VERSION = '17' IMPORTS = (%s) HANDLER='%s.snowflakePredictObject';\n", functionName, imports, jarsBuilder.getClassFullyQualifiedName()));

        QueryBunch queryBunch = new QueryBunch();
        queryBunch.preQueries = preQueries;
        // cleanup
        queryBunch.postQueries.add(String.format("DROP FUNCTION %s (OBJECT);\n", functionName));
        queryBunch.postQueries.add(String.format("REMOVE @%s%s;\n", stage, runPathInStage));
        queryBunch.query = mainSQL;
        return queryBunch;
    }

    /**
     * Each name is quoted as an identifier with inner double quotes doubled and aliased with the
     * raw name, so the output column keeps its original spelling.
     */
    private static void selectKeptColumns(SQLQueryWithSchema query, List<String> columns) {
        for (String column : columns) {
            query.select(EBF.expr("\"" + column.replace("\"", "\"\"") + "\""), column);
        }
    }

    /**
     * Null unless overrideModelSpecifiedThreshold is set, in which case forcedClassifierThreshold
     * is boxed and returned.
     */
    private Double getForcedClassifierThreshold() {
        return desc.overrideModelSpecifiedThreshold ? desc.forcedClassifierThreshold : null;
    }

    private static ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();



}
