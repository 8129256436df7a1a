/*
 * Adds an output column that holds the row-wise mean of the selected columns, skipping null cells
 * instead of counting them as zero.
 */
package com.daltetra.dip.shaker.processors.numbers

import org.apache.spark.sql.{DataFrame, functions}

import org.apache.spark.sql.types.DoubleType
import com.daltetra.dip.shaker.model.StepParams
import com.daltetra.dip.shaker.{AppliesToNS, NativeSparkProcessor}

class MeanProcessorNS(val param: StepParams) extends NativeSparkProcessor with AppliesToNS {
  private val meanProcessorParams = param.asInstanceOf[MeanProcessor.Parameter]

  override def process(df: DataFrame): DataFrame = {
    val columns: List[String] = getColumns(meanProcessorParams, df)

    var sum = functions.lit(0)
    var colCnt = functions.lit(0)

    for (column <- columns) {
      // A null cell adds 0 to the sum and 0 to the count. For example, 2, null, 4 gives 6 / 2 = 3.
      sum += functions.coalesce(df.col(column).cast(DoubleType), functions.lit(0d))
      colCnt += functions.when(df.col(column).isNull, 0).otherwise(1)
    }

    val defaultValueOrNull: Any = if (meanProcessorParams.useDefaultValue) meanProcessorParams.defaultValue else null

    // A row whose selected cells are all null has a count of 0. It gets the default value, or null
    // when defaults are off, instead of a division.
    val result = functions.when(colCnt.equalTo(functions.lit(0)), defaultValueOrNull).otherwise(sum / colCnt)
    df.withColumn(meanProcessorParams.outputColumn, result)
  }
}
