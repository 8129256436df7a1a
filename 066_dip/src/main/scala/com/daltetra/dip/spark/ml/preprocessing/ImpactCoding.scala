/*
 * Turns one categorical column into a numeric feature: each distinct value, with null read as the
 * empty string, is replaced by a smoothed mean of a response column. fit sums the response and
 * counts rows per key in one aggregation, then blends each key's own mean with the mean over all
 * rows. The model keeps that map plus the overall mean, which it uses for values never seen in
 * fitting. The shared params trait fixes the output column name for fitting, transforming and
 * schema changes.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.spark.compat.DataFrameLike
import com.daltetra.dip.spark.ml.{HasInputCol, Interpretable, addOutputColumns}
import org.apache.spark.ml._
import org.apache.spark.ml.param._
import org.apache.spark.ml.util._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

class ImpactCoding(override val uid: String = Identifiable.randomUID("impact_coding")) extends Estimator[ImpactCodingModel] with HasInputCol with ImpactCodingParams {

  override def fit(dataset: DataFrameLike): ImpactCodingModel = {
    // Each row becomes (key, (response, 1)). The response is read with getAs[Double], so the
    // response column must hold doubles.
    val stats = dataset.rdd.asInstanceOf[RDD[Row]].map {
      case r =>
        val as = r.getAs[Any](getInputCol)
        ((if (as == null) "" else as.toString), (r.getAs[Double](getResponseColumn), 1L))
    }.aggregateByKey((0.0, 0L))({ case ((x, y), (xp, yp)) => (x + xp, y + yp)}, { case ((x, y), (xp, yp)) => (x + xp, y + yp)}).collectAsMap().toMap
    // Total response sum divided by total row count, so this is the mean over all rows, not the
    // mean of the per-key means. An empty dataset gives 0.0/0, which is NaN.
    val d = stats.values.map(_._1.toDouble).sum / stats.values.map(_._2).sum
    val encoding = stats.mapValues {
      case (sum, count) =>
        // A key seen 10 times gets weight 0.5; with sum 6 and d 0.2 that encodes to 0.5*0.6 +
        // 0.5*0.2 = 0.4. Rare keys move toward d.
        val lambda = count / (count +  10.0)
        lambda * sum / count + (1 - lambda) * d // Regularize using overall response mean
    }.map {identity} // materialize the lazy mapValues view
    new ImpactCodingModel(encoding, d, uid).setInputCol(getInputCol).setResponseColumn(getResponseColumn).setParent(this)
  }

  override def copy(extra: ParamMap) = defaultCopy(extra)

  override def toString() = s"ImpactCoding(col=${getInputCol})"
}

class ImpactCodingModel(val mapper: Map[String, Double], val default: Double, override val uid: String) extends Model[ImpactCodingModel] with Interpretable with ImpactCodingParams {

  override def copy(extra: ParamMap) = defaultCopy(extra)
  /**
   * Converts null to the empty string exactly as fit does, so null rows match their fitted entry.
   */
  private val uMapper = udf { s: Any => mapper.getOrElse((if (s == null) "" else s.toString), default) }

  override def transform(dataset: DataFrameLike): DataFrame = {
    val column = uMapper(dataset(getInputCol)).as(outputName)
    // The encoded column is placed before all existing columns.
    dataset.select((column :: dataset.columns.toList.map(dataset(_))):_*)
  }

  /**
   * Only the input column's entry is renamed to the output column; other entries pass through
   * unchanged.
   */
  override def reportFeatures(features: FeaturesMap) = features.map { case (s, f) =>
    if (s == getInputCol)
        (outputName, ColumnFeatures(outputName))
      else
        (s, f)
  }

  override def toString() = s"ImpactCodingModel(col=${getInputCol})"
}

trait ImpactCodingParams extends Params with HasInputCol {
  def outputName = "impact:" + getInputCol + ":impact:0"
  val responseColumn: Param[String] = new Param(this, "response_column", "response column")
  def setResponseColumn(s: String): this.type = set(responseColumn, s)
  def getResponseColumn: String = $(responseColumn)
  def transformSchema(schema: StructType): StructType = addOutputColumns(schema, (outputName, DoubleType))
}
