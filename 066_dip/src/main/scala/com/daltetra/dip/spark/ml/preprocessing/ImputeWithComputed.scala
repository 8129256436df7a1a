/*
 * Builds imputation estimators that compute a fill value from the data of one column. fit first
 * drops rows that are missing in that column, honouring nullOnly. It then passes the remaining
 * DataFrame to the aggregator and wraps the result in an ImputeWithValueModel that shares this uid
 * and these params. The companion object supplies aggregators for mode, average, median and
 * constant-filled vectors.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.spark.compat.DataFrameLike
import com.daltetra.dip.spark.ml.TDigest
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.daltetra._
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame
import org.json.JSONArray

class ImputeWithComputed[V](val aggregator: DataFrame => V, op: String, override val uid: String = defaultUid("ImputeWithComputed")) extends Estimator[ImputeWithValueModel[V]] with ImputeWithParams {

  override def copy(extra: ParamMap): Estimator[ImputeWithValueModel[V]] = copyValues(new ImputeWithComputed(aggregator, op, uid))

  override def fit(dataset: DataFrameLike): ImputeWithValueModel[V] = {
    val column = $(inputCol)
    try {
    copyValues(
        new ImputeWithValueModel[V](
          aggregator(
            DropMissingValues($(nullOnly), column)
              .transform(dataset)),
          uid
        )
      ).setParent(this)
    } catch {
      // Any failure in the aggregator, such as reduce or head on an empty result after dropping,
      // is rethrown with op and the column name.
      case e: Exception => throw new RuntimeException(s"Error when computing $op on ${getInputCol}", e)
    }
  }

  override def toString = s"ImputeWithComputed(col=${getInputCol}, op=${op})"
}

object ImputeWithComputed extends Serializable {
  def mode[V](inputCol: String): ImputeWithComputed[V] = new ImputeWithComputed(dataset => {
    // Counts each distinct value and keeps the one with the highest count. Because the comparison
    // is >=, a tie goes to the left value; for example, (x,3) and (y,5) give y.
    dataset
      .groupBy(col(inputCol))
      .agg(col(inputCol), count("*").as("__dku_nb"))
      .rdd.map(r => (r.getAs[V](0), r.getLong(r.fieldIndex("__dku_nb")))).reduce({ case ((v1, c1), (v2, c2)) => if (c1 >= c2) (v1, c1) else (v2, c2) })._1
  }, "Mode").setInputCol(inputCol)

  def avg(inputCol: String) = new ImputeWithComputed[Double](_.groupBy().avg(inputCol).first.getAs[Double](0), "Average").setInputCol(inputCol)

  /**
   * Every remaining value is fed into a TDigest, and its median is returned.
   */
  def median(inputCol: String) = new ImputeWithComputed[Double](u => TDigest(u.rdd.map(_.getAs[Double](inputCol)), 10).median, "Median").setInputCol(inputCol)

  def constantValueVector(inputCol: String, inputVal: String) = new ImputeWithComputed[String](u => {
    val uWithoutEmpty = u.where(udf(MissingHandler.isNotEmptyString).apply(u(inputCol)))
    // Only the first non-empty value is read, to learn the vector length; head throws if no rows
    // remain.
    val firstLine = uWithoutEmpty.select(inputCol).head().get(0).toString
    val jsonArray = try { new JSONArray(firstLine) } catch {case e: Exception => throw new IllegalArgumentException(s"Invalid vector data in column '$inputCol': ${e.getMessage}")}
    // Example: a first value of "[1,2,3]" with inputVal "0" yields "[0, 0, 0]".
    val vecLength = jsonArray.length()
    "[" + (Array.fill(vecLength)(inputVal)).mkString(", ") + "]"
  }, "Constant").setInputCol(inputCol)
}
