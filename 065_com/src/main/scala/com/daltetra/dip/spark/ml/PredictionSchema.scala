/*
 * Mixins providing transformSchema: each keeps the input fields in order and appends output
 * columns, either a double prediction, a prediction plus probability, or an integer cluster
 * column.
 */
package com.daltetra.dip.spark.ml

import org.apache.spark.sql.types._
import com.daltetra.dip.spark.compat._

// ************************************************************************************
// TODO: Put these in different files
// ************************************************************************************
trait PredictionSchema {
    def transformSchema(schema: StructType): StructType = {
        StructType(schema.fields :+ StructField("prediction", DoubleType)) // TODO: Better type
    }
}
trait ProbabilitiesSchema {
    def transformSchema(schema: StructType): StructType = {
        StructType(schema.fields ++ Array(StructField("prediction", DoubleType), StructField("probability", DoubleType))) // TODO: Better type
    }
}
trait MulticlassSchema {
    def transformSchema(schema: StructType): StructType = {
        // Multiclass output keeps probability as mlVectorType instead of the single double used by
        // ProbabilitiesSchema.
        StructType(schema.fields ++ Array(StructField("prediction", DoubleType), StructField("probability", mlVectorType))) // TODO: Better type
    }
}
trait ClusteringSchema {
    def transformSchema(schema: StructType): StructType = {
        // Only this mixin names its column cluster rather than prediction, so downstream code must
        // read that name.
        StructType(schema.fields :+ StructField("cluster", IntegerType))
    }
}
