/*
 * Removes rows of a DataFrame that have a missing value in any input column, as a Spark
 * Transformer that leaves the schema unchanged. With nullOnly set, one combined filter keeps rows
 * where every column is non-null. Otherwise a separate filter is chained for each column, chosen
 * by that column's data type.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.spark.compat
import com.daltetra.dip.spark.compat.DataFrameLike
import com.daltetra.dip.spark.ml.{HasInputCols, NoSchemaChange}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.daltetra._
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, StringType}
import org.apache.spark.sql.DataFrame

/**
  * Drops row with a missing value in any of the specified columns
  */
class DropMissingValues(override val uid: String = defaultUid("DropMissingValues")) extends Transformer with HasInputCols with NullOnlyParam with NoSchemaChange {
  override def copy(extra: ParamMap): DropMissingValues = defaultCopy(extra)

  override def transform(dataset: DataFrameLike): DataFrame = {
    val columns = $(inputCols)
    val df = compat.dataset2DataFrame(dataset)
    if (getNullOnly)
      // The per-column non-null tests are joined with AND by reduce, which throws when the column
      // list is empty.
      df.where(columns.map(c => not(compat.isNull(df(c)))).reduce(_ && _))
    else {
      columns.foldLeft(df) { case (df, c) =>
        // The type is looked up in the input schema, which filtering never changes.
        val dtype = dataset.schema(c).dataType
        if (dtype == StringType) {
          // Strings are filtered by the UDF alone, with no separate null test.
          df.where(udf(MissingHandler.isNotEmptyString).apply(df(c)))
        } else if (dtype == DoubleType) {
          df.where(not(compat.isNull(df(c))) && udf(MissingHandler.isNotEmptyDouble).apply(df(c)))
        } else {
          df.where(not(compat.isNull(df(c))))
        }
      }
    }
  }

  override def toString = s"DropMissingValues(nullOnly=${getNullOnly}, cols=${getInputCols.mkString(" ")})"
}

object DropMissingValues extends Serializable {
  /**
   * Example: DropMissingValues(true, "a", "b") keeps only rows where neither a nor b is null.
   */
  def apply(nullOnly: Boolean, columns: String*): DropMissingValues = {
    new DropMissingValues().setInputCols(columns.toArray).setNullOnly(nullOnly)
  }
}
