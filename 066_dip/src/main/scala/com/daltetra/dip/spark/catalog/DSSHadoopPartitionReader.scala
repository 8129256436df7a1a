/*
 * Reads one whole file of a serialized dataset as Spark internal rows through a Hadoop record
 * reader. All setup happens on construction: it copies the broadcast Hadoop configuration, parses
 * the dataset and works out which columns come from the file and which partition dimension ids get
 * appended. It then applies the extra and dependency config keys and opens a record reader over
 * one split covering the full file. Spark calls next and get in turn until next returns false,
 * then close releases the reader.
 */
package com.daltetra.dip.spark.catalog

import java.io.File
import java.net.URI

import org.apache.spark.sql.types._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import com.daltetra.dip.spark._
import com.daltetra.dip.coremodel._
import org.apache.spark.unsafe.types.UTF8String

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConverters._
import org.apache.spark.sql.catalyst.InternalRow

import org.apache.spark.sql.connector.read.PartitionReader
import org.apache.hadoop.mapreduce.{JobID, TaskAttemptID, TaskID, TaskType}
import org.apache.spark.broadcast.Broadcast
import com.daltetra.dip.shaker.mrimpl.ShakerEnvironment
import com.daltetra.dip.shaker.mrimpl.formats.UniversalFileInputFormat
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig
import com.daltetra.dip.security.DSSAuthCtx
import com.daltetra.dip.utils.JSON
import com.google.gson.reflect.TypeToken
import org.apache.hadoop.mapreduce.lib.input.FileSplit
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl
import org.apache.log4j.Logger
import org.apache.spark.util.SerializableConfiguration

case class DSSHadoopPartitionReader(
                                     broadcastedConf: Broadcast[SerializableConfiguration],
                                     path: String,
                                     extraConf: String,
                                     schema: StructType,
                                     dataset: String,
                                     clientFactory: DSSIntercomClientFactory,
                                     dimensionIds: Array[String]) extends PartitionReader[InternalRow] {

  /**
   * Copied so that keys set below stay on this reader and don't change the broadcast value.
   */
  val hadoopConf = new Configuration(broadcastedConf.value.value)

  /**
   * Copied before any keys are set; both configurations get the same keys later, but only jobConf
   * gets the input dataset config.
   */
  val jobConf = new Configuration(hadoopConf)

  /**
   * Filled by registerDependencies below, then set on both configurations.
   */
  val configKeys = new ArrayBuffer[SimpleKeyValue]
  val resourceJars = new ArrayBuffer[File]

  ShakerEnvironment.setup()

  val sd = JSON.parse(dataset, classOf[SerializedDataset])
  val dssSchema = sd.getSchema
  val ds = Dataset.fromSerialized(sd)

  // with partition values, read only the columns known to the DSS schema and append the values of the requested dimensions
  val (readSchema, readDssSchema, readDimensionIds, readDimensionNames) = if (dimensionIds.isEmpty) {
    (schema, schema.fields.map { f => dssSchema.getColumn(f.name) }, Array.empty[UTF8String], Array.empty[String])
  } else {
    // Requested columns unknown to the DSS schema are dropped here. For example, requested
    // a,b,country over a DSS schema with a,b gives a read schema of a,b, and country may come back
    // as an appended dimension.
    val readSchema = new StructType(schema.fields.filter(f => dssSchema.getColumn(f.name) != null))
    val readDssSchema = readSchema.fields.map { f => dssSchema.getColumn(f.name) }
    val schemaColumnNames = schema.fields.map(_.name).toSet
    // zipped stops at the shorter of the ids and the dimension names, and pairs them by position.
    // Only dimensions whose name is among the requested columns and missing from the DSS schema
    // (the ones the table appends) are kept, in partitioning order; the others are read from the file.
    val dimensionIdAndNames = (dimensionIds, sd.partitioning.getDimensionNames.asScala).zipped.toList
      .filter { case (dimensionId, dimensionName) => schemaColumnNames.contains(dimensionName) && dssSchema.getColumn(dimensionName) == null }
    (readSchema, readDssSchema, dimensionIdAndNames.map { case (dimensionId, dimensionName) => UTF8String.fromString(dimensionId) }.toArray, dimensionIdAndNames.map(_._2).toArray)
  }

  // Logs the requested columns, not the narrowed read schema.
  DSSHadoopPartitionReader.logger.info("partition reader: dataset=" + sd.projectKey + "." + sd.name + " columns=" + schema.map(_.name).mkString(",") + " path=" + path)

  // Goes into jobConf, the configuration the task context below is built on.
  UniversalFileInputFormat.setInputDatasetConfig(jobConf, new DatasetConfig(sd))
  UniversalFileInputFormat.registerDependencies(DSSAuthCtx.newNone(), ds, configKeys.asJava, resourceJars.asJava)

  // apply the extra config and the dataset's dependency config to both configurations
  JSON.parse(extraConf, new TypeToken[java.util.List[SimpleKeyValue]]() {}).asScala.foreach { configKey =>
    jobConf.set(configKey.key, configKey.value)
    hadoopConf.set(configKey.key, configKey.value)
  }
  // Applied after the extra config, so on a duplicate key the dependency value wins.
  configKeys.foreach { configKey =>
    jobConf.set(configKey.key, configKey.value)
    hadoopConf.set(configKey.key, configKey.value)
  }

  /**
   * The path is parsed as a URI, so its scheme picks the file system.
   */
  val filePath = new Path(new URI(path))
  val fs = filePath.getFileSystem(jobConf)
  val file = fs.getFileStatus(filePath)
  /**
   * One split from offset 0 to the file length with no host hints, so this reader covers the whole
   * file.
   */
  val fileSplit = new FileSplit(filePath, 0, file.getLen, Array.empty[String])
  /**
   * Map task 0, attempt 0, of a new JobID.
   */
  val attemptId = new TaskAttemptID(new TaskID(new JobID(), TaskType.MAP, 0), 0)
  val taskAttemptContext = new TaskAttemptContextImpl(jobConf, attemptId)

  val format = new UniversalFileInputFormat()
  val recordReader = format.createRecordReader(fileSplit, taskAttemptContext)

  // Must run before the first nextKeyValue call in next.
  recordReader.initialize(fileSplit, taskAttemptContext)

  override def next(): Boolean = {
    recordReader.nextKeyValue()
  }

  override def get(): InternalRow = {
    val record = recordReader.getCurrentValue
    // Each value is found by column name through the record's column factory and converted with
    // its DSS column, in read schema order.
    val rowVals = readDssSchema.map { sc => dkuStringToSparkInternal(record.getRow.get(record.getColumnFactory.column(sc.getName)), sc) }
    // Dimension ids come after the file columns, e.g. values for a,b plus id "FR" give the row (a,
    // b, "FR").
    InternalRow.fromSeq(rowVals ++ readDimensionIds)
  }

  override def close() = recordReader.close()

}

object DSSHadoopPartitionReader {
  /**
   * Shared by every reader instance.
   */
  val logger = Logger.getLogger("dip.spark.dss.hadoop.v2")
}
