/*
 * Mixin that gives a Transformer an imputeValue param and a transform that replaces missing values
 * in one column with that value. When nullOnly is set, only nulls count as missing. Otherwise what
 * counts as missing depends on the column type, using the same rules as DropMissingValues.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.spark.compat
import com.daltetra.dip.spark.compat.DataFrameLike
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.Param
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, StringType}

trait ImputeWithValue[V] extends ImputeWithParams {
  this: Transformer =>

  /**
   * Abstract members, supplied by the class this trait is mixed into.
   */
  def getNullOnly: Boolean
  def getInputCol: String

  val imputeValue = new Param[V](this, "imputeValue", "Value to impute")
  def setImputeValue(value: V): this.type = set(imputeValue, value)
  def getImputeValue: V = $(imputeValue)

  override def transform(dataset: DataFrameLike): DataFrame = {
    val c = getInputCol
    val v = $(imputeValue)
    val column = if (getNullOnly){
      when(compat.isNull(dataset(c)), lit(v)).otherwise(dataset(c))
    } else {
      val dtype = dataset.schema(c).dataType
      if (dtype == StringType) {
        // String values that the UDF rejects are replaced; there is no separate null test on this
        // branch.
        when(udf(MissingHandler.isNotEmptyString).apply(dataset(c)), dataset(c)).otherwise(lit(v))
      } else if (dtype == DoubleType) {
        when(not(compat.isNull(dataset(c))) && udf(MissingHandler.isNotEmptyDouble).apply(dataset(c)), dataset(c)).otherwise(lit(v))
      } else when(compat.isNull(dataset(c)), lit(v)).otherwise(dataset(c))
    }
    // withColumn uses the existing name, so the column is replaced and none is added.
    dataset.withColumn(c, column)
  }

  override def toString = s"ImputeWithValue(col=${getInputCol}, value=${getImputeValue})"
}
