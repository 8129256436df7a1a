/*
 * Applies a list of column renamings in order, each one seeing the DataFrame left by the previous
 * one. A missing or empty source or target name is rejected before any renaming happens. If the
 * target already exists, non-null source values overwrite it and the source is dropped. A missing
 * source with a new target adds an all-null string column.
 */
package com.daltetra.dip.shaker.processors.transform

import scala.collection.JavaConverters._
import org.apache.spark.sql.functions.{coalesce, lit}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.DataFrame
import com.daltetra.dip.shaker._
import com.daltetra.dip.shaker.model.StepParams

class ColumnRenamerNS(val param: StepParams) extends NativeSparkProcessor {

  val p = param.asInstanceOf[ColumnRenamer.Parameter]

  override def process(df: DataFrame): DataFrame = {
    val renamings = p.renamings.asScala

    if (renamings.exists(r => r.from == null || r.from.isEmpty)) {
      throw new IllegalArgumentException("Invalid column renaming: missing source column name")
    }

    if (renamings.exists(r => r.to == null || r.to.isEmpty)) {
      throw new IllegalArgumentException("Invalid column renaming: missing target column name")
    }

    renamings.foldLeft(df) { (curDF, renaming) =>
      // Renaming a column to its own name is a no-op; otherwise the merge branch would drop the
      // very column it had just written.
      if (renaming.to == renaming.from) {
        curDF
      } else {
        if (curDF.columns.contains(renaming.to)) {
          if (curDF.columns.contains(renaming.from)) {
            // Per row, from = 3 and to = 5 gives 3, while from = null and to = 5 keeps 5.
            curDF
              .withColumn(renaming.to, coalesce(curDF.col(renaming.from), curDF.col(renaming.to)))
              .drop(renaming.from)
          } else {
            // Neither source nor a new target applies here, so the existing target is left
            // untouched.
            curDF
          }
        } else {
          if (curDF.columns.contains(renaming.from)) {
            curDF.withColumnRenamed(renaming.from, renaming.to)
          } else {
            curDF.withColumn(renaming.to, lit(null).cast(StringType))
          }
        }
      }
    }
  }
}
