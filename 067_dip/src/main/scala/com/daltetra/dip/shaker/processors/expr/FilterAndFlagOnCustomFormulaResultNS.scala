/*
 * Runs a filter-and-flag step on a Spark DataFrame, where the condition is a user formula. process
 * rebuilds the frame's schema as a Schema so the formula can resolve its columns. It then turns
 * the formula into a Spark SQL string, or uses a forced string as is, and parses that into a
 * Column. The Column drives one action: keep, remove or flag rows, or null cells in one column.
 */
package com.daltetra.dip.shaker.processors.expr

import com.daltetra.dip.spark._
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor.Action._
import com.daltetra.dip.expressions.GrelToQueryTranslator
import com.daltetra.dip.expressions.GrelToQueryMapping
import com.daltetra.dip.utils.JSON
import org.apache.spark.sql.DataFrame
import com.daltetra.dip.shaker._
import com.daltetra.dip.shaker.model._
import com.daltetra.dip.coremodel.Schema
import scala.collection.JavaConverters._
import com.daltetra.dip.expressions.Expression
import org.apache.spark.sql.functions
import com.daltetra.dip.sql.SparkSQLDialect
import org.apache.commons.lang.StringUtils

class FilterAndFlagOnCustomFormulaResultNS(val param : StepParams) extends NativeSparkProcessor with AppliesToNS {
  val p = param.asInstanceOf[FilterAndFlagOnCustomFormulaResult.Parameter]
  private val logger = org.apache.log4j.Logger.getLogger("dku.shaker.processors.expr")

  override def process(df: DataFrame) : DataFrame = {
    val dssSchema = new Schema();
    dssSchema.columns = df.schema.map(f => sparkToDku(f)).asJava
    
    // A non-blank forced translation skips formula parsing and translation and is used verbatim.
    val forcedSQLTranslation = if (StringUtils.isNotBlank(p.forcedSQLTranslation)) p.forcedSQLTranslation else {
      val grelExpr = new Expression(p.expression, dssSchema)
      grelExpr.setVariablesContext(p.variablesContext)
      val translator = new GrelToQueryTranslator(new GrelToQueryMapping(new SparkSQLDialect))
      val translationResult = translator.translateToString(grelExpr, true)
      logger.info("Translation result " + JSON.json(translationResult))
      translationResult.result.asInstanceOf[String]
    }

    val expr = functions.expr(forcedSQLTranslation) 

    // Row-wide actions select or mark whole rows. Any other action only rewrites p.clearColumn.
    val dfModified = if (p.action == KEEP_ROW || p.action == REMOVE_ROW || p.action == FLAG) {
      logger.info("Row-wide action " + p.action)
      
      if (p.action == KEEP_ROW) {
        df.where(expr)
      } else if (p.action == REMOVE_ROW) {
        // Under SQL null logic, not(null) is also null. A row whose condition is null is therefore
        // dropped by both KEEP_ROW and REMOVE_ROW.
        df.where(functions.not(expr))
      } else if (p.action == FLAG) {
        if (!df.columns.contains(p.flagColumn)) {
          df.withColumn(p.flagColumn, functions.when(expr, functions.lit(1)).otherwise(functions.lit(null)))
        } else {
          // An existing flag column keeps its old value where the condition is not true, so
          // earlier flags survive. For example, an old 1 with a false condition stays 1.
          df.withColumn(p.flagColumn, functions.when(expr, functions.lit(1)).otherwise(functions.col(p.flagColumn)))
        }
      } else df
    } else {
      logger.info("Cell-local action " + p.action)
      
      if (p.action == CLEAR_CELL) {
        df.withColumn(p.clearColumn, functions.when(expr, null).otherwise(df.col(p.clearColumn)))
      } else if (p.action == DONTCLEAR_CELL) {
        // This is the inverse of CLEAR_CELL: the cell is nulled where the condition is false, and
        // a null condition leaves it unchanged.
        df.withColumn(p.clearColumn, functions.when(functions.not(expr), null).otherwise(df.col(p.clearColumn)))
      } else df
    }

    logger.info("FilterAndFlagOnValueNS returns " + dfModified.columns)

    dfModified
  }
}
