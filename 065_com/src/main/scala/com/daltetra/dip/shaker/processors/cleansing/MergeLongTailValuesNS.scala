/*
 * Replaces the rare values of each selected column with a configured replacement value. Values are
 * counted and ranked by frequency. Depending on the threshold mode, either the top countThreshold
 * values are kept, or the most frequent values are kept while their running share of rows stays
 * within cumRatioThreshold.
 */
package com.daltetra.dip.shaker.processors.cleansing

import org.apache.spark.sql.{Dataset, Row}
import com.daltetra.dip.shaker.NativeSparkProcessor
import com.daltetra.dip.shaker.model.StepParams
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window
import org.apache.log4j.Logger
import com.daltetra.dip.shaker.AppliesToNS
import com.daltetra.dip.shaker.processors.AppliesToProcessor

class MergeLongTailValuesNS(val param: StepParams) extends NativeSparkProcessor with AppliesToNS {

  val p = param.asInstanceOf[MergeLongTailValues.Parameter]

  private val logger = Logger.getLogger("dku.shaker.processors.cleansing")

  override def process(df: Dataset[Row]): Dataset[Row] = {
    val selectedColumns = getColumns(param.asInstanceOf[AppliesToProcessor.AppliesToParams], df)

    // TODO this can be optimized in all kind of ways...
    var currentDF = df
    for (colName <- selectedColumns) {
      // The counts come from the original df; this is enough because each pass rewrites only its
      // own column.
      val counts = df.groupBy(colName).agg(count("*").alias("__dku__cnt__")).orderBy(desc("__dku__cnt__"))
      val cnt = df.count()

      /* Compute the rows that we keep */
      val keptRows: Array[Row] = p.thresholdMode match {
        case MergeLongTailValues.LongTailThresholdMode.COUNT => {
          counts.take(p.countThreshold)
        }
        case MergeLongTailValues.LongTailThresholdMode.CUM_RATIO => {
          // The running sum uses an ordered window with Spark's default range frame, so values
          // with tied counts share one cumulative sum and are kept or dropped together. For
          // example, counts 50, 30, 15 and 5 (100 rows) with a ratio of 0.8 give sums 50, 80, 95
          // and 100, which keeps the first two values.
          counts.withColumn("__dku__cumsum__", sum("__dku__cnt__").over(Window.orderBy(desc("__dku__cnt__")))).withColumn("__total__", lit(cnt)).withColumn("cutoff", lit(cnt * p.cumRatioThreshold)).withColumn("cutoff", col("__dku__cumsum__") / df.count()).filter(col("__dku__cumsum__") <= df.count() * p.cumRatioThreshold).collect()
        }
      }

      keptRows.foreach(r => logger.info("Keeping: " + r))

      val keptValues = keptRows.map(r => r.get(0))

      val colType = currentDF.schema(colName).dataType

      // isin never matches null, so a kept null group has to be preserved through an explicit
      // isNull test; the replacement is cast to the column's type.
      if (keptValues.contains(null)) {
        currentDF = currentDF.withColumn(colName, when(col(colName).isin(keptValues: _*).or(col(colName).isNull), col(colName)).otherwise(lit(p.replacementValue).cast(colType)))
      } else {
        currentDF = currentDF.withColumn(colName, when(col(colName).isin(keptValues: _*), col(colName)).otherwise(lit(p.replacementValue).cast(colType)))
      }
    }

    currentDF

  }
}
