/*
 * Streams one dataset's rows from a remote API as tab-separated text and turns them into Spark
 * internal rows. Construction parses the serialized dataset, picks the columns and partition
 * dimension values to return, posts a read request and opens a line reader over the response.
 * next() parses the next record into the shared buffer out, get() converts that buffer, and
 * close() drains the stream, posts a verify call with the session id and closes the client.
 */
package com.daltetra.dip.spark.catalog

import org.apache.log4j.Logger
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.PartitionReader
import org.apache.spark.sql.types.StructType

import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils

import java.nio.charset.StandardCharsets
import java.util.{ArrayList => JArrayList}

import scala.collection.JavaConverters._

import com.daltetra.dip.coremodel.SerializedDataset
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser
import com.daltetra.dip.input.stream.InputStreamLineReader
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils.DatasetStreamingRequestSettings
import com.daltetra.dip.spark.dkuStringToSparkInternal
import com.daltetra.dip.utils.JSON
import org.apache.spark.unsafe.types.UTF8String

case class DSSPartitionReader(
  schema: StructType,
  dataset: String,
  clientFactory: DSSIntercomClientFactory,
  dimensionIds: Array[String] = Array.empty[String] // partition ids, sent joined with "|"
) extends PartitionReader[InternalRow] {

  val sd = JSON.parse(dataset, classOf[SerializedDataset])
  val dssSchema = sd.getSchema()

  /**
   * With dimension ids, unknown columns are dropped and only dimensions named in the Spark schema
   * but absent from the DSS schema are kept, appended to every row as constants. Example: ids
   * ["a","b"], names ["day","country"], "country" only in the Spark schema, so readDimensionIds is
   * ["b"].
   */
  val (readSchema, readDssSchema, readDimensionIds, readDimensionNames) = if (dimensionIds.isEmpty) {
    (schema, schema.fields.map(f => dssSchema.getColumn(f.name)), Array.empty[UTF8String], Array.empty[String])
  } else {
    val subSchema = StructType(schema.fields.filter(f => dssSchema.getColumn(f.name) != null)) // keep only columns known to the DSS schema
    val subDssSchema = subSchema.fields.map(f => dssSchema.getColumn(f.name))
    // filter out dimension that are not in the final schema, or that the DSS schema holds (read with the data)
    val schemaColumnNames = schema.fields.map(_.name).toSet
    // zipped pairs ids and names by position, stopping at the shorter of the two.
    val dimensionIdAndNames = (dimensionIds, sd.partitioning.getDimensionNames().asScala).zipped.toList.filter(x => schemaColumnNames.contains(x._2) && dssSchema.getColumn(x._2) == null)

    (
      subSchema,
      subDssSchema,
      dimensionIdAndNames.map(x => UTF8String.fromString(x._1)).toArray,
      dimensionIdAndNames.map(_._2).toArray
    )
  }
  val apiClient = clientFactory.build()
  val readSettings = new DatasetStreamingRequestSettings()
  readSettings.columns = readSchema.fields.map(_.name).toList.asJava
  readSettings.format = "tsv-excel-noheader"
  if (!dimensionIds.isEmpty) {
    readSettings.partitions = dimensionIds.mkString("|")
  }

  DSSPartitionReader.logger.info("partition reader: dataset=" + sd.projectKey + "." + sd.name + " columns=" + schema.map(f => f.name).mkString(","))

  val readSessionId = java.util.UUID.randomUUID().toString()
  readSettings.readSessionId = readSessionId

  val entity = try {
    apiClient.postFormToStream(clientFactory.apiPath + "/datasets/read-data2/",
      "projectKey", sd.projectKey,
      "datasetName", sd.name,
      "settings", JSON.json(readSettings)
    )
  } catch {
    // A failure here aborts construction, so close() is never called and the client must be closed
    // now.
    case e: Throwable =>
      apiClient.close()
      throw e
  }

  val reader = try {
    new InputStreamLineReader(entity.getContent(), StandardCharsets.UTF_8)
  } catch {
    case e: Throwable =>
      apiClient.close()
      throw e
  }
  val parser = new RFC4180CSVParser(reader, '\t')
  val out = new JArrayList[String]()

  var eof = false
  var readRecords = 0

  override def next(): Boolean = {
    if (!eof) {
      eof = !parser.next(out)

      if (!eof) {
        readRecords += 1
      }
      // Also true at zero, so an empty stream logs once when it hits eof.
      if (readRecords % 100000 == 0) {
        DSSPartitionReader.logger.info("dataset=" + sd.getFullName() + ": read " + readRecords + " records")
      }
    }

    !eof
  }

  override def get(): InternalRow = {
    if (eof) {
      InternalRow.empty
    } else {
      // zipped stops at the shorter of parsed fields and schema; dimension values follow the data
      // columns in the row.
      val rowVals = (out.asScala, readDssSchema).zipped.map((v, t) => dkuStringToSparkInternal(v, t))
      InternalRow.fromSeq((rowVals ++ readDimensionIds).toSeq)
    }
  }

  override def close(): Unit = {
    try {
      DSSPartitionReader.logger.info("Closing dataset stream")
      // The stream is drained before the verify call, and the finally closes the client even if
      // either step throws.
      EntityUtils.consume(entity)
      apiClient.postFormToStringV(clientFactory.apiPath + "/datasets/verify-read/", "readSessionId", readSessionId)
    } finally {
      DSSPartitionReader.logger.info("Closing dataset api client")
      apiClient.close()
    }
  }
}

object DSSPartitionReader {
  val logger = Logger.getLogger("dip.spark.dss.v2")
}
