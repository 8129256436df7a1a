/*
 * Checks user Scala code by wrapping it in a compilable class, compiling it with a reporter that
 * stores diagnostics, and turning each stored diagnostic into a positioned message on the returned
 * validation result. In FUNCTION mode the code first becomes the body of a transform method.
 * Reported line numbers are shifted back by the wrapper's added lines so they point into the
 * user's own text.
 */
package com.daltetra.dip.sek

import com.daltetra.dip.coremodel.InfoMessage
import com.daltetra.dip.coremodel.InfoMessage.Severity
import com.daltetra.dip.recipes.code.scala.CodeMode
import com.daltetra.dip.recipes.code.scala.ScalaService.ScalaRecipeValidationResult
import com.daltetra.dip.recipes.consistency.RecipeCodes
import com.daltetra.dip.utils.DKULogger
import scala.tools.nsc.reporters.StoreReporter
import scala.reflect.internal.util.BatchSourceFile

class ScalaValidator {
  private val logger = DKULogger.getLogger("dku.sek.scala")

  def validate(code: String, mode: CodeMode) = {
    val ret = new ScalaRecipeValidationResult
    val result = ret.genericCheckResult

    // offset counts the lines the mode prefix adds: the FUNCTION prefix ends in one newline, so it
    // adds 1, and FREE_FORM adds none.
    val (prefix, suffix, offset) = mode match {
      case CodeMode.FREE_FORM => ("", "", 0)
      case CodeMode.FUNCTION => (
        """def transform(inputDatasets: Map[String, org.apache.spark.sql.DataFrame], sparkContext: org.apache.spark.SparkContext, sqlContext: org.apache.spark.sql.SQLContext, dkuContext: com.daltetra.dss.spark.DaltetraSparkContext): Map[String, org.apache.spark.sql.DataFrame] = {
""", "\n}", 1)
    }

    val wrappedCode = prefix + code + suffix
    this.logger.debug("Checking code: " + wrappedCode)

    val r = new StoreReporter()
    // The compiler writes its diagnostics into r, which is read once compilation returns.
    val compiler = makeCompiler(r)

    try {
      val fullyWrappedCode = 
        """class ValidateMe extends (() => Any) with java.io.Serializable {
  def apply() = {
""" + wrappedCode + "\n" +
"""  }
}
"""
      val file = new BatchSourceFile("inline", fullyWrappedCode)
      compiler.compileSources(List(file))
    } catch {
      // A thrown exception becomes one generic error, but the loop below still converts whatever r
      // stored before it.
      case e : Exception => result.withError(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Compilation error: " + e.getMessage())
    }

    // Lines added by the wrappers before the user's code
    val lineOffset = 2 + offset

    r.infos foreach(info => {
      try {
        // The severity's string must match an InfoMessage.Severity constant name, or valueOf
        // throws and the fallback runs.
        val sevField = info.getClass().getDeclaredField("severity")
        sevField.setAccessible(true)
        val sev = sevField.get(info).toString()
        val m = new InfoMessage(Severity.valueOf(sev), "Syntax error", info.msg).withPos(info.pos.line - lineOffset, 1)
        result.messages.add(m)
      } catch {
        case t : Throwable => {
          // Fall back to reading the severity from the last word of the info's text
          try {
            val sev = info.toString().split(" ").last
            val m = new InfoMessage(Severity.valueOf(sev), "Syntax error", info.msg).withPos(info.pos.line - lineOffset, 1)
            result.messages.add(m)
          } catch {
            // The diagnostic is then only logged and never added to result.
            case t : Throwable => this.logger.error("Can't handle error line: " + info, t)
          } 
        }
      }
    })

    ret
  }
}
