/*
 * Tests selected DataFrame columns against a numeric range and then keeps, removes or flags
 * matching rows, or nulls cells inside or outside the range. The parameters are cast to
 * FilterAndFlagOnNumericalRange.Parameter. getColumns picks the columns and a per-column predicate
 * is built from min and max. The action then decides whether those predicates are combined across
 * the row or applied cell by cell.
 */
package com.daltetra.dip.shaker.processors.cleansing

import com.daltetra.dip.shaker._
import com.daltetra.dip.shaker.model.StepParams
import com.daltetra.dip.shaker.processors.AppliesToProcessor.AppliesToParams
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor.{Action, BooleanMode}
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnNumericalRange
import org.apache.log4j.Logger
import org.apache.spark.sql._
import org.apache.spark.sql.functions._

class FilterAndFlagOnNumericalRangeNS(val param: StepParams) extends NativeSparkProcessor with AppliesToNS {
  val p: FilterAndFlagOnNumericalRange.Parameter = param.asInstanceOf[FilterAndFlagOnNumericalRange.Parameter]

  val logger: Logger = Logger.getLogger("dku.spark.shaker.FilterAndFlagOnNumericalRangeNS")

  override def getColumns(params: AppliesToParams, df: DataFrame) = super[AppliesToNS].getColumns(params, df)

  override def process(df: DataFrame): DataFrame = {

    logger.info(s"FilterAndFlagOnNumericalRangeNS received ${df.columns.mkString(", ")}")
    val columns = getColumns(p, df)
    logger.info(s"FilterAndFlagOnNumericalRangeNS works on ${columns.mkString(",")}")


    // A null bound leaves that side open, and with both null every value matches. Bounds are
    // inclusive, so min=0 and max=null gives c >= 0.
    val matchingApplier:Column => Column = (p.min, p.max) match {
      case (null, null) => { c => lit(true) }
      case (a, null) => { c => c.geq(lit(a)) }
      case (null, b) => { c => c.leq(lit(b)) }
      case (a, b) => { c => c.geq(lit(a)).and(c.leq(lit(b))) }
    }

    val dfModified = p.action match {

      case Action.KEEP_ROW | Action.REMOVE_ROW | Action.FLAG => {
        logger.info(s"Row-wide action ${p.action}")

        // reduce throws on an empty list, so row-wide actions need at least one selected column.
        val appliedColumns = columns.map {n => matchingApplier(df.col(n))}
        val filterOutput:Column = p.booleanMode match {
          case BooleanMode.AND => appliedColumns.reduce((c,d) => c.and(d))
          case BooleanMode.OR => appliedColumns.reduce((c,d) => c.or(d))
        }

        p.action match {
          case Action.KEEP_ROW => df.where(filterOutput)
          case Action.REMOVE_ROW => df.where(not(filterOutput))
          case Action.FLAG => {
            if (df.columns.contains(p.flagColumn))
              // When the flag column already exists, non-matching rows keep their earlier value,
              // so flags from previous steps persist. Otherwise non-matching rows get null.
              df.withColumn(p.flagColumn, when(filterOutput, lit(1)).otherwise(col(p.flagColumn)))
            else
              df.withColumn(p.flagColumn, when(filterOutput, lit(1)).otherwise(lit(null)))
          }
          case _ => df
        }
      }

      case _ => {
        logger.info(s"Cell-local action ${p.action}")
        val clearAction:Column => Column = c => {
          p.action match {
            // CLEAR_CELL nulls in-range cells, while DONTCLEAR_CELL nulls out-of-range ones.
            case Action.CLEAR_CELL => when(matchingApplier(c), null).otherwise(c)
            case Action.DONTCLEAR_CELL => when(not(matchingApplier(c)), null).otherwise(c)
            case _ => c
          }
        }
        columns.foldLeft(df) {
          // The new value is read from the input df rather than curDf. Each step replaces only its
          // own column, so the result is the same.
          case (curDf, column) => curDf.withColumn(column, clearAction(df.col(column)))
        }
      }
    }

    logger.info(s"FilterAndFlagOnNumericalRangeNS returns ${dfModified.columns}")

    dfModified
  }
}
