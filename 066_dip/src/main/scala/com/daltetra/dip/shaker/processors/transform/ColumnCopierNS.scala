package com.daltetra.dip.shaker.processors.transform

import org.apache.log4j.Logger
import org.apache.spark.sql.functions.coalesce
import org.apache.spark.sql.DataFrame
import com.daltetra.dip.shaker._
import com.daltetra.dip.shaker.model.StepParams

class ColumnCopierNS(val param: StepParams) extends NativeSparkProcessor {

  val p = param.asInstanceOf[ColumnCopier.Parameter]

  protected val logger = Logger.getLogger("dku.spark.shaker.ColumnCopierNS")

  override def process(df: DataFrame): DataFrame = {
    // When the output already exists, its old value survives only on rows where the input is null.
    if (df.schema.fieldNames.contains(p.outputColumn)) {
      logger.info(s"Copy by coalescing to ${p.outputColumn}")
      df.withColumn(p.outputColumn, coalesce(df.col(p.inputColumn), df.col(p.outputColumn)))
    } else {
      logger.info(s"Copy straight to ${p.outputColumn}")
      // A missing output column becomes a plain copy of the input.
      df.withColumn(p.outputColumn, df.col(p.inputColumn))
    }
  }

}
