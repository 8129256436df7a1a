/*
 * Helpers that add saved-model metadata to scored output, as four extra columns: saved model id,
 * model version, full model id and prediction time. The same ordered list of prefixed names drives
 * every path: schema columns, stream columns, per-row string values and constant SQL selects.
 * Callers rely on that order, since values and columns are matched by position. Partitioned models
 * get one metadata list or one full-model-id string per partition key.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKUDateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoringRecipeUtils {
    ///////////////////////
    // Model Metadata
    ///////////////////////
    public static class ModelMetadataUtils {
        /**
         * Every metadata column name gets this prefix, e.g. "smmd_" + "savedModelId" gives
         * "smmd_savedModelId".
         */
        private static String prefixColName = "smmd_";
        private static String savedModelIdColName = "savedModelId";
        private static String modelVersionColName = "modelVersion";
        private static String fullModelIdColName = "fullModelId";
        private static String predictionTimeColName = "predictionTime";
        private static String prefixedColName(String colName){
            return prefixColName + colName;
        }
        /**
         * Positions 0 to 3 are id, version, full id and time; other methods index into this list
         * by position, so reordering it mislabels columns.
         */
        private static List<String> colNames = Arrays.asList(prefixedColName(savedModelIdColName), prefixedColName(modelVersionColName), prefixedColName(fullModelIdColName), prefixedColName(predictionTimeColName));

        /**
         * The first three columns are strings and the last is a date, matching the order of
         * colNames.
         */
        public static List<SchemaColumn> getModelMetadataSchemaColumns() {
            List<SchemaColumn> columnsToAdd = new ArrayList<>();
            columnsToAdd.add(new SchemaColumn(colNames.get(0), Type.STRING));
            columnsToAdd.add(new SchemaColumn(colNames.get(1), Type.STRING));
            columnsToAdd.add(new SchemaColumn(colNames.get(2), Type.STRING));
            columnsToAdd.add(new SchemaColumn(colNames.get(3), Type.DATE));
            return columnsToAdd;
        }

        /**
         * Asks the factory for one column per metadata name, in colNames order, so it lines up
         * with getModelMetadata values.
         */
        public static List<Column> getModelMetadataColumns(StreamColumnFactory scf) {
            List<Column> modelMetadataColumns = new ArrayList<>();
            for(String col : colNames){
                modelMetadataColumns.add(scf.column(col));
            }
            return modelMetadataColumns;
        }

        /**
         * Values come out in colNames order, and the prediction time is the current UTC time
         * formatted as ISO when this method runs.
         */
        public static List<String> getModelMetadata(FullModelId fmi) {
            List<String> modelMetadata = new ArrayList<>();

            modelMetadata.add(fmi.getSavedModelID());
            modelMetadata.add(fmi.getSavedModelVersionID());
            modelMetadata.add(fmi.toString());
            modelMetadata.add(DKUDateUtils.isoFormatUTCNow());

            return modelMetadata;
        }

        /**
         * For each partition key, derives that partition's model id from the key and its version,
         * then builds the same four values as getModelMetadata. The timestamp is read separately
         * per partition, so entries can carry slightly different times.
         */
        public static Map<String, List<String>> getPartitionedModelMetadata(FullModelId basedModelFMI) throws IOException {
            Map<String, List<String>> partitionedModelMetadata = new HashMap<>();

            Map<String, String> partModelsNameAndVersion = basedModelFMI.getPartitionToVersion();

            for(Map.Entry<String, String> partition : partModelsNameAndVersion.entrySet()) {
                List<String> modelMetadata = new ArrayList<>();

                FullModelId partitionedModelFMI = basedModelFMI.getSMModelPartition(partition.getKey(), partition.getValue());
                modelMetadata.add(partitionedModelFMI.getSavedModelID());
                modelMetadata.add(partitionedModelFMI.getSavedModelVersionID());
                modelMetadata.add(partitionedModelFMI.toString());
                modelMetadata.add(DKUDateUtils.isoFormatUTCNow());

                partitionedModelMetadata.put(partition.getKey(), modelMetadata);
            }

            return partitionedModelMetadata;
        }

        /**
         * Same traversal as getPartitionedModelMetadata, but it keeps only each partition model's
         * full id string, keyed by partition.
         */
        public static Map<String, String> getPartitionedFMIs(FullModelId basedModelFMI) throws IOException {
            Map<String, String> partitionedFMIs = new HashMap<>();

            Map<String, String> partModelsNameAndVersion = basedModelFMI.getPartitionToVersion();

            for(Map.Entry<String, String> partition : partModelsNameAndVersion.entrySet()) {
                FullModelId partitionedModelFMI = basedModelFMI.getSMModelPartition(partition.getKey(), partition.getValue());
                partitionedFMIs.put(partition.getKey(), partitionedModelFMI.toString());
            }

            return partitionedFMIs;
        }

        /**
         * Returns the first metadata name, in colNames order, that already exists in the schema,
         * or null when none does. Callers can use it to detect a name clash.
         */
        public static String schemaIncludesModelMetadata(Schema schema){
            for(String col : colNames){
                if (schema.getColumn(col) != null)
                    return col;
            }
            return null;
        }

        /**
         * Appends the four metadata values as constant expressions, each aliased to its metadata
         * column name, so every scored row carries the same id, version and time.
         */
        public static void sqlAddModelMetadata(SelectQueryBuilder scoredSQB, FullModelId fmi){
            ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();
            scoredSQB.select(EBF.cst(fmi.getSavedModelID()), colNames.get(0));
            scoredSQB.select(EBF.cst(fmi.getSavedModelVersionID()), colNames.get(1));
            scoredSQB.select(EBF.cst(fmi.toString()), colNames.get(2));
            scoredSQB.select(EBF.cst(DKUDateUtils.isoFormatUTCNow()), colNames.get(3));
        }

        /**
         * Same four constant selects as the SelectQueryBuilder overload, applied to an outer query
         * that carries its own schema.
         */
        public static void sqlAddModelMetadata(SQLQueryWithSchema outerQuery, FullModelId fmi){
            ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();
            outerQuery.select(EBF.cst(fmi.getSavedModelID()), colNames.get(0));
            outerQuery.select(EBF.cst(fmi.getSavedModelVersionID()), colNames.get(1));
            outerQuery.select(EBF.cst(fmi.toString()), colNames.get(2));
            outerQuery.select(EBF.cst(DKUDateUtils.isoFormatUTCNow()), colNames.get(3));
        }
    }

}
