/*
 * Copies one column's values into another column of a Spark DataFrame, either creating the output
 * column or overwriting an existing one.
 */
package com.daltetra.dip.shaker.processors.transform

import org.apache.log4j.Logger
import org.apache.spark.sql.DataFrame
import com.daltetra.dip.shaker._
import com.daltetra.dip.shaker.model.StepParams

class ColumnCopierNS(val param: StepParams) extends NativeSparkProcessor {

  /**
   * A parameter object of another step type fails here with a ClassCastException when the
   * processor is built.
   */
  val p = param.asInstanceOf[ColumnCopier.Parameter]

  protected val logger = Logger.getLogger("dku.spark.shaker.ColumnCopierNS")

  override def process(df: DataFrame): DataFrame = {
    // When the output already exists, it takes the input's value on every row, nulls included.
    if (df.schema.fieldNames.contains(p.outputColumn)) {
      logger.info(s"Copy over ${p.outputColumn}")
      df.withColumn(p.outputColumn, df.col(p.inputColumn))
    } else {
      // withColumn appends a new column at the end of the schema, while an existing column keeps
      // its position.
      logger.info(s"Copy straight to ${p.outputColumn}")
      df.withColumn(p.outputColumn, df.col(p.inputColumn))
    }
  }

}
