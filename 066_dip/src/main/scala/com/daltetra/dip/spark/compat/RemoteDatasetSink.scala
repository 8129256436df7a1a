/*
 * Appends each micro-batch of a structured stream to a remote dataset. The provider builds a sink
 * from the stream options, and the sink reads the dataset name, its JSON schema and an API value
 * from those options. It reshapes each row to follow the dataset schema and writes through one
 * partition, tagged with the batch id.
 */
package com.daltetra.dip.spark.compat

import com.daltetra.dip.spark._
import com.daltetra.dip.coremodel.Schema
import com.daltetra.dip.utils.JSON
import com.daltetra.dss.spark.WriteMode
import org.apache.log4j.Logger
import org.apache.spark.sql.execution.streaming.Sink
import org.apache.spark.sql.sources.StreamSinkProvider
import org.apache.spark.sql.streaming.OutputMode
import org.apache.spark.sql.{DataFrame, SQLContext}

import scala.collection.JavaConverters._

class RemoteDatasetSink(
    sqlContext: SQLContext,
    parameters: Map[String, String],
    partitionColumns: Seq[String],
    outputMode: OutputMode) extends Sink {

  private val logger = Logger.getLogger("dku.spark.stream.remote.sink")

  override def addBatch(batchId: Long, batchDf: DataFrame): Unit = {
    val dsFullName = parameters("datasetFullName")
    val dsSchema = JSON.parse(parameters("datasetSchema"), classOf[Schema])
    val apiTicket = parameters("apiTicket")
    val rdd = toRDDWithSchema(batchDf)
    logger.info(s"batchId=$batchId dkuRDD.partitions.length=${rdd.partitions.length}")
    // A batch whose RDD has no partitions writes nothing.
    if (rdd.partitions.length > 0) {
      val dfSchema = batchDf.schema
      val dkuRDD = rdd.map { dfRow =>
        require (dfRow.size == dfSchema.size, s"Trying to save ${dfSchema.size} columns but DataFrame row contains ${dfRow.size}")
        // Values follow the dataset schema's order and are looked up by name. A null value becomes
        // an empty string, and so does a name missing from the row, because fieldIndex then throws
        // IllegalArgumentException.
        dsSchema.columns.asScala.map { col =>
          try {
            val i = dfRow.fieldIndex(col.getName)
            if (dfRow.get(i) != null)
              sparkToDku(dfRow, i, dfSchema(i).dataType, col.getType)
            else
              ""
          } catch {
            // for now, ignore this column
            case e: IllegalArgumentException => ""
          }
        }.toList
      }
      // All rows are merged into one partition and appended, with the batch id passed as a string.
      RemoteDatasetRDD.saveToDatasetInternal(RemoteDatasetRDD.resizeToOnePartition(dkuRDD), dsFullName, dsSchema, null, WriteMode.Append, batchId.toString, apiTicket);
    }
  }
}

class RemoteDatasetSinkProvider extends StreamSinkProvider {
  override def createSink(
    sqlContext: SQLContext,
    parameters: Map[String, String],
    partitionColumns: Seq[String],
    outputMode: OutputMode): Sink = {
    new RemoteDatasetSink(sqlContext, parameters, partitionColumns, outputMode)
  }
}
