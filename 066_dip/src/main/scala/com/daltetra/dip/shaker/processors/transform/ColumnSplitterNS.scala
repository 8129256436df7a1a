/*
 * Splits one string column on a literal separator, optionally dropping empty chunks and keeping
 * only the first or last few chunks. The chunks are then written either as numbered output columns
 * or as one JSON array column. In column mode the number of columns comes from a count already
 * stored in the report, not from the data, so that count must be present before process runs.
 */
package com.daltetra.dip.shaker.processors.transform

import com.daltetra.dip.shaker._

import org.apache.spark.sql.{DataFrame, functions}

import scala.collection.JavaConverters._
import com.daltetra.dip.utils.JSON.json
import com.daltetra.dip.shaker.model.StepParams
import com.daltetra.dip.shaker.ProcessorWithRecordedReport.ProcessorRecordedReport

class ColumnSplitterNS(val param: StepParams, val report: ProcessorRecordedReport) extends NativeSparkProcessor {

  import ColumnSplitter._
  val p = param.asInstanceOf[ColumnSplitter.Parameter]
  val logger = org.apache.log4j.Logger.getLogger("dku.spark.shaker.ColumnSplitterNS")

  def process(df: DataFrame): DataFrame = {

    val selectedColumn = p.inCol
    val separator = p.separator
    val keepEmptyChunks = p.keepEmptyChunks
    val limitOutput = p.limitOutput
    val limit = p.limit
    val startFrom = p.startFrom

    // A null cell gives an empty array, so every numbered column becomes null and JSON mode writes
    // an empty list.
    val chunksToArray = (x: String) => if (x == null) Array[String]()
    else {
      // Quoting makes the separator literal, and the -1 limit keeps trailing empties: "a,,b,"
      // split on "," gives a, "", b, "".
      val chunks = x.split(java.util.regex.Pattern.quote(separator), -1)
      val filteredChunks = if (!keepEmptyChunks) chunks.filter(!_.isEmpty) else chunks

      // From the end, takeRight then reverse yields the last chunk first: a,b,c with limit 2 gives
      // c,b.
      if (limitOutput && "end" == startFrom)
        filteredChunks.takeRight(limit).reverse
      else if (limitOutput)
        filteredChunks.take(limit)
      else
        filteredChunks
    }

    val dfModified = p.target match {
      case TargetType.COLUMNS => {
        // Chunks past this count are silently not written.
        val createdColumnCount = report.report.getAsJsonPrimitive("createdColumnCount").getAsInt
        val arrayColumn = functions.udf(chunksToArray).apply(df.col(selectedColumn))

        // one output column per chunk index, null when the row has fewer chunks
        (0 to (createdColumnCount - 1)).foldLeft(df) {
          (df, i) =>
            // element_at is 1-based, hence i + 1; names run prefix0, prefix1, and so on.
            df.withColumn(p.outColPrefix + i, functions.when(functions.size(arrayColumn).gt(functions.lit(i)), functions.element_at(arrayColumn, i + 1)))
        }
      }
      case TargetType.JSON => {

        // Reuses the same chunk rules, so JSON and column modes see identical chunks.
        val jsonify = (x: String) => json(chunksToArray(x).toList.asJava)

        df.withColumn(p.outColPrefix, functions.udf(jsonify).apply(df.col(selectedColumn)))
      }
    }
    logger.info("After ColumnSplitterNS, schema is " + dfModified.schema)
    dfModified
  }

}
