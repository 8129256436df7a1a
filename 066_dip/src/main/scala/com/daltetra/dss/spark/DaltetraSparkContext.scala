package com.daltetra.dss.spark

import java.io.{File, InputStream}

import com.daltetra.dip.spark.streamCompat.DSSStreamingQuery
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.{DataFrame, SQLContext, SparkSession}
import org.apache.spark.sql.types.StructType

import scala.collection.mutable.ArrayBuffer

/**
 * Access to the datasets, folders and variables of the flow from Spark code. The reads and writes
 * themselves are done by the implementation (StdDaltetraSparkContext); this trait gives them their
 * user-facing forms.
 */
trait DaltetraSparkContext {
  val projectKey: String
  val flowVariables: Map[String, Any] = Map()
  val customVariables: Map[String, Any] = Map()

  /** Takes a SparkSession, or the SQLContext of one */
  def asSparkSession(ctx: Any): SparkSession = ctx match {
    case ss: SparkSession => ss
    case sqlc: SQLContext => sqlc.sparkSession
    case _ => throw new IllegalArgumentException("Expected a SparkSession or a SQLContext, got " + ctx)
  }

  def internalGetDataFrame(sparkSession: SparkSession, datasetSmartName: String, partitions: List[String] = null,
                           columnNames: List[String] = null, filterExpression: String = null): DataFrame

  def getDataFrame(sqlContext: Any, datasetSmartName: String, partitions: Option[List[String]] = None,
                   columnNames: List[String] = null, filterExpression: String = null): DataFrame = {
    internalGetDataFrame(asSparkSession(sqlContext), datasetSmartName, partitions.orNull, columnNames, filterExpression)
  }

  def internalSave(datasetSmartName: String, df: DataFrame, targetPartition: String = null, writeMode: WriteMode.WriteMode = WriteMode.Overwrite): Unit

  def save(datasetSmartName: String, df: DataFrame, targetPartition: Option[String] = None,
           writeMode: Option[WriteMode.WriteMode] = None, writeSchema: Boolean = true): Unit = {
    if (writeSchema) this.writeSchema(datasetSmartName, df.schema)
    internalSave(datasetSmartName, df, targetPartition.orNull, writeMode.getOrElse(WriteMode.Overwrite))
  }

  def writeSchema(datasetSmartName: String, schema: StructType): Unit

  def writeSchema(datasetSmartName: String, df: DataFrame): Unit = writeSchema(datasetSmartName, df.schema)

  def getStream(streamingEndpointRef: String): DataFrame

  def internalSaveStreaming(datasetSmartName: String, df: DataFrame, outputMode: String): DSSStreamingQuery

  def internalSaveStreamingToStreamingEndpoint(streamingEndpointRef: String, df: DataFrame, outputMode: String, useRaw: Boolean): DSSStreamingQuery

  def writeStreamingEndpointSchema(streamingEndpointRef: String, schema: StructType): Unit

  def saveStreamingQueryToDataset(datasetSmartName: String, df: DataFrame, writeSchema: Boolean, outputMode: String): DSSStreamingQuery = {
    if (writeSchema) this.writeSchema(datasetSmartName, df.schema)
    internalSaveStreaming(datasetSmartName, df, outputMode)
  }

  def saveStreamingQueryToStreamingEndpoint(streamingEndpointRef: String, df: DataFrame, writeSchema: Boolean, outputMode: String): DSSStreamingQuery = {
    if (writeSchema) writeStreamingEndpointSchema(streamingEndpointRef, df.schema)
    internalSaveStreamingToStreamingEndpoint(streamingEndpointRef, df, outputMode, false)
  }

  def listDatasetPartitions(datasetSmartName: String): Array[String]
  def getManagedFolderRoot(managedFolderId: String, projectKey: String): File
  def getManagedFolderInfo(managedFolderId: String, projectKey: String): ManagedFolderInfo
  def getManagedFolderPathDetails(managedFolderId: String, projectKey: String, path: String): FSBrowsePath
  def listManagedFolderPartitions(managedFolderId: String, projectKey: String): Array[String]
  def listManagedFolderPartitionPaths(managedFolderId: String, projectKey: String, partition: String): Array[String]
  def getManagedFolderDownloadStream(managedFolderId: String, projectKey: String, path: String): InputStream
  def uploadManagedFolderPathData(managedFolderId: String, projectKey: String, path: String, data: InputStream): Unit
  def clearManagedFolder(managedFolderId: String, projectKey: String): Unit
  def clearManagedFolderPartition(managedFolderId: String, projectKey: String, partition: String): Unit
  def clearManagedFolderPath(managedFolderId: String, projectKey: String, path: String): Unit
}

/** Told once the Spark context of the process exists */
trait DaltetraSparkContextListener {
  def gotSparkContext(sc: SparkContext): Unit = {}
}

/**
 * The process-wide context: the entry point sets it, user code gets it with the Spark context,
 * and listeners hear of that Spark context when it is handed in.
 */
object DaltetraSparkContext {
  private var context: DaltetraSparkContext = null
  private val listeners = new ArrayBuffer[DaltetraSparkContextListener]()
  var sparkContext: SparkContext = null

  def setContext(dsc: DaltetraSparkContext): Unit = synchronized {
    context = dsc
  }

  def addListener(listener: DaltetraSparkContextListener): Unit = synchronized {
    listeners += listener
    if (sparkContext != null) listener.gotSparkContext(sparkContext)
  }

  def buildSparkConf(): SparkConf = new SparkConf()

  def getContext(sc: SparkContext): DaltetraSparkContext = synchronized {
    if (context == null) throw new IllegalStateException("No Daltetra Spark context was set up in this process")
    if (sparkContext ne sc) {
      sparkContext = sc
      listeners.foreach(_.gotSparkContext(sc))
    }
    context
  }

  def resetContext(): Unit = synchronized {
    context = null
    sparkContext = null
    listeners.clear()
  }
}
