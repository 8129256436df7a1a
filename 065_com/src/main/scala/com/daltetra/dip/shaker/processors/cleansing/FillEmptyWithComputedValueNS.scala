/*
 * Replaces nulls in the selected columns with a per-column statistic: the mean, the median or the
 * most frequent value. In string columns, empty strings are replaced too. Each statistic is
 * computed first, in its own Spark job over the rows that hold a value for that column. The
 * results are then applied in one fold over the input frame.
 */
package com.daltetra.dip.shaker.processors.cleansing

import org.apache.log4j.Logger
import com.daltetra.dip.datasets.Type
import com.daltetra.dip.shaker.processors.cleansing.FillEmptyWithComputedValue.ComputedValueMode
import com.daltetra.dip.shaker.model.StepParams
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, _}
import com.daltetra.dip.shaker.{AppliesToNS, NativeSparkProcessor}
import com.daltetra.dip.spark.sparkToDku

class FillEmptyWithComputedValueNS(val param: StepParams) extends NativeSparkProcessor
  with AppliesToNS {
  val p = param.asInstanceOf[FillEmptyWithComputedValue.Parameter]

  private val logger = Logger.getLogger("dku.shaker.processors.cleansing")

  override def process(df: DataFrame): DataFrame = {
    logger.info(s"FillEmptyWithComputedValueNS received ${df.columns.mkString(",")}")
    val columns = getColumns(p, df)
    val columnsWithTypes = columns.map { c => (c, sparkToDku(df.schema(c)).getType) }
    logger.info(s"FillEmptyWithComputedValueNS works on ${columns.mkString(",")}")

    val imputations = columnsWithTypes.map { columnsWithType =>

      // String columns treat "" like null, so empty strings neither feed the statistic nor survive
      // it; other types only exclude nulls.
      val nonNullityFilter = if (columnsWithType._2 == Type.STRING) df.col(columnsWithType._1).isNotNull and functions.length(df.col((columnsWithType._1))) > 0 else df.col(columnsWithType._1).isNotNull
      val nonEmptyDf = df.filter(nonNullityFilter)
      val imputed = p.mode match {
        case ComputedValueMode.MEAN =>
          val res = nonEmptyDf.agg(mean(columnsWithType._1)).collect()
          if (res.isEmpty) null else res(0)(0)
        case ComputedValueMode.MEDIAN => {
          val n = nonEmptyDf.count()
          // Ordering by the value cast to double sorts numbers numerically; the rdd is lazy, so
          // nothing runs until the lookup below.
          val sorted = nonEmptyDf.select(columnsWithType._1).orderBy(nonEmptyDf.col(columnsWithType._1) cast org.apache.spark.sql.types.DoubleType) rdd
          val indexed = sorted.zipWithIndex().map(_.swap)
          // Takes the element at index n/2, which is the upper middle for even counts: with 4
          // values it returns the third, and with 5 also the third; a column with no values gives
          // null.
          if (n == 0) null else indexed.lookup(n / 2L).head(0)
        }
        case ComputedValueMode.MODE =>
          // Counts each distinct value and keeps the most frequent; ties are not ordered further,
          // so any of the tied values may be picked.
          val res = nonEmptyDf.groupBy(columnsWithType._1).agg(count("*").alias("__dku__cnt__")).orderBy(desc("__dku__cnt__")).take(1)
          if (res.isEmpty) null else res(0)(0)
      }
      logger.info(s"impute ${columnsWithType._1} with $imputed")
      (columnsWithType._1, imputed, columnsWithType._2)
    }

    // Every statistic was taken from the original df, so filling one column never changes another
    // column's fill value.
    imputations.foldLeft(df) {
      case (curDf, imputation) => {
        imputation match { case (name, value, typ) =>
          if (typ == Type.STRING)
            // When no row had a value, imputed is null and lit(null) leaves the empty cells null.
            curDf.withColumn(name, when(col(name).isNull.or(length(col(name)) === 0), lit(value)).otherwise(col(name)))
          else
            curDf.withColumn(name, coalesce(col(name), lit(value)))
        }
      }
    }
  }
}
