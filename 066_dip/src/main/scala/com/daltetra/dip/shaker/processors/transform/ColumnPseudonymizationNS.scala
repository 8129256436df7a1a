/*
 * Replaces each selected column with a hex hash of its string form, optionally joined with a fixed
 * pepper and a per-row salt column. The fold hashes one column at a time, each step building on
 * the previous DataFrame. The salt column itself is skipped so its raw values stay available for
 * the other columns, and hashColumn maps the algorithm to Spark's sha2 or md5.
 */
package com.daltetra.dip.shaker.processors.transform

import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{Column, DataFrame}
import com.daltetra.dip.shaker._
import com.daltetra.dip.shaker.model.StepParams
import com.daltetra.dip.utils.DKULogger

/*
  Column pseudonymization based on hashing
 */
class ColumnPseudonymizationNS(val param: StepParams) extends NativeSparkProcessor with AppliesToNS {

  val p: ColumnPseudonymization.Parameter = param.asInstanceOf[ColumnPseudonymization.Parameter]
  private val logger: DKULogger = DKULogger.getLogger("dku.shaker.processors.transform")

  override def process(df: DataFrame): DataFrame = {
    val columns = getColumns(p, df)
    columns.foldLeft(df)((currentDf: DataFrame, column: String) => {
      if (column == p.saltColumn) {
        logger.warn(s"Column ${p.saltColumn} ignored because used as salt")
        currentDf
      } else {
        var columnsToConcat =
          // Nulls become empty strings first, because concat returns null if any input is null.
          List(when(col(column).isNotNull, col(column).cast(StringType)).otherwise(lit("")))
        if (p.pepper != null) {
          columnsToConcat :+= when(lit(p.pepper).isNotNull, lit(p.pepper)).otherwise(lit(""))
        }
        if (p.saltColumn != null) {
          // For example, value "a", pepper "p" and salt "s" are hashed as the string "aps".
          columnsToConcat :+= when(col(p.saltColumn).isNotNull, col(p.saltColumn).cast(StringType))
            .otherwise(lit(""))
        }
        val hashedExpression = hashColumn(concat(columnsToConcat: _*), p.algorithm)
        val finalExpression: Column = if (p.ignoreEmpty) {
          // With ignoreEmpty, null or zero-length inputs give an empty string rather than a hash
          // of just the pepper and salt.
          when(col(column).isNull or length(col(column)) === 0, lit("")).otherwise(hashedExpression)
        } else {
          hashedExpression
        }
        currentDf.withColumn(column, finalExpression)
      }
    })
  }

  private def hashColumn(
      column: Column,
      algorithm: ColumnPseudonymization.Parameter.HashingAlgo): Column = {
    import ColumnPseudonymization.Parameter.HashingAlgo._
    algorithm match {
      case SHA256 => sha2(column, 256)
      case SHA512 => sha2(column, 512)
      case MD5    => md5(column)
    }
  }
}
