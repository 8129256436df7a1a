/*
 * Projects a DataFrame onto the columns picked by the step's applies-to settings, or onto all
 * other columns when keep is false.
 */
package com.daltetra.dip.shaker.processors.filtering

import com.daltetra.dip.shaker.{AppliesToNS, NativeSparkProcessor}
import com.daltetra.dip.shaker.model.StepParams
import com.daltetra.dip.shaker.processors.AppliesToProcessor.AppliesToParams
import org.apache.spark.sql.functions

class ColumnsSelectorNS(val param : StepParams) extends NativeSparkProcessor with AppliesToNS {

  val p = param.asInstanceOf[ColumnsSelector.Parameter]

  def process(df : org.apache.spark.sql.DataFrame) : org.apache.spark.sql.DataFrame = {

    val selectedColumns = getColumns(param.asInstanceOf[AppliesToParams], df)
    if(p.keep) {
      df.select(selectedColumns.map(functions.col(_)): _*)
    } else {
      // The Set difference removes the selected names, and the remaining columns come back in the
      // Set's iteration order, which need not match schema order.
      val remainingColumns = df.schema.fields.map(_.name).toSet -- selectedColumns
      df.select(remainingColumns.toList.map(functions.col(_)): _*)
    }
  }
}
