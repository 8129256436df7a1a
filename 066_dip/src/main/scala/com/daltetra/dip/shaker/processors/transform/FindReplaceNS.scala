/*
 * Runs a find-and-replace step on a Spark DataFrame. process picks the target columns, drops the
 * output name unless a single column is targeted, and passes non-empty mappings on to handle.
 * handle normalizes each mapping's find text and picks a cell normalizer. It then builds one
 * Column expression per target column for the chosen matching mode (whole cell, substring or
 * regex) and writes it with withColumn. With stopAfterFirstMatch the mappings form one chain of
 * when branches, so only the first hit applies; otherwise they are folded, so each mapping works
 * on the previous mapping's output.
 */
package com.daltetra.dip.shaker.processors.transform

import scala.collection.JavaConverters._
import scala.collection.mutable.Buffer

import org.apache.commons.lang.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.Column
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.coalesce
import org.apache.spark.sql.functions.length
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.functions.lower
import org.apache.spark.sql.functions.regexp_replace
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.functions.when
import org.apache.spark.sql.types.StringType

import com.daltetra.dip.datasets.Type
import com.daltetra.dip.shaker.NativeSparkProcessor
import com.daltetra.dip.shaker.model._
import com.daltetra.dip.shaker.processors.AppliesToProcessor
import com.daltetra.dip.shaker.text.StringMatchingMode
import com.daltetra.dip.shaker.text.StringNormalizationMode
import com.daltetra.dip.shaker.text.StringNormalizer
import com.daltetra.dip.spark.sparkToDku
import com.daltetra.dip.utils.NotImplementedException

class FindReplaceNS(val param: StepParams) extends NativeSparkProcessor with com.daltetra.dip.shaker.AppliesToNS {
  /**
   * The cast throws ClassCastException at construction if the step parameters are not a
   * FindReplace.Parameter.
   */
  val p = param.asInstanceOf[FindReplace.Parameter]
  val logger = Logger.getLogger("dku.spark.shaker.FindReplaceNS")

  /**
   * Empty replacement values are skipped. For example, with replacements "1", "" and "x" under
   * _.toLong, "" is ignored, "1" parses and "x" throws, so the result is true.
   */
  def someCannotParse(mappings: Buffer[(String, String)], parsing: String => Any): Boolean = {
    mappings
      .filter(m => !StringUtils.isEmpty(m._2))
      .exists(m => try {
        parsing(m._2)
        false
      } catch {
        case e: Exception => true // any exception is good enough to decide that this from/to mapping is invalid
      })
  }
  override def process(df: DataFrame): DataFrame = {
    logger.info(s"FindReplaceNS received ${df.columns}")
    val columns = getColumns(p, df)
    logger.info(s"FindReplaceNS works on ${columns}")
    // For multi-column targets this clears the output name on the shared parameter object, so
    // defaultIfBlank later writes each column back in place.
    if (p.appliesTo != AppliesToProcessor.AppliesTo.SINGLE_COLUMN) p.output = null
    // With no mappings the frame is returned unchanged, or the first target column is copied under
    // the output name. This also means handle only runs with at least one mapping, which its when
    // chains rely on, since finalWhen would otherwise stay null.
    if (p.mapping == null || p.mapping.isEmpty)
        if (StringUtils.isNotBlank(p.output)) return df.withColumn(p.output, df.col(columns(0)))
        else df
    else
      handle(df, columns)

  }

  def handle(df: DataFrame, columns: List[String]) = {
    var dfModified = df

    // Build normalization function
    val applyNormalization = (cell: String) => StringNormalizer.normalize(cell)
    val normalizationUDF = udf(applyNormalization)
    // EXACT leaves cells as they are and LOWERCASE lowercases them. NORMALIZED lowercases and also
    // applies the StringNormalizer UDF, but only outside the PATTERN and SUBSTRING modes.
    val normalizationApplier = (p.normalization, p.matching) match {
      case (StringNormalizationMode.EXACT, _) => (column: Column) => column
      case (StringNormalizationMode.LOWERCASE, _) => (column: Column) => lower(column)
      case (StringNormalizationMode.NORMALIZED, StringMatchingMode.PATTERN) => (column: Column) => lower(column)
      case (StringNormalizationMode.NORMALIZED, StringMatchingMode.SUBSTRING) => (column: Column) => lower(column)
      case (StringNormalizationMode.NORMALIZED, _) => (column: Column) => normalizationUDF(lower(column))
    }

    // Find texts go through p.normalization so they compare with cells normalized the same way.
    // Replacement texts are kept as given.
    val normalizedMappings = p.mapping.asScala.map(subst => (p.normalization(subst.from), subst.to))

    columns.foreach { column =>
      p.matching match {

        // Matching the full string
        case StringMatchingMode.FULL_STRING =>
          val dfColWithEmptyInsteadOfNull =
            if (sparkToDku(df.schema(column)).getType == Type.STRING) {
              // Coalesce current column cell with empty string if null (fails otherwise match empty cell)
              coalesce(df.col(column), lit(""))
            } else {
              df.col(column)
            }
          // Take mappings a→b and b→c on the cell "a". The when chain gives "b", because the first
          // matching branch wins. The fold turns "a" into "b" and then into "c".
          var bigCaseWhen = if (p.stopAfterFirstMatch) {
            // This is the value for unmatched cells. It is cast to string when some replacement
            // cannot parse as the column's integer, floating-point or boolean type, so the
            // fallback has the same string type as those replacement literals.
            val dfColCompatibleWithSubstitutions =
              // Handle special case of non-string column with invalid substitutions (ie. non-integers for integer column, non-floats for float column, non-booleans for boolean column)
              if (sparkToDku(df.schema(column)).getType.isInteger && someCannotParse(normalizedMappings, _.toLong)) {
                df.col(column).cast(StringType)
              } else if (sparkToDku(df.schema(column)).getType.isFloatingPoint && someCannotParse(normalizedMappings, _.toDouble)) {
                df.col(column).cast(StringType)
              } else if (sparkToDku(df.schema(column)).getType == Type.BOOLEAN && someCannotParse(normalizedMappings, _.toBoolean)) {
                df.col(column).cast(StringType)
              } else {
                df.col(column)
              }
            var finalWhen: Column = null
            val normalizedColumn = normalizationApplier(dfColWithEmptyInsteadOfNull)
            normalizedMappings.foreach(subst =>
              if (finalWhen == null) {
                finalWhen = when(normalizedColumn.eqNullSafe(subst._1), subst._2)
              } else {
                finalWhen = finalWhen.when(normalizedColumn.eqNullSafe(subst._1), subst._2)
              }
            )
            // Unmatched cells take the column without the coalesce, so a null cell with no match
            // stays null. The fold below starts from the coalesced column and turns such a cell
            // into "".
            finalWhen.otherwise(dfColCompatibleWithSubstitutions)
          } else {
            // Each step normalizes the running value again, so text produced by an earlier
            // replacement can be matched by a later find text.
            normalizedMappings.foldLeft(dfColWithEmptyInsteadOfNull)(
              (curWhen, subst) =>
              when(normalizationApplier(curWhen).eqNullSafe(subst._1), subst._2)
              .otherwise(curWhen)
            )
          }
          dfModified = dfModified.withColumn(StringUtils.defaultIfBlank(p.output, column), bigCaseWhen)

        // Substring
        case StringMatchingMode.SUBSTRING =>
          var bigCaseWhen = if (p.stopAfterFirstMatch) {
            var finalWhen: Column = null
            // The test compares the normalized cell with the normalized find text. The replacement
            // itself is applied to the raw cell.
            val normalizedColumn = normalizationApplier(df.col(column))
            normalizedMappings.foreach { subst =>
              // An empty find text matches only null or zero-length cells and replaces the whole
              // cell. For example, the mapping "" → "N/A" turns null into "N/A".
              if (StringUtils.isEmpty(subst._1)) {
                // Special case when trying to replace an empty cell (needs coalesce)
                val cond = length(coalesce(normalizedColumn, lit(""))).equalTo(lit(0))
                val replaced = lit(subst._2)
                if (finalWhen == null) {
                  finalWhen = when(cond, replaced)
                } else {
                  finalWhen = finalWhen.when(cond, replaced)
                }
              } else {
                // Pattern.quote makes the find text literal. The (?i) prefix makes it
                // case-insensitive unless normalization is EXACT.
                val pattern = if (p.normalization == StringNormalizationMode.EXACT) java.util.regex.Pattern.quote(subst._1) else "(?i)" + java.util.regex.Pattern.quote(subst._1)
                val cond = normalizedColumn.contains(subst._1)
                // The replacement is quoted because regexp_replace reads the replacement with
                // Java regex syntax, so backslashes and dollar signs come out literally.
                val replaced = regexp_replace(df.col(column), pattern, java.util.regex.Matcher.quoteReplacement(subst._2))
                if (finalWhen == null) {
                  finalWhen = when(cond, replaced)
                } else {
                  finalWhen = finalWhen.when(cond, replaced)
                }
              }
            }
            finalWhen.otherwise(df.col(column))
          } else {
            // Each non-empty find text is replaced throughout the running value with no
            // containment test, because regexp_replace leaves the value unchanged when nothing
            // matches.
            normalizedMappings.foldLeft(df.col(column))((curWhen, subst) =>
              {
                val pattern = if (p.normalization == StringNormalizationMode.EXACT) java.util.regex.Pattern.quote(subst._1) else "(?i)" + java.util.regex.Pattern.quote(subst._1)
                if (StringUtils.isEmpty(subst._1)) {
                  // Special case when trying to replace an empty cell (needs coalesce)
                  val cond = length(coalesce(curWhen, lit(""))).equalTo(lit(0))
                  val replaced = lit(subst._2)
                  when(cond, replaced).otherwise(curWhen)
                } else {
                  regexp_replace(curWhen, pattern, java.util.regex.Matcher.quoteReplacement(subst._2))
                }
              }
            )
          }
          dfModified = dfModified.withColumn(StringUtils.defaultIfBlank(p.output, column), bigCaseWhen)

        // Pattern
        case StringMatchingMode.PATTERN =>
          var bigCaseWhen = if (p.stopAfterFirstMatch) {
            var finalWhen: Column = null
            normalizedMappings.foreach { subst =>
              // In this mode the find text is a regex used as written, and the replacement is not
              // quoted, so group references such as $1 are expanded.
              val pattern = if (p.normalization == StringNormalizationMode.EXACT) subst._1 else "(?i)" + subst._1
              if (finalWhen == null) {
                finalWhen = when(df.col(column).rlike(pattern), regexp_replace(df.col(column), pattern, subst._2))
              } else {
                finalWhen = finalWhen.when(df.col(column).rlike(pattern), regexp_replace(df.col(column), pattern, subst._2))
              }
            }
            finalWhen.otherwise(df.col(column))
          } else {
            // Every regex is applied in turn, each one to the result of the previous one.
            normalizedMappings.foldLeft(df.col(column))((curWhen, subst) =>
              {
                val pattern = if (p.normalization == StringNormalizationMode.EXACT) subst._1 else "(?i)" + subst._1
                regexp_replace(curWhen, pattern, subst._2)
              }
            )
          }
          dfModified = dfModified.withColumn(StringUtils.defaultIfBlank(p.output, column), bigCaseWhen)

        // Any other matching mode is rejected with NotImplementedException.
        case _ => throw new NotImplementedException()
      }
    }
    dfModified

  }

}
