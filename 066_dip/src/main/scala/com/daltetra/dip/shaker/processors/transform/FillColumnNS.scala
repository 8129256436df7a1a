/*
 * Sets every row of the named column to one expanded constant, adding the column or replacing an
 * existing one.
 */
package com.daltetra.dip.shaker.processors.transform

import com.daltetra.dip.shaker._

import org.apache.spark.sql._

import com.daltetra.dip.shaker.model.StepParams

class FillColumnNS(val param: StepParams) extends NativeSparkProcessor{

  val p = param.asInstanceOf[FillColumn.Parameter]

  def process(df: DataFrame): DataFrame = {
    df.withColumn(p.column, functions.lit(p.getExpandedValue()))
  }

}
