/*
 * Unfolds one column into indicator columns. For each value in the report's unfoldedValues array,
 * it adds a column named prefix plus that value.
 */
package com.daltetra.dip.shaker.processors.reshaping

import com.daltetra.dip.shaker.ProcessorWithRecordedReport.ProcessorRecordedReport
import com.daltetra.dip.shaker.model.StepParams
import com.daltetra.dip.shaker.{AppliesToNS, NativeSparkProcessor}
import org.apache.spark.sql.functions

class UnfoldNS(val param : StepParams, val report: ProcessorRecordedReport) extends NativeSparkProcessor with AppliesToNS {

  val p = param.asInstanceOf[Unfold.Parameter]

  def process(df : org.apache.spark.sql.DataFrame) : org.apache.spark.sql.DataFrame = {

    val selectedColumn = p.column;

    val unfoldedValuesArray = report.report.getAsJsonArray("unfoldedValues")
    val unfoldedValues = (0 to (unfoldedValuesArray.size()-1)).map(unfoldedValuesArray.get(_).getAsString).toList

    val prefixNonNull = if (p.prefix==null) "" else p.prefix

    val unfoldedColumns = (0 to (unfoldedValues.size-1)).map(i => {
      (prefixNonNull + unfoldedValues(i), functions.when(df.col(selectedColumn).equalTo(unfoldedValues(i)), functions.lit(1)))
    })

    unfoldedColumns.foldLeft(df)((currentDf, unfoldedColumn) => currentDf.withColumn(unfoldedColumn._1, unfoldedColumn._2))
  }
}
