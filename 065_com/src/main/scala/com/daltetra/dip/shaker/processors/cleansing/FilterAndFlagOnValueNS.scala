/*
 * Keeps, removes, flags or clears rows and cells of a Spark dataset where the selected columns
 * match any configured value. Column data is first transformed by the normalization mode: left as
 * is, lowercased, or lowercased and then passed through StringNormalizer. Each value is tested by
 * full-string equality, substring or regex, and a cell matches if any value matches. Row actions
 * combine the per-column results with AND or OR; every other action rewrites each selected column
 * cell by cell.
 */
package com.daltetra.dip.shaker.processors.cleansing

import com.daltetra.dip.shaker._
import com.daltetra.dip.shaker.model._
import org.apache.spark.sql.{Dataset, Row, Column}
import org.apache.spark.sql.functions._
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor._
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnValue.Parameter
import com.daltetra.dip.shaker.text.StringMatchingMode
import com.daltetra.dip.shaker.text.StringNormalizationMode
import com.daltetra.dip.shaker.text.StringNormalizer
import org.apache.log4j.Logger
import collection.JavaConverters._

class FilterAndFlagOnValueNS(val param: StepParams) extends NativeSparkProcessor with AppliesToNS {

  val p = param.asInstanceOf[Parameter]

  protected val logger: Logger = Logger.getLogger("dku.spark.shaker.FilterAndFlagOnValueNS")

  override def process(df: Dataset[Row]): Dataset[Row] = {

    logger.info("FilterAndFlagOnValueNS received " + df.columns.mkString(", "))
    val columns = getColumns(p, df)
    logger.info(s"FilterAndFlagOnValueNS works on ${columns.mkString(",")}")

    val applyNormalization = (x: String) => StringNormalizer.normalize(x)
    val normalizationUDF = udf(applyNormalization)
    val normalizationApplier: Column => Column = p.normalizationMode match {
      case StringNormalizationMode.EXACT      => identity
      case StringNormalizationMode.LOWERCASE  => lower
      case StringNormalizationMode.NORMALIZED => (c: Column) => normalizationUDF(lower(c))
    }

    val matchingApplication = (x: String) =>
      (c: Column) =>
        // The isNotNull guard makes a null cell never match, so REMOVE_ROW keeps rows whose tested
        // cells are null, and KEEP_ROW drops them.
        c.isNotNull and (p.matchingMode match {
          case StringMatchingMode.FULL_STRING => c.equalTo(lit(p.normalizationMode(x)))
          case StringMatchingMode.SUBSTRING   => c.contains(lit(p.normalizationMode(x)))
          case StringMatchingMode.PATTERN     => c.rlike(p.normalizationMode(x))
      })

    val matchingAppliers = p.values.asScala.map(matchingApplication).toList
    // The per-value tests are OR-ed, and reduce throws if the value list is empty.
    val matchingApplier = (c: Column) => matchingAppliers.map(f => f(c)).reduce(_ or _)

    val dfModified = p.action match {
      case Action.KEEP_ROW | Action.REMOVE_ROW | Action.FLAG => {

        logger.info("Row-wide action " + p.action)

        // For example, with columns a and b, value "x" and OR mode, a row passes when a or b
        // equals "x" after normalization.
        val appliedColumns = columns.map(n => matchingApplier(normalizationApplier(df(n))))
        val filterOutput = p.booleanMode match {
          case BooleanMode.AND => appliedColumns.reduce(_ and _)
          case BooleanMode.OR  => appliedColumns.reduce(_ or _)
        }

        p.action match {
          case Action.KEEP_ROW   => df.where(filterOutput)
          case Action.REMOVE_ROW => df.where(not(filterOutput))
          case Action.FLAG =>
            if (!df.columns.contains(p.flagColumn))
              // A new flag column gets 1 on matching rows and null elsewhere; an existing one
              // keeps its old value on rows that do not match.
              df.withColumn(p.flagColumn, when(filterOutput, lit(1)).otherwise(lit(null)))
            else
              df.withColumn(p.flagColumn, when(filterOutput, lit(1)).otherwise(col(p.flagColumn)))
        }
      }
      case _ => {
        logger.info("Cell-local action " + p.action)

        val clearAction = (c: Column) =>
          p.action match {
            case Action.CLEAR_CELL =>
              // CLEAR_CELL nulls the matching cells, and DONTCLEAR_CELL nulls every cell that does
              // not match; any other action leaves the cell as it is.
              when(matchingApplier(c), null).otherwise(c)
            case Action.DONTCLEAR_CELL =>
              when(not(matchingApplier(c)), null).otherwise(c)
            case _ => c
        }

        columns.foldLeft(df) {
          case (curDf, column) => {
            // Each column is read from the input df, so every column is computed independently of
            // the columns rewritten before it.
            curDf.withColumn(column, clearAction(normalizationApplier(df(column))))
          }
        }
      }
    }
    logger.info("FilterAndFlagOnValueNS returns " + dfModified.columns.mkString(", "))
    dfModified

  }
}
