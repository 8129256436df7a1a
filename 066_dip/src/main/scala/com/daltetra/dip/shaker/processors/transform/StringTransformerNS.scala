/*
 * Applies the configured string transformation mode to each selected column of a DataFrame, adding
 * one withColumn per column in a fold. Upper and lower case use Spark's built-in functions; every
 * other mode runs through a UDF that calls the mode's transform with the truncate limit.
 */
package com.daltetra.dip.shaker.processors.transform

import com.daltetra.dip.shaker
import com.daltetra.dip.shaker._
import org.apache.spark.sql.{DataFrame, functions}

class StringTransformerNS(val param: shaker.model.StepParams) extends NativeSparkProcessor with AppliesToNS {

  override def process(df: DataFrame) = {
    val p = param.asInstanceOf[StringTransformer.Parameter]
    val sts = new StringTransformationSettings()
    sts.truncate_limit = p.truncate_limit

    val columns = getColumns(p, df)

    // Null cells stay null and never reach transform; the closure captures sts, which carries the
    // truncate limit.
    val applyTransform = (x: String) => if (x == null) null else p.mode.transform(x, sts)

    val transformUDF = functions.udf(applyTransform)

    columns.foldLeft(df) { case (curDF, column) =>
      p.mode match {
        case StringTransformation.TO_UPPER => curDF.withColumn(column, functions.upper(functions.col(column)))
        case StringTransformation.TO_LOWER => curDF.withColumn(column, functions.lower(functions.col(column)))
        case _ => curDF.withColumn(column, transformUDF(functions.col(column)))
      }
    }
  }
}
