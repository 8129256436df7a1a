/*
 * Checks selected DataFrame columns against a type meaning, then filters rows, flags them or
 * clears cells. Each column's values go through a per-column converter (spark.sparkToDku) and then
 * a shared MeaningChecker UDF. Row-wide actions first combine the per-column booleans with AND or
 * OR. Cell actions rewrite each column on its own. process reads whatever resourceMapping holds
 * when it runs, which is null until setResourceMapping is called.
 */
package com.daltetra.dip.shaker.processors.cleansing

import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor.{Action, BooleanMode}
import com.daltetra.dip.spark
import com.daltetra.dip.remoterun.RemoteRunLocalFilesHelper
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory.PipelineContext
import com.daltetra.dip.shaker.{AppliesToNS, NativeSparkProcessor, ProcessorWithResourceFilesNS}
import com.daltetra.dip.shaker.model.StepParams
import org.apache.log4j.Logger
import org.apache.spark.sql.{Column, DataFrame, functions}

class FilterAndFlagOnBadTypeNS(val param: StepParams, val pipelineContext: PipelineContext) extends NativeSparkProcessor with AppliesToNS with ProcessorWithResourceFilesNS {
  val p = param.asInstanceOf[FilterAndFlagOnBadType.Parameter]
  var resourceMapping: Map[String, String] = null
  protected val logger = Logger.getLogger("dku.spark.shaker.FilterAndFlagOnBadTypeNS")

  override def setResourceMapping(resourceMapping: Map[String, String]):Unit = {
    this.resourceMapping = resourceMapping
  }

  override def process(df: DataFrame) = {
    logger.info(s"FilterAndFlagOnBadTypeNS received ${df.columns.mkString(", ")}")
    val columns = getColumns(p, df)
    logger.info(s"FilterAndFlagOnBadTypeNS works on ${columns.mkString(",")}")

    val sparkFilesOverrideLocation = RemoteRunLocalFilesHelper.getSparkFilesEquivalentLocation()
    logger.info(s"PWRF using sparkFilesOverride= ${sparkFilesOverrideLocation}")
    // A single checker UDF is built per process call and reused for every selected column.
    val checkMeaningUdf = functions.udf(new MeaningChecker(p.`type`, pipelineContext, resourceMapping, sparkFilesOverrideLocation).apply)

    // Each converter is built from its own column's schema type, in the same order as columns, so
    // the later zip pairs each column with its converter.
    val columnsAsStringConverters = columns.map { column =>
      val dataType = df.schema(column).dataType
      val conversion = (c:Any) => spark.sparkToDku(c, dataType)
      functions.udf(conversion)
    }

    import functions._
    val dfModified = p.action match {
      case Action.KEEP_ROW | Action.REMOVE_ROW | Action.FLAG =>
        logger.info(s"Row-wide action ${p.action}")
        val appliedColumns =
          columns
            .zip(columnsAsStringConverters)
            .map{ case (column, converter) => checkMeaningUdf(converter(df(column))) }
        // reduce needs at least one selected column, because it has no starting value.
        val filterOutput = p.booleanMode match {
          case BooleanMode.AND => appliedColumns.reduce((c, d) => c.and(d))
          case BooleanMode.OR  => appliedColumns.reduce((c, d) => c.or(d))
        }
        p.action match {
          case Action.KEEP_ROW =>
            df.where(filterOutput)
          case Action.REMOVE_ROW =>
            df.where(not(filterOutput))
          case Action.FLAG =>
            // An existing flag column keeps its prior value on rows that fail the check, so
            // earlier flags survive. A new flag column gets null there instead.
            if (df.columns.contains(p.flagColumn))
              df.withColumn(p.flagColumn, when(filterOutput, lit(1)).otherwise(col(p.flagColumn)))
            else
              df.withColumn(p.flagColumn, when(filterOutput, lit(1)).otherwise(lit(null)))
          case _ =>
            df
        }
      case _ =>
        logger.info(s"Cell-local action ${p.action}")
        val clearAction = (c:Column) => p.action match {
          case Action.CLEAR_CELL =>
            // Kept cells hold the converter's output, not the original value, because c is the
            // converted column.
            when(checkMeaningUdf(c), null).otherwise(c)
          case Action.DONTCLEAR_CELL =>
            when(not(checkMeaningUdf(c)), null).otherwise(c)
          case _ =>
            c
        }
        columns
          .zip(columnsAsStringConverters)
          .foldLeft(df){ case (curDf, (column, converter)) => curDf.withColumn(column, clearAction(converter(df(column)))) }
    }

    logger.info(s"FilterAndFlagOnBadTypeNS returns ${dfModified.columns}")
    dfModified
  }
}
