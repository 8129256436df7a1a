/*
 * Spark step that turns date text in the chosen columns into datetime, date-only or no-time-zone
 * datetime values, using functions from DateParserNSFunc wrapped as UDFs. process finds the target
 * columns and picks one UDF from two things: the output type, and whether the zone is a fixed id
 * or is read per row from another column. It then writes each parsed column back with withColumn.
 * Timestamp-typed inputs are first turned back into text so they follow the same parsing path.
 */
package com.daltetra.dip.shaker.processors.time

import com.daltetra.dip.datasets.Type
import com.daltetra.dip.shaker._
import com.daltetra.dip.shaker.model._
import com.daltetra.dip.shaker.processors.time.DateParser.Parameter
import org.apache.spark.sql.Column
import org.apache.spark.sql.functions
import org.apache.spark.sql.DataFrame
import org.apache.commons.lang.StringUtils
import com.daltetra.dip.shaker.processors.AppliesToProcessor.AppliesTo
import com.daltetra.dip.spark.datetimeNoTzDataType
import org.apache.spark.sql.types.TimestampType

class DateParserNS(val param: StepParams) extends NativeSparkProcessor with AppliesToNS {
  val p = param.asInstanceOf[Parameter]
  val logger = org.apache.log4j.Logger.getLogger("dku.spark.shaker.DateParserNS")


  def process(df: DataFrame) = {

	logger.info("DateParserNS received " + df.columns.mkString(","));

    val columns =  getColumns(p, df)
    logger.info("DateParserNS works on " + columns.mkString(","));

    // Only single-column mode keeps an output column; clearing it makes defaultIfBlank below fall
    // back to each source column name, so those columns are overwritten in place. This mutates the
    // shared parameter object.
    if (p.appliesTo != AppliesTo.SINGLE_COLUMN) {
      p.outCol = null;
    }

    val outType = p.outType.getType()
    // This sentinel makes the UDF take a second argument, the row's zone id from p.timezone_src.
    val tzFromColumn = "extract_from_column".equals(p.timezone_id)

    val function = {
      // Both cases produce java.sql.Timestamp values, so they share the applyToDate functions.
      if(outType == Type.DATE || (datetimeNoTzDataType == TimestampType && outType == Type.DATETIMENOTZ)) {
        //NOTE: Type.DATETIMENOTZ with a datetimeNoTzDataType other than TimestampType falls below
        if (tzFromColumn) {
          logger.info("Timezone from column " + p.timezone_src);
          // The DateParserNSFunc instance is serialized into the UDF; its formatters are rebuilt
          // wherever it runs.
          val formatsApplierUdf = functions.udf(new DateParserNSFunc(p).applyColumnTZToDate);
          {column: Column => formatsApplierUdf(column, df.col(p.timezone_src))}
        } else {
          logger.info("Timezone fixed to " + p.timezone_id);
          val formatsApplierUdf = functions.udf(new DateParserNSFunc(p).applyFixedTZToDate);
          {column: Column => formatsApplierUdf(column)}
        }
      }
      else if (outType == Type.DATEONLY) {
        if (tzFromColumn) {
          logger.info("Timezone from column " + p.timezone_src);
          val formatsApplierUdf = functions.udf(new DateParserNSFunc(p).applyColumnTZToDateOnly);
          {column: Column => formatsApplierUdf(column, df.col(p.timezone_src))}
        } else {
          logger.info("Timezone fixed to " + p.timezone_id);
          val formatsApplierUdf = functions.udf(new DateParserNSFunc(p).applyFixedTZToDateOnly);
          {column: Column => formatsApplierUdf(column) }
        }
      }
      else if (outType == Type.DATETIMENOTZ) {
        if (tzFromColumn) {
          logger.info("Timezone from column " + p.timezone_src);
          val formatsApplierUdf = functions.udf(new DateParserNSFunc(p).applyColumnTZToDatetimeNoTz);
          {column: Column => formatsApplierUdf(column, df.col(p.timezone_src))}
        } else {
          logger.info("Timezone fixed to " + p.timezone_id);
          val formatsApplierUdf = functions.udf(new DateParserNSFunc(p).applyFixedTZToDatetimeNoTz);
          {column: Column => formatsApplierUdf(column)}
        }
      }
      else {
        // Any other output type fails before any column is changed.
        throw new IllegalArgumentException(s"Unexpected output type ${p.outType.getType}")
      }
    }

    //TODO check empirically if the formatting does UTC
    val handleStringColumn = function
    val handleColumn = {column:String =>
       val colType = df.schema(column).dataType;
       // Such columns are rendered as "yyyy-MM-dd HH:mm:ss.SSS" text, so a configured format must
       // match that text for these values to parse.
       if (colType == TimestampType || colType == datetimeNoTzDataType) {
           logger.info(s"Casting input ${column} to string")
           handleStringColumn(functions.date_format(df.col(column),"yyyy-MM-dd HH:mm:ss.SSS"))
       } else {
           handleStringColumn(df.col(column))
       }
    }
    // Each column is folded in turn. With an output column set, the result goes there, otherwise
    // over the source.
    val dfModified = columns.foldLeft(df){(df, column) => df.withColumn(StringUtils.defaultIfBlank(p.outCol, column), handleColumn(column))}
    logger.info(s"DateParserNS returns ${dfModified.columns.mkString(",")}");
    dfModified

  }

}
