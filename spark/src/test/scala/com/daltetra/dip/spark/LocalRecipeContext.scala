package com.daltetra.dip.spark

import java.io.{File, InputStream}

import com.daltetra.dip.dataflow.exec.AbstractCodeBasedActivityRunner.FlowSpec
import com.daltetra.dip.dataflow.graph.FlowComputable
import com.daltetra.dip.spark.recipe.DaltetraSparkRecipeContext
import com.daltetra.dss.spark.{FSBrowsePath, ManagedFolderInfo, WriteMode}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.types.StructType

import scala.collection.mutable

/**
 * Test helper: the recipe context of a flow whose datasets are CSV files of the test, read with
 * the session the job opens; what the job saves is kept with its partition and write mode.
 */
class LocalRecipeContext(csvByDataset: Map[String, File], outputs: Seq[String]) extends DaltetraSparkRecipeContext {
  override val projectKey = "PROJ"
  override lazy val flowSpec: FlowSpec = {
    val spec = new FlowSpec
    csvByDataset.keys.foreach { name =>
      val in = new FlowSpec.SpecInput
      in.`type` = FlowComputable.FCType.DATASET; in.fullName = "PROJ." + name; in.smartName = name; in.role = "main"
      spec.in.add(in)
    }
    outputs.foreach { name =>
      val out = new FlowSpec.SpecOutput
      out.`type` = FlowComputable.FCType.DATASET; out.fullName = "PROJ." + name; out.smartName = name; out.role = "main"
      spec.out.add(out)
    }
    spec
  }
  val saved = mutable.LinkedHashMap[String, (Seq[String], String, WriteMode.WriteMode)]()
  val schemas = mutable.LinkedHashMap[String, StructType]()

  override def internalGetDataFrame(ss: SparkSession, name: String, partitions: List[String], columnNames: List[String], filter: String): DataFrame =
    ss.read.option("header", "true").option("inferSchema", "true").csv(csvByDataset(name.stripPrefix("PROJ.")).getAbsolutePath)
  override def internalSave(name: String, df: DataFrame, partition: String, mode: WriteMode.WriteMode): Unit =
    saved(name) = (df.collect().map(_.mkString(",")).sorted.toSeq, partition, mode)
  override def writeSchema(name: String, schema: StructType): Unit = schemas(name) = schema

  override def getStream(ref: String) = ???
  override def internalSaveStreaming(name: String, df: DataFrame, outputMode: String) = ???
  override def internalSaveStreamingToStreamingEndpoint(ref: String, df: DataFrame, outputMode: String, useRaw: Boolean) = ???
  override def writeStreamingEndpointSchema(ref: String, schema: StructType) = ???
  override def listDatasetPartitions(name: String): Array[String] = ???
  override def getManagedFolderRoot(id: String, projectKey: String): File = ???
  override def getManagedFolderInfo(id: String, projectKey: String): ManagedFolderInfo = ???
  override def getManagedFolderPathDetails(id: String, projectKey: String, path: String): FSBrowsePath = ???
  override def listManagedFolderPartitions(id: String, projectKey: String): Array[String] = ???
  override def listManagedFolderPartitionPaths(id: String, projectKey: String, partition: String): Array[String] = ???
  override def getManagedFolderDownloadStream(id: String, projectKey: String, path: String): InputStream = ???
  override def uploadManagedFolderPathData(id: String, projectKey: String, path: String, data: InputStream): Unit = ???
  override def clearManagedFolder(id: String, projectKey: String): Unit = ???
  override def clearManagedFolderPartition(id: String, projectKey: String, partition: String): Unit = ???
  override def clearManagedFolderPath(id: String, projectKey: String, path: String): Unit = ???
}
