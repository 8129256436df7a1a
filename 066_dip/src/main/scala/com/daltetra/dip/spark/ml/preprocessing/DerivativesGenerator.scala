/*
 * Adds three derived numeric columns (square, log and square root) for each listed input column of
 * a Spark DataFrame. The companion object pairs output names with functions by position. The model
 * wraps those functions as UDFs and appends their results after all original columns. It also
 * declares the same names as Double columns in the schema and as reported features.
 */
package com.daltetra.dip.spark.ml.preprocessing

import org.apache.spark.ml.param._
import org.apache.spark.sql._
import org.apache.spark.sql.types._
import org.apache.spark.sql.functions._
import org.apache.spark.ml.Model
import org.apache.spark.ml.daltetra.defaultUid
import com.daltetra.dip.spark.ml._
import com.daltetra.dip.spark.compat.DataFrameLike

object DerivativesGenerator extends Serializable {

  /**
   * For "x" gives NUM_DERIVATIVE:x^2, NUM_DERIVATIVE:log(x) and NUM_DERIVATIVE:sqrt(x), in that
   * order.
   */
  def expandedNames(f: String) = IndexedSeq(
    f + "^2",
    "log(" + f + ")",
    "sqrt(" + f + ")").map("NUM_DERIVATIVE:" + _)

  // Same order as expandedNames; non-positive inputs of log and sqrt give 0
  val expansionFunctions = IndexedSeq[Double => Double](
    t => t*t,
    t => if(t <= 0.0) 0.0 else math.log(t + 1e-8),
    t => if(t <= 0.0) 0.0 else math.sqrt(t)
  )

}

class DerivativesGenerator(val inputColumns: IndexedSeq[String], override val uid: String = defaultUid("FeatureExpanderModel")) extends Model[DerivativesGenerator] with Interpretable {
  import DerivativesGenerator._
  override def copy(extra: ParamMap): DerivativesGenerator = defaultCopy(extra)

  val nameMap = inputColumns.map { n => n -> expandedNames(n) }.toMap
  val namesExpanded = nameMap.flatMap(_._2).toIndexedSeq

  /**
   * One UDF per function; transform zips them with each column's three names by index, so both
   * sequences must keep the same order.
   */
  val expandedUdf = expansionFunctions.map(f => udf(f))

  override def transform(dataset: DataFrameLike): DataFrame = {
    val originalCols = dataset.columns.toSeq.map(colName => dataset.col(colName))
    // An input value of 4.0 yields 16.0, about 1.386 and 2.0.
    dataset.select(originalCols ++ inputColumns.flatMap { n =>
      nameMap(n).zip(expandedUdf).map {
        case (out, f) => f(dataset(n)).as(out)
      }
    } : _*)
  }

  override def transformSchema(schema: StructType): StructType = {
    addOutputColumns(schema, nameMap.toSeq.flatMap(x => x._2.map(_ -> DoubleType)): _*)
  }

  override def reportFeatures(features: FeaturesMap) = {
    features ++ nameMap.toSeq.flatMap(x => x._2.map(n => n -> ColumnFeatures(n)))
  }

  override def toString() = s"DerivativesGenerator(cols=${inputColumns.mkString(", ")})"
}
