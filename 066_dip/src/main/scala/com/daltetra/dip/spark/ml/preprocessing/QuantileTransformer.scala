/*
 * Buckets a numeric column by ascending quantile boundaries and writes an integer bucket number to
 * the output column. The quantiles param checks the order when it is set. Transform reads the
 * array once and applies it row by row inside a UDF.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.spark.compat.DataFrameLike
import com.daltetra.dip.spark.ml._
import org.apache.spark.ml.{Transformer, daltetra}
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

class QuantileTransformer(override val uid: String = daltetra.defaultUid("QuantileTransformer")) extends Transformer
  with HasInputCol with HasOutputCol {

  /**
    * Quantile boundaries, non-empty and sorted in ascending order
    */
  val quantiles = new Param[Array[Double]](this, "quantiles", "Quantiles (must be sorted)",
    (pc: Array[Double]) => pc.nonEmpty && !pc.reduceLeft{(b: Double, a: Double) =>
      // reduceLeft carries the previous value forward and turns it into NaN on any descent or NaN,
      // so a NaN result means the array is unsorted; equal neighbours pass.
      if (a.isNaN || b.isNaN || b > a) Double.NaN else a
    }.isNaN)

  /** @group setParam */
  def setQuantiles(o: Array[Double]): this.type = set(quantiles, o)

  /** @group getParam */
  def getQuantiles: Array[Double] = $(quantiles)

  override def transform(dataset: DataFrameLike) : DataFrame = {
    val qs = $(quantiles)
    dataset.withColumn($(outputCol), udf {in: Double =>
      // lastIndexWhere returns -1 below the first boundary, so buckets start at 1. With boundaries
      // [0.25, 0.5], 0.1 gives 1, 0.3 gives 2 and 0.9 gives 3. A NaN input also gives 1.
      qs.lastIndexWhere{q => in >= q} + 2
    }.apply(dataset($(inputCol))))
  }

  override def copy(extra: ParamMap) : Transformer = { defaultCopy(extra) }

  override def transformSchema(schema : StructType) : StructType = {
    addOutputColumns(schema, $(outputCol) -> IntegerType)
  }

  override def toString() = s"QuantileTransformer(col=" + getInputCol + ")"

}
