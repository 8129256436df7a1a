/*
 * Splits one string column on a literal separator and adds a column for each value recorded in the
 * processor report, holding how often that value occurs among the tokens. The values come from the
 * report's unfoldedValues array rather than from the data, so the new columns are fixed before any
 * row is read. Each new column is named prefix plus value.
 */
package com.daltetra.dip.shaker.processors.reshaping

import java.util.regex.Pattern

import com.daltetra.dip.shaker.ProcessorWithRecordedReport.ProcessorRecordedReport
import com.daltetra.dip.shaker.model.StepParams
import com.daltetra.dip.shaker.{AppliesToNS, NativeSparkProcessor}
import org.apache.spark.sql.functions

class SplitUnfoldNS(val param : StepParams, val report: ProcessorRecordedReport) extends NativeSparkProcessor with AppliesToNS {

  val p = param.asInstanceOf[SplitUnfold.Parameter]

  def process(df : org.apache.spark.sql.DataFrame) : org.apache.spark.sql.DataFrame = {

    val selectedColumn = p.column;

    // Quoting makes the separator literal, so "." splits on dots rather than matching any
    // character.
    val splitPattern = Pattern.quote(p.separator)

    val unfoldedValuesArray = report.report.getAsJsonArray("unfoldedValues")
    val unfoldedValues = (0 to (unfoldedValuesArray.size()-1)).map(unfoldedValuesArray.get(_).getAsString).toList

    val prefixNonNull = if (p.prefix==null) "" else p.prefix

    def applyTransform(x : String) = {
      if (x == null) {
        List()
      } else {
        // A limit of -1 keeps trailing empty tokens, so "a,,b," split on "," gives a, "", b, "".
        val tokens = x.split(splitPattern, -1)
        val tokenCounts = tokens.toList.groupBy(t => t).mapValues(_.size)
        // A value missing from the row gives None, which becomes null. A null input gives an empty
        // list, so getItem also yields null.
        unfoldedValues.map(v => tokenCounts.get(v))
      }
    }

    val transformUDF = functions.udf((x : String) => applyTransform(x))

    val tokenCountsList = transformUDF(df.col(selectedColumn))

    val unfoldedColumns = (0 to (unfoldedValues.size-1)).map(i => (prefixNonNull + unfoldedValues(i), tokenCountsList.getItem(i)))

    unfoldedColumns.foldLeft(df)((currentDf, unfoldedColumn) => currentDf.withColumn(unfoldedColumn._1, unfoldedColumn._2))
  }
}
