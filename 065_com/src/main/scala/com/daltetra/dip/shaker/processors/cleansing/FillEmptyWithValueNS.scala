/*
 * Replaces nulls in the selected columns with one user-given value, converted to each column's
 * type so the filled column keeps its type. In string columns, empty strings are replaced too.
 * Columns are handled one after another in a fold over the frame.
 */
package com.daltetra.dip.shaker.processors.cleansing

import com.daltetra.dip.datasets.Type
import com.daltetra.dip.shaker.model.StepParams
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, _}
import com.daltetra.dip.shaker.{AppliesToNS, NativeSparkProcessor}
import com.daltetra.dip.spark.sparkToDku

class FillEmptyWithValueNS(val param: StepParams) extends NativeSparkProcessor
  with AppliesToNS {
  val p = param.asInstanceOf[FillEmptyWithValue.Parameter]

  override def process(df: DataFrame): DataFrame = {
    val columns = getColumns(p, df)
    val columnsWithTypes = columns.map { c => (c, sparkToDku(df.schema(c)).getType) }

    // Booleans parse as true only for "true" in any case, so "yes" fills false; integer and
    // floating types throw NumberFormatException on text such as "abc", while "3" becomes 3L or
    // 3.0.
    val getTypedReplacement = (t: Type) => t match {
      case Type.BOOLEAN => java.lang.Boolean.parseBoolean(p.value)
      case i if i.isInteger => java.lang.Long.parseLong(p.value)
      case fp if fp.isFloatingPoint => java.lang.Double.parseDouble(p.value)
      case _ => p.value
    }

    columnsWithTypes.foldLeft(df) { (curDF, columnWithType) =>
      val column = columnWithType._1
      val columnType = columnWithType._2
      val dfCol = col(column)
      val dfColWithNullInsteadOfEmpty = if (columnType == Type.STRING) {
        // Empty strings count as empty values: turn them into nulls so coalesce replaces them
        when(functions.length(dfCol) === 0, lit(null)).otherwise(dfCol)
      } else dfCol

      val typedReplacement: Any = getTypedReplacement(columnType)
      // coalesce keeps existing values and puts the replacement only where the column, after the
      // string step, is null.
      curDF.withColumn(column, coalesce(dfColWithNullInsteadOfEmpty, lit(typedReplacement)))
    }
  }
}
