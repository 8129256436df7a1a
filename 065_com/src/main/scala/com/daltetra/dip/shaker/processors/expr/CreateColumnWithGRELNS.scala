/*
 * Adds or overwrites one DataFrame column with an expression that Spark SQL evaluates natively.
 * The SQL text is either a preset translation or the GREL formula translated against a schema
 * built from the DataFrame's own fields. The value may then be cast to a forced type. If the
 * target column already exists, its old values fill in wherever the new expression gives null.
 */
package com.daltetra.dip.shaker.processors.expr

import com.daltetra.dip.coremodel.Schema
import com.daltetra.dip.expressions.{GrelToQueryTranslator, Expression, GrelToQueryMapping, GrelTranslator}
import com.daltetra.dip.shaker.{AppliesToNS, NativeSparkProcessor}
import com.daltetra.dip.shaker.model.StepParams
import com.daltetra.dip.shaker.processors.expr.CreateColumnWithGREL.Parameter
import com.daltetra.dip.spark._
import com.daltetra.dip.sql.SparkSQLDialect
import com.daltetra.dip.utils.JSON
import org.apache.commons.lang.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.functions

import scala.collection.JavaConverters._

class CreateColumnWithGRELNS(val param : StepParams) extends NativeSparkProcessor with AppliesToNS {

  val p = param.asInstanceOf[Parameter]
  private val logger = Logger.getLogger("dku.shaker.processors.expr")

  def process(df : org.apache.spark.sql.DataFrame) : org.apache.spark.sql.DataFrame = {
    val dssSchema = new Schema()
    dssSchema.columns = df.schema.map(f => sparkToDku(f)).asJava

    // A non-blank preset translation takes priority, so in that case the GREL expression and its
    // variables are never read.
    val forcedSQLTranslation = if (StringUtils.isNotBlank(p.forcedSQLTranslation)) {
      p.forcedSQLTranslation
    } else {
      val grelExpr = new Expression(p.expression, dssSchema)
      grelExpr.setVariablesContext(p.variablesContext)
      val translator = new GrelToQueryTranslator(new GrelToQueryMapping(new SparkSQLDialect()))
      // The translation result is logged as JSON before its result string is taken, which helps
      // trace what Spark will parse.
      val translationResult = translator.translateToString(grelExpr, true)
      logger.info("Translation result " + JSON.json(translationResult))
      translationResult.result
    }

    val exprStr = forcedSQLTranslation
    val rawExpr = functions.expr(exprStr)
    
    // Cast to the forced type when one is set
    val expr = if (p.forcedCast != null) {
      // The name is set on the shared parameter object itself before conversion, and only the
      // converted field's dataType is used for the cast.
      p.forcedCast.setName(p.column)
      rawExpr.cast(dkuToSpark(p.forcedCast).dataType)
    } else rawExpr

    // An existing column keeps its value where the expression yields null
    if (df.columns.contains(p.column)) {
      df.withColumn(p.column, functions.coalesce(expr, functions.col(p.column)))
    } else {
      df.withColumn(p.column, expr)
    }
  }
}
