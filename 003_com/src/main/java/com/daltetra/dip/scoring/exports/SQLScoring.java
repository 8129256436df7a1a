/*
 * Generates SQL that scores a saved model's input table inside the database, and serves that SQL
 * as a plain-text export. buildQuery and buildClusteringQuery read the model folder's resolved
 * preprocessing parameters and pipeline metadata. The query is built in stages: an input SELECT,
 * optionally filtered to partitions, then a preprocessing subquery, then an algorithm-specific
 * prediction or clustering SELECT. Model metadata columns are added when needed, a wrapper sets
 * the output-schema column order, and FinalSchemaCaster casts everything to the output dataset.
 * Partitioned base models get a UNION with one such branch per partition model, plus a branch for
 * the remaining rows with null outputs. The writer instance does not build SQL itself: it calls
 * the injected callable each time writeTo runs.
 */
package com.daltetra.dip.scoring.exports;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelVersioning;
import com.daltetra.dip.analysis.ml.ScoringRecipeUtils;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.shaker.sql.FinalSchemaCaster;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.CombinedSelectQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClusteringPipeline;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.RegressionPipeline;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Export writer whose query text is produced lazily: the constructor only stores the model id, the
 * file name and the callable, so any failure while building the query appears at write time, not
 * at construction.
 */
public class SQLScoring implements ScoringExporter.ScoringWriter {

    /**
     * Returned by getContentType, because the export is the raw SQL text.
     */
    public static final String CONTENT_TYPE = "text/plain";

    private final FullModelId fullModelId;
    String filename;
    /**
     * Invoked once per writeTo call. Each write therefore recomputes the query rather than reusing
     * an earlier result.
     */
    SingleWriteTransactionTransactionService.DetransactionalizedCallable<String> queryCallable;

    public SQLScoring(FullModelId fullModelId, String filename, SingleWriteTransactionTransactionService.DetransactionalizedCallable<String> queryCallable) {
        this.fullModelId = fullModelId;
        this.filename = filename;
        this.queryCallable = queryCallable;
    }

    @Override
    public CompatibilityWithReason getCompatibility() throws IOException {
        // Rebuilds the model details on every call, so it can throw IOException if the model
        // folder cannot be read.
        return ScoringExporter.makeModelDetails(fullModelId).sqlCompatibility;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public void writeTo(OutputStream os) throws Exception {
        // No charset is given, so the JVM default charset encodes the SQL.
        OutputStreamWriter writer = new OutputStreamWriter(os);
        writer.write(queryCallable.call_NT());
        // Closing flushes the buffered text, and OutputStreamWriter.close also closes the caller's
        // stream, so the stream cannot be written after this returns.
        writer.close();
    }

    @Override
    public String makeFileName() {
        return filename;
    }

    /**
     * Entry point for prediction models. sm is only used on the partitioned path and
     * inputPartitions only on the non-partitioned one. forcedClassifierThreshold reaches only
     * binary probabilistic pipelines on the non-partitioned path. The model folder must contain
     * rpreprocessing_params.json and readable pipeline metadata.
     */
    public static String buildQuery(FullModelId fmi, SavedModel sm, Dataset inputDataset, List<Partition> inputPartitions, Dataset outputDataset, List<String> columnsToKeep, SQLUtils.SQLTable table, SQLDialect dialect, Double forcedClassifierThreshold) throws IOException, CodedException {
        File resources = fmi.getModelFolder().getAbsoluteFile();

        // The parsed object is later passed where
        // ResolvedSingleTargetPredictionPreprocessingParams is expected, so the classical params
        // type must be a subtype of it.
        ResolvedClassicalPredictionPreprocessingParams rppp = (ResolvedClassicalPredictionPreprocessingParams) JSON.parseFile(new File(resources, "rpreprocessing_params.json"), ResolvedClassicalPredictionPreprocessingParams.class);

        // Only features whose role is INPUT become feature columns, in the iteration order of
        // per_feature. A feature with any other role is still described by rppp but is not listed
        // here.
        List<String> featureColumns = new ArrayList<>();
        for (Map.Entry<String, FeaturePreprocessingParams> e : rppp.per_feature.entrySet()) {
            if (e.getValue().role == FeaturePreprocessingParams.Role.INPUT) {
                featureColumns.add(e.getKey());
            }
        }

        Build.DssPipelineMeta meta = Build.pipelineMeta(resources.toURI().toURL());

        // getResultQWS switches on meta.type, so a null type is rejected here with a clear message
        // rather than failing inside query generation.
        if (meta.type == null) {
            throw new IOException("Failed to parse a valid type from the dss_pipeline_meta.json");
        }

        // Partitioned base models score each partition with its own sub-model, so they need the
        // UNION-based dispatch instead of a single scored query.
        if (fmi.isPartitionedBaseModel()) {
            return getPartitionedDispatchQuery(fmi, sm, inputDataset, outputDataset, columnsToKeep, table, dialect, rppp, featureColumns);
        } else {
            return getNonPartitionedDispatchQuery(fmi, inputDataset, inputPartitions, outputDataset, columnsToKeep, table, dialect, resources, rppp, featureColumns, meta, forcedClassifierThreshold);
        }
    }

    /**
     * Builds the outer SELECT over the scored query. Shared column names take the preprocessed
     * query's column definition. Preprocessed columns that are absent from the output schema are
     * not added, because of the hasColumn check.
     */
    private static SQLQueryWithSchema wrapScoredQuery(SelectQueryBuilder scoredSQB, SQLQueryWithSchema preprocessedQWS, Schema outputSchema, SQLDialect dialect) {
        // we re-add the preprocessed columns to the scored columns, but ensure we maintain the order from the output schema and not from the concatenation of the two schemas
        Schema resultSchema = outputSchema.getCopy();
        for (SchemaColumn preprocessedColumn : preprocessedQWS.getCurrentSchema().getColumns()) {
            if (outputSchema.hasColumn(preprocessedColumn.getName())) {
                resultSchema.updateOrAddColumn(preprocessedColumn);
            }
        }

        SQLQueryWithSchema resultQWS = new SQLQueryWithSchema();
        resultQWS.setDialect(dialect);
        // The scored builder becomes a subquery aliased "result"; resultSchema then describes what
        // the outer query exposes.
        resultQWS.from(scoredSQB, "result");
        resultQWS.initWithSchema(resultSchema);
        return resultQWS;
    }

    /**
     * Produces SELECT * over the source table aliased "data", carrying the input dataset's schema.
     */
    private static SQLQueryWithSchema getInputQWS(Dataset inputDataset, List<Partition> inputPartitions, SQLUtils.SQLTable table, SQLDialect dialect) {
        SQLQueryWithSchema inputQWS = new SQLQueryWithSchema();
        inputQWS.setDialect(dialect);
        inputQWS.select("*");
        inputQWS.from(table, "data");

        // Filtering happens only when partitions were requested and the dataset is actually
        // partitioned. A null or empty list, or an unpartitioned dataset, scans every row.
        if (inputPartitions != null && !inputPartitions.isEmpty() && inputDataset.getPartitioningSchema() != null && inputDataset.getPartitioningSchema().isPartitioned()) {
            inputQWS.where(ExpressionUtils.getPartitionFilterClause(inputDataset.getPartitioningSchema(), inputDataset, inputPartitions, dialect));
        }

        inputQWS.initWithSchema(inputDataset.getSchema());
        return inputQWS;
    }

    /**
     * Clustering counterpart of buildQuery. It has no partitioned-model dispatch and no classifier
     * threshold, and otherwise follows the same input, preprocess, score, cast sequence.
     */
    public static String buildClusteringQuery(FullModelId fmi, Dataset inputDataset, List<Partition> inputPartitions, Dataset outputDataset, List<String> columnsToKeep, SQLUtils.SQLTable table, SQLDialect dialect) throws IOException, CodedException {
        File resources = fmi.getModelFolder().getAbsoluteFile();

        ResolvedClusteringPreprocessingParams rppp = (ResolvedClusteringPreprocessingParams) JSON.parseFile(new File(resources, "rpreprocessing_params.json"), ResolvedClusteringPreprocessingParams.class);

        List<String> featureColumns = new ArrayList<>();
        for (Map.Entry<String, FeaturePreprocessingParams> e : rppp.per_feature.entrySet()) {
            if (e.getValue().role == FeaturePreprocessingParams.Role.INPUT) {
                featureColumns.add(e.getKey());
            }
        }

        Build.DssPipelineMeta meta = Build.pipelineMeta(resources.toURI().toURL());

        if (meta.type == null) {
            throw new IOException("Failed to parse a valid type from the dss_pipeline_meta.json");
        }

        URL resourcesURL = resources.toURI().toURL();

        SQLQueryWithSchema preparedQWS = getInputQWS(inputDataset, inputPartitions, table, dialect);
        SQLQueryWithSchema resultQWS = getClusteringResultQWS(meta, preparedQWS, inputDataset, outputDataset.getSchema(), columnsToKeep, dialect, resourcesURL, rppp, featureColumns, fmi);

        // Casting to the output schema, then adding the casts required for an insert into
        // outputDataset, makes the final SELECT line up with the target table before it is
        // rendered in the dialect.
        return new FinalSchemaCaster().getCasted(resultQWS, outputDataset.getSchema()).applyInsertIntoCasts(outputDataset).toSQL(dialect);
    }

    private static SQLQueryWithSchema getClusteringResultQWS(Build.DssPipelineMeta meta, SQLQueryWithSchema preprocessedQWS, Dataset inputDataset, Schema outputSchema, List<String> columnsToKeep, SQLDialect dialect, URL resourcesURL, ResolvedClusteringPreprocessingParams rppp, List<String> featureColumns, FullModelId fmi) throws IOException {
        // A random, dialect-safe alias for the preprocessed subquery avoids name clashes with the
        // source table or other subqueries.
        String preprocessedTemporaryTableName = dialect.getSafeRandomTemporaryTableName("preprocessed");

        // Clustering always passes 0.0 as the unrecorded value to preprocessing; there is no
        // per-algorithm override here, unlike the prediction path.
        Double unrecordedValue = 0.0;

        ClusteringPipeline pipe = Build.clusteringPipeline(resourcesURL, meta);
        SQLPreprocessing.SelectWithSchema prep = SQLPreprocessing.preprocessingQuery(dialect, inputDataset, pipe.getPreprocessing(), rppp, preprocessedQWS.subQuery(preprocessedTemporaryTableName), featureColumns, columnsToKeep, unrecordedValue);
        SelectQueryBuilder scoredSQB = SQLClustering.cluster(pipe, dialect, prep);

        // A non-null result means the output schema expects model metadata columns, so they are
        // appended to the scored select; otherwise the select is left unchanged.
        if (ScoringRecipeUtils.ModelMetadataUtils.schemaIncludesModelMetadata(outputSchema) != null) {
            ScoringRecipeUtils.ModelMetadataUtils.sqlAddModelMetadata(scoredSQB, fmi);
        }

        return wrapScoredQuery(scoredSQB, preprocessedQWS, outputSchema, dialect);
    }

    private static String getNonPartitionedDispatchQuery(FullModelId fmi, Dataset inputDataset, List<Partition> inputPartitions, Dataset outputDataset, List<String> columnsToKeep, SQLUtils.SQLTable table, SQLDialect dialect, File resources, ResolvedSingleTargetPredictionPreprocessingParams rppp, List<String> featureColumns, Build.DssPipelineMeta meta, Double forcedClassifierThreshold) throws IOException, CodedException {
        URL resourcesURL = resources.toURI().toURL();

        SQLQueryWithSchema preparedQWS = getInputQWS(inputDataset, inputPartitions, table, dialect);
        SQLQueryWithSchema resultQWS = getResultQWS(meta, preparedQWS, inputDataset, outputDataset.getSchema(), columnsToKeep, dialect, resourcesURL, rppp, featureColumns, fmi, forcedClassifierThreshold);

        return new FinalSchemaCaster().getCasted(resultQWS, outputDataset.getSchema()).applyInsertIntoCasts(outputDataset).toSQL(dialect);
    }

    private static SQLQueryWithSchema getResultQWS(Build.DssPipelineMeta meta, SQLQueryWithSchema preprocessedQWS,
                                                   Dataset inputDataset, Schema outputSchema,
                                                   List<String> columnsToKeep, SQLDialect dialect, URL resourcesURL,
                                                   ResolvedSingleTargetPredictionPreprocessingParams rppp, List<String> featureColumns,
                                                   FullModelId fmi, Double forcedClassifierThreshold) throws IOException {
        // If meta.type matches none of the four cases below, this empty builder is what gets
        // wrapped.
        SelectQueryBuilder scoredSQB = new SelectQueryBuilder();

        String preprocessedTemporaryTableName = dialect.getSafeRandomTemporaryTableName("preprocessed");

        // Model details provide the algorithm and the XGBoost settings that decide how missing and
        // unrecorded values are encoded.
        ClassicalPredictionModelDetails details = PredictionResultsReader.makeDetails(fmi);

        // Defaults for every algorithm: no missing-value marker, and 0.0 for unrecorded values
        // during preprocessing.
        Double missingValue = null;
        Double unrecordedValue = 0.0;

        int sourceDssVersion = ModelVersioning.getSourceDssVersion(fmi.getModelFolder());
        switch (details.modeling.algorithm) {
            case XGBOOST_CLASSIFICATION:
            case XGBOOST_REGRESSION:
                // XGBoost uses its configured missing marker only when impute_missing is set and
                // the input is dense. Example: impute_missing true, dense input, missing -999
                // gives -999.0; sparse input gives null.
                missingValue = (details.modeling.xgboost_grid.impute_missing && !details.iperf.modelInputIsSparse) ? Double.valueOf(details.modeling.xgboost_grid.missing) : null;
                // For models from a source version at or above 134_00, unrecorded values share the
                // missing marker. For example, 13500 turns unrecordedValue into -999.0 (or null),
                // while 13300 keeps 0.0.
                if (sourceDssVersion >= 134_00) {
                    unrecordedValue = missingValue;
                }
                break;
            default:
                // Missing value can be null with other algos
                break;
        }

        // Each builder wraps the preprocessed input in a subquery under the random alias and
        // applies its pipeline. Only the binary probabilistic case receives
        // forcedClassifierThreshold.
        switch (meta.type) {
            case REGRESSION:
                scoredSQB = buildRegressionQuery(resourcesURL, meta, rppp, preprocessedQWS.subQuery(preprocessedTemporaryTableName), featureColumns, columnsToKeep, dialect, inputDataset, unrecordedValue, missingValue);
                break;
            case CLASSIFICATION_ONLY:
                scoredSQB = buildClassificationQuery(resourcesURL, meta, rppp, preprocessedQWS.subQuery(preprocessedTemporaryTableName), featureColumns, columnsToKeep, dialect, inputDataset, unrecordedValue, missingValue);
                break;
            case BINARY_PROBABILISTIC:
                scoredSQB = buildBinaryQuery(resourcesURL, meta, rppp, preprocessedQWS.subQuery(preprocessedTemporaryTableName), featureColumns, columnsToKeep, dialect, inputDataset, forcedClassifierThreshold, unrecordedValue, missingValue);
                break;
            case MULTICLASS_PROBABILISTIC:
                scoredSQB = buildMulticlassQuery(resourcesURL, meta, rppp, preprocessedQWS.subQuery(preprocessedTemporaryTableName), featureColumns, columnsToKeep, dialect, inputDataset, unrecordedValue, missingValue);
                break;
            default:
                break;
        }

        if (ScoringRecipeUtils.ModelMetadataUtils.schemaIncludesModelMetadata(outputSchema) != null) {
            ScoringRecipeUtils.ModelMetadataUtils.sqlAddModelMetadata(scoredSQB, fmi);
        }

        return wrapScoredQuery(scoredSQB, preprocessedQWS, outputSchema, dialect);
    }

    private static String getPartitionedDispatchQuery(FullModelId fmi, SavedModel sm, Dataset inputDataset, Dataset outputDataset, List<String> columnsToKeep, SQLUtils.SQLTable table, SQLDialect dialect, ResolvedSingleTargetPredictionPreprocessingParams rppp, List<String> featureColumns) throws IOException, CodedException {
        // Every partition branch and the final unmatched-rows branch are added to this combined
        // query, and each branch is cast to the output schema first.
        CombinedSelectQueryBuilder union = CombinedSelectQueryBuilder.newUnion(false);
        Set<Map.Entry<String, URL>> partitions = fmi.getPartitionModelUrls().entrySet();

        // This query selects every input column plus a typed NULL for each output-only column,
        // such as predictions. It receives the negation of every partition condition, so that it
        // yields the rows the partition models do not score.
        SQLQueryWithSchema unmatchedPartitionsQuery = new SQLQueryWithSchema();
        unmatchedPartitionsQuery.setDialect(dialect);
        String temporaryUnmatchedEntriesTableName = dialect.getSafeRandomTemporaryTableName("data");

        List<String> inputColumns = inputDataset.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toList());
        // Output columns already present in the input are passed through as they are; only the
        // others need a NULL placeholder.
        List<SchemaColumn> missingOutputColumns = outputDataset.getSchema().columns.stream().filter(sc -> !inputColumns.contains(sc.getName())).collect(Collectors.toList());

        inputColumns.forEach(inputColumn -> unmatchedPartitionsQuery.select(inputColumn));
        missingOutputColumns.forEach(missingOutputColumn -> unmatchedPartitionsQuery.select(new ExpressionBuilder.ExpressionBuilderFactory().nullValue(missingOutputColumn.getType(), 1), missingOutputColumn.getName()));
        unmatchedPartitionsQuery.from(table, temporaryUnmatchedEntriesTableName);

        for (Map.Entry<String, URL> partitionToURL : partitions) {
            // A fresh alias for each partition keeps the union branches from clashing on table
            // names.
            String temporaryTableName = dialect.getSafeRandomTemporaryTableName("data");

            String partitionName = partitionToURL.getKey();
            URL partitionURl = partitionToURL.getValue();

            // The identifier is interpreted with the saved model's partitioning schema, not the
            // input dataset's, so partition names must follow the model's partitioning.
            Partition partition = PartitionFactory.fromIdentifier(sm.getPartitioningSchema(), partitionName);

            URL partitionModelURL = fmi.getPartitionModelUrls().get(partitionName);

            // Each partition model has its own pipeline metadata, and unlike the root metadata its
            // type is not checked for null here.
            Build.DssPipelineMeta partMeta = Build.pipelineMeta(partitionURl);

            SQLQueryWithSchema preprocessedQWS = new SQLQueryWithSchema();
            preprocessedQWS.setDialect(dialect);
            preprocessedQWS.select("*");
            preprocessedQWS.from(table, temporaryTableName);

            // The same condition both selects this partition's rows for its model and excludes
            // them from the unmatched branch, so a row matching one partition is kept out of the
            // unmatched branch.
            ExpressionBuilder condition = ExpressionUtils.getPartitionFilterClause(sm.getPartitioningSchema(), inputDataset, partition, dialect);
            preprocessedQWS.where(condition);
            unmatchedPartitionsQuery.where(condition.not());

            preprocessedQWS.initWithSchema(inputDataset.getSchema());

            // Scoring uses the partition's own model id and URL. No threshold is forwarded: null
            // is passed regardless of forcedClassifierThreshold.
            SQLQueryWithSchema resultQWS = getResultQWS(partMeta, preprocessedQWS, inputDataset, outputDataset.getSchema(), columnsToKeep, dialect, partitionModelURL, rppp, featureColumns, fmi.getModelPartition(partitionToURL.getKey()), null);

            // Reset on every iteration, so the unmatched query ends up with the last partition's
            // result schema before it is cast.
            unmatchedPartitionsQuery.initWithSchema(resultQWS.getCurrentSchema());

            String temporaryCastedTableName = dialect.getSafeRandomTemporaryTableName("casted");

            // Casting each branch to the output schema gives all union members the same columns
            // and types, in the same order.
            union.add(new FinalSchemaCaster().getCasted(resultQWS, outputDataset.getSchema()).applyInsertIntoCasts(outputDataset).subQuery(temporaryCastedTableName));
        }

        String temporaryCastedTableName = dialect.getSafeRandomTemporaryTableName("casted");
        // The unmatched-rows branch is appended last, after every partition branch has added its
        // negated condition.
        union.add(new FinalSchemaCaster().getCasted(unmatchedPartitionsQuery, outputDataset.getSchema()).applyInsertIntoCasts(outputDataset).subQuery(temporaryCastedTableName));

        return union.toSQL(dialect);
    }

    /**
     * Builds the regression pipeline from the model resources, preprocesses with unrecordedValue,
     * then predicts with missingValue as the marker passed to SQLPrediction.
     */
    static SelectQueryBuilder buildRegressionQuery(URL resourcesURL, Build.DssPipelineMeta meta,
                                                   ResolvedPredictionPreprocessingParams rppp,
                                                   SelectQueryBuilder data,
                                                   List<String> featureColumns,
                                                   List<String> columnsToKeep, SQLDialect dialect,
                                                   Dataset inputDataset, Double unrecordedValue,
                                                   Double missingValue) throws IOException {
        RegressionPipeline pipe = Build.regressionPipeline(resourcesURL, meta);
        SQLPreprocessing.SelectWithSchema prep = SQLPreprocessing.preprocessingQuery(dialect,
                inputDataset, pipe.getPreprocessing(), rppp, data, featureColumns, columnsToKeep, unrecordedValue);
        return SQLPrediction.regression(pipe, prep, missingValue);
    }

    /**
     * Non-probabilistic classification: same preprocessing step as regression, with prediction
     * produced by SQLPrediction.classification.
     */
    static SelectQueryBuilder buildClassificationQuery(URL resourcesURL,
                                                       Build.DssPipelineMeta meta,
                                                       ResolvedPredictionPreprocessingParams rppp,
                                                       SelectQueryBuilder data,
                                                       List<String> featureColumns,
                                                       List<String> columnsToKeep, SQLDialect dialect,
                                                       Dataset inputDataset, Double unrecordedValue, Double missingValue) throws IOException {
        NonProbabilisticClassificationPipeline pipe = Build.nonProbabilisticClassificationPipeline(resourcesURL, meta);
        SQLPreprocessing.SelectWithSchema prep = SQLPreprocessing.preprocessingQuery(dialect,
                inputDataset, pipe.getPreprocessing(), rppp, data, featureColumns, columnsToKeep, unrecordedValue);
        return SQLPrediction.classification(pipe, dialect, prep, missingValue);
    }

    static SelectQueryBuilder buildBinaryQuery(URL resourcesURL,
                                               Build.DssPipelineMeta meta,
                                               ResolvedPredictionPreprocessingParams rppp,
                                               SelectQueryBuilder data,
                                               List<String> featureColumns,
                                               List<String> columnsToKeep, SQLDialect dialect,
                                               Dataset inputDataset, Double forcedClassifierThreshold, Double unrecordedValue, Double missingValue) throws IOException {
        // The forced threshold is given to the pipeline builder; a null value is passed through
        // unchanged.
        BinaryProbabilisticPipeline pipe = Build.binaryProbabilisticPipeline(resourcesURL, meta, forcedClassifierThreshold);
        SQLPreprocessing.SelectWithSchema prep = SQLPreprocessing.preprocessingQuery(dialect, inputDataset, pipe.getPreprocessing(), rppp, data, featureColumns, columnsToKeep, unrecordedValue);
        return SQLPrediction.classification(pipe, dialect, prep, missingValue);
    }

    /**
     * Multiclass scoring, followed by a pass that guarantees one probability column per target
     * class.
     */
    static SelectQueryBuilder buildMulticlassQuery(URL resourcesURL,
                                                   Build.DssPipelineMeta meta,
                                                   ResolvedSingleTargetPredictionPreprocessingParams rppp,
                                                   SelectQueryBuilder data,
                                                   List<String> featureColumns,
                                                   List<String> columnsToKeep, SQLDialect dialect,
                                                   Dataset inputDataset, Double unrecordedValue, Double missingValue) throws IOException {
        MulticlassProbabilisticPipeline pipe = Build.multiclassProbabilisticPipeline(resourcesURL, meta);
        SQLPreprocessing.SelectWithSchema prep = SQLPreprocessing.preprocessingQuery(dialect, inputDataset, pipe.getPreprocessing(), rppp, data, featureColumns, columnsToKeep, unrecordedValue);
        SelectQueryBuilder scoredSQB = SQLPrediction.classification(pipe, dialect, prep, missingValue);
        addPotentiallyMissingProbabilityColumns(scoredSQB, rppp.target_remapping);
        return scoredSQB;
    }

    /**
     * For each remapped target value, a column named "proba_" plus its source value is expected.
     * Any such column the prediction select lacks is added as the constant 0.0. Example: classes
     * a, b and c with only proba_a and proba_b selected yields an extra proba_c = 0.0.
     */
    private static void addPotentiallyMissingProbabilityColumns(SelectQueryBuilder scoredSQB, List<PredictionPreprocessingParams.MappingValue> targetRemapping) {
        List<String> selectedNames = scoredSQB.getSelectedNames();
        for (PredictionPreprocessingParams.MappingValue targetValue : targetRemapping) {
            String expectedProbaColumn = "proba_" + targetValue.sourceValue;
            if (!selectedNames.contains(expectedProbaColumn)) {
                ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();
                scoredSQB.select(EBF.cst(Double.valueOf(0.0)), expectedProbaColumn);
            }
        }
    }

}
