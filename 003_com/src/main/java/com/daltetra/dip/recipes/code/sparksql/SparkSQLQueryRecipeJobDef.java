/*
 * Holds the data for one Spark SQL query job: input refs and read params, the statements split
 * into pre-queries, per-output queries and post-queries, and schema and metastore flags. Fields
 * are public and mutable, and the lists start empty so builders can add to them directly.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.output.Output;
import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.InputDatasetsReadParams;

import java.util.ArrayList;
import java.util.List;

public class SparkSQLQueryRecipeJobDef {
    public List<FlowDatasetRef> inputs = new ArrayList<>();

    /**
     * Pre- and post-queries are shared by all outputs rather than kept per output.
     */
    public List<String> preQueries = new ArrayList<>();
    public List<SparkSQLQueryRecipeOutputDef> outputs = new ArrayList<>();
    public List<String> postQueries = new ArrayList<>();

    public boolean writeSchema;

    public boolean useGlobalMetastore;
    /**
     * Filled only when useGlobalMetastore is set; the builder stores an empty string when it finds
     * no database.
     */
    public String metastoreDatabase;

    public InputDatasetsReadParams readParams = new InputDatasetsReadParams();

    /**
     * One output target: dataset full name, target partition id, the select query for it, and its
     * write mode.
     */
    public static class SparkSQLQueryRecipeOutputDef {
        public String outputFullName;
        public String outputPartition;
        public String sqlQuery;
        public Output.WriteMode writeMode;

        public SparkSQLQueryRecipeOutputDef(String outputFullName, String outputPartition, String sqlQuery, Output.WriteMode writeMode) {
            this.outputFullName = outputFullName;
            this.outputPartition = outputPartition;
            this.sqlQuery = sqlQuery;
            this.writeMode = writeMode;
        }
    }
}
