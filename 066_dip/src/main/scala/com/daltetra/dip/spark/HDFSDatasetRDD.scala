/*
 * Builds Spark RDDs that read a dataset's rows through a Hadoop new-API input format, and writes
 * RDDs of rows back through the matching output format. Each reader creates a Job from the
 * SparkContext's Hadoop configuration and stores the serialized dataset in it. It lets the handler
 * add its own settings and fills the input paths, either with listed files (possibly collapsed
 * into their folders) or with partition directories, before calling newAPIHadoopRDD. Each writer
 * copies the Hadoop configuration, clears the target according to the write mode, then saves to
 * the root or partition path. extractRows and filterRows are per-partition functions that filter
 * rows and turn them into Spark Rows or plain value lists.
 */
package com.daltetra.dip.spark

import scala.collection.JavaConverters._

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat
import org.apache.hadoop.mapreduce.Job
import org.apache.hadoop.util.StringUtils
import org.apache.log4j.Logger
import org.apache.spark._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SaveMode}

import com.daltetra.dip.coremodel.Dataset
import com.daltetra.dip.coremodel.Schema
import com.daltetra.dip.coremodel.SchemaColumn
import com.daltetra.dip.datalayer.Column
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler.AbstractFSConfig
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler
import com.daltetra.dip.expressions.Expression
import com.daltetra.dip.fs.FilesSelectionRules
import com.daltetra.dip.partitioning.Partition
import com.daltetra.dip.partitioning.PartitionFactory
import com.daltetra.dip.security.DSSAuthCtx
import com.daltetra.dip.shaker.mrimpl.formats.RowWithFactories
import com.daltetra.dip.shaker.mrimpl.formats.UniversalFileInputFormat
import com.daltetra.dip.shaker.mrimpl.formats.UniversalFileOutputFormat
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig
import com.daltetra.dip.spark.StdDaltetraSparkContext.executeCommand
import com.daltetra.dip.utils.PathUtils
import com.daltetra.dss.spark.WriteMode
import com.daltetra.dss.spark.WriteMode.WriteMode

object HDFSDatasetRDD {
  private val logger = Logger.getLogger("dku.spark.dataset.hdfs")

  /**
   * Defaults to true when the setting is absent; a value that is not "true" or "false" makes
   * toBoolean throw IllegalArgumentException.
   */
  def isDirectInputPathsEnabled(sc: SparkContext) = {
    val key = "spark.dku.fill.inputpaths"
    val value = sc.getConf.get(key, "true").toBoolean
    if (!value) {
      logger.info("Direct input paths filling disabled")
    }
    value
  }
  
  def fillInputPaths(paths: Seq[String], job: Job, sc: SparkContext) = {
    if (isDirectInputPathsEnabled(sc)) {
      // Each path is escaped so that a comma inside it is not taken as a separator, e.g. "a" and
      // "b,c" become "a,b\,c". Setting the property replaces any input directories already in the
      // configuration, whereas the addInputPath branch appends.
      val inputDirProp = paths.map(StringUtils.escapeString).mkString(",")
      logger.debug(s"Setting input paths: $inputDirProp")
      job.getConfiguration().set("mapreduce.input.fileinputformat.inputdir", inputDirProp)
    } else {
      paths.foreach(f => {
        logger.debug(s"Adding input path: $f")
        FileInputFormat.addInputPath(job, new Path(f))
      })
    }
  }
  
  /**
   * A null partitions list reads every file the handler enumerates. The dataset config and the
   * extra settings must be in jobConf before newAPIHadoopRDD is called, because the RDD is built
   * from that configuration.
   */
  def getHadoopRDDForHDFSable(handler: HDFSableDatasetHandler, sc: SparkContext, partitions: List[String] = null) = {
    val dataset = handler.getDataset
    val job = Job.getInstance(sc.hadoopConfiguration)
    val jobConf = job.getConfiguration

    handler.addExtraConf(jobConf, false)

    UniversalFileInputFormat.setInputDatasetConfig(jobConf, new DatasetConfig(dataset.serialize()))
    fillInputPaths(listFilesForHDFSable(handler, partitions).toSeq, job, sc)

    // Keys are Void, so only the row half of each pair is kept.
    sc.newAPIHadoopRDD(jobConf, classOf[UniversalFileInputFormat], classOf[Void], classOf[RowWithFactories]).map(_._2)
  }
  
  /**
   * A null targetPartition writes at the dataset root. In Overwrite mode the handler clears
   * existing data before any row is written, and Append leaves it in place.
   */
  def saveHadoopRDDForHDFSable(handler: HDFSableDatasetHandler, rdd: RDD[RowWithFactories], targetPartition: String, writeMode: WriteMode = WriteMode.Overwrite) = {
    val dataset = handler.getDataset
    val partition: Partition = if (targetPartition != null) PartitionFactory.fromIdentifier(dataset.getPartitioningSchema, targetPartition) else null

    // Works on a copy so the dataset config and extra settings do not end up in the SparkContext's
    // shared Hadoop configuration.
    val config = new Configuration(rdd.sparkContext.hadoopConfiguration)
    handler.addExtraConf(config, false)

    UniversalFileOutputFormat.setOutputDatasetConfig(config, new DatasetConfig(dataset.serialize()))

    writeMode match {
      case WriteMode.Overwrite => {
        if (partition != null) handler.clearPartitions(List(partition).asJava)
        else handler.clearAllData
      }
      case WriteMode.Append => // nothing to do
    }

    val path = if (partition != null) handler.getFullyQualifiedPartitionPath(partition) else handler.getFullyQualifiedRootPath
    logger.info(s"Saving RDD to ${path}")
    // Each row is paired with a null key to match the Void key class the output format is given.
    rdd.map(x => (null, x)).saveAsNewAPIHadoopFile(path, classOf[Void], classOf[RowWithFactories], classOf[UniversalFileOutputFormat], config)
  }
  
  /**
   * Chooses among three cases: a single-file dataset yields just the root path; an unpartitioned
   * dataset, or a null partitions list, enumerates the whole filesystem; otherwise each partition
   * spec is expanded and every resulting partition is enumerated. Enumerated paths are joined to
   * the root by plain string concatenation, with no separator added. The cast throws
   * ClassCastException for a handler that is not an AbstractFSDatasetHandler.
   */
  def listFilesForHDFSableRaw(handler: HDFSableDatasetHandler, partitions: List[String]): Seq[String] = {
    val dataset = handler.getDataset
    val rootPath = handler.getFullyQualifiedRootPath
    val fsHandler = handler.asInstanceOf[com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler]
    if (fsHandler.isSingleFile) {
      List(rootPath)
    } else if (!dataset.getPartitioningSchema.isPartitioned || partitions == null) {
      fsHandler.enumerateFilesystem().asScala.map(dssPath => rootPath + dssPath.path)
    } else {
      partitions.flatMap(pspec => {
        PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema, pspec).asScala.flatMap(part => {
          fsHandler.enumeratePartition(part, fsHandler.getEnumerationSettings()).asScala.map(dssPath => rootPath + dssPath.path)
        })
      })
    }
  }

  /**
   * Tries to pass the distinct parent folders instead of every file, to shorten the input path
   * list. A single path is returned as is. An empty list ends up as an empty folder set with no
   * overlap, so it is returned empty.
   */
  def listFilesForHDFSable(handler: HDFSableDatasetHandler, partitions: List[String]): Seq[String] = {
    val filesEnumeration = listFilesForHDFSableRaw(handler, partitions)

    if (filesEnumeration.length == 1) {
      return filesEnumeration
    }

    val dataset = handler.getDataset
    // Folders are used only when the property allows it (default true) and files are selected with
    // mode ALL. A folder as input brings in every file in it, which would bypass a selection
    // filter.
    val useFolders = dataset.getDkuPropertiesAsParams().getBoolParam("try.use.foldersInsteadOfPaths", true) && dataset.getParamsAs(classOf[AbstractFSConfig]).filesSelectionRules.mode == FilesSelectionRules.Mode.ALL
    if (!useFolders) {
      logger.info(s"Not trying to use folders instead of file paths, files are selected with a filter")
      return filesEnumeration
    }

    val filesEnumerationFlat = filesEnumeration.toList
    val parents = filesEnumerationFlat.map(PathUtils.getParent).toSet
    // Compares strings only. With parents "/d/a" and "/d/a/b" there is an overlap, so the full
    // file list is kept. "/d/a" and "/d/ab" also count as an overlap, because one string is a
    // prefix of the other.
    val overlaps = parents.exists(child => parents.exists(parent => child.length > parent.length && child.startsWith(parent)))
    if (overlaps) {
      logger.info(s"Tried to use ${parents.size} folders instead of ${filesEnumerationFlat.size} file paths, but there are overlaps")
      filesEnumerationFlat
    } else {
      logger.info(s"Using ${parents.size} folders instead of ${filesEnumerationFlat.size} file paths")
      parents.toSeq
    }
  }

  /**
   * Unlike getHadoopRDDForHDFSable, it asks the input format which configuration keys and jars it
   * depends on, and reads whole partition directories rather than listed files.
   */
  def getHadoopRDD(handler: HDFSDatasetHandler, sc: SparkContext, partitions: List[String] = null) = {
    val dataset = handler.getDataset
    val job = Job.getInstance(sc.hadoopConfiguration)
    val jobConf = job.getConfiguration
    
    val configKeys = new scala.collection.mutable.ArrayBuffer[com.daltetra.dip.coremodel.SimpleKeyValue]
    val resourceJars = new scala.collection.mutable.ArrayBuffer[java.io.File]
    UniversalFileInputFormat.setInputDatasetConfig(jobConf, new DatasetConfig(dataset.serialize()))
    UniversalFileInputFormat.registerDependencies(DSSAuthCtx.newNone(), dataset, configKeys.asJava, resourceJars.asJava)

    handler.addExtraConf(jobConf, false)

    // Applied after addExtraConf, so a registered key overrides a handler setting of the same
    // name.
    configKeys.foreach(configKey => jobConf.set(configKey.key, configKey.value))
    // Adding the jars to the SparkContext ships them to executors, where the input format runs.
    resourceJars.foreach(resourceJar => sc.addJar(resourceJar.getAbsolutePath()))

    fillInputPaths(listDirectories(handler, partitions).toSeq, job, sc)

    logger.info(s"Getting RDD")
    sc.newAPIHadoopRDD(jobConf, classOf[UniversalFileInputFormat], classOf[Void], classOf[RowWithFactories]).map(_._2)
  }
  
  /**
   * Same flow as saveHadoopRDDForHDFSable, except that clearing is done through clearDataset's
   * commands, and the partition path is built from getPartitionPath and then qualified.
   */
  def saveHadoopRDD(handler: HDFSDatasetHandler, rdd: RDD[RowWithFactories], targetPartition: String, writeMode: WriteMode = WriteMode.Overwrite, apiTicket: String) = {
    val dataset = handler.getDataset
    val partition: Partition = if (targetPartition != null) PartitionFactory.fromIdentifier(dataset.getPartitioningSchema, targetPartition) else null

    val config = new Configuration(rdd.sparkContext.hadoopConfiguration)
    
    val configKeys = new scala.collection.mutable.ArrayBuffer[com.daltetra.dip.coremodel.SimpleKeyValue]
    val resourceJars = new scala.collection.mutable.ArrayBuffer[java.io.File]
    UniversalFileOutputFormat.setOutputDatasetConfig(config, new DatasetConfig(dataset.serialize()))
    UniversalFileOutputFormat.registerDependencies(DSSAuthCtx.newNone(), dataset, configKeys.asJava, resourceJars.asJava)

    handler.addExtraConf(config, false)
    configKeys.foreach(configKey => config.set(configKey.key, configKey.value))
    resourceJars.foreach(resourceJar => rdd.context.addJar(resourceJar.getAbsolutePath()))

    clearDataset(dataset, partition, writeMode, apiTicket)

    val path = if (partition != null) handler.getFullyQualifiedHDFSPath(handler.getPartitionPath(partition)) else handler.getFullyQualifiedRootPath
    logger.info(s"Saving RDD to ${path}")
    rdd.map(x => (null, x)).saveAsNewAPIHadoopFile(path, classOf[Void], classOf[RowWithFactories], classOf[UniversalFileOutputFormat], config)
  }

  /**
   * Returns the Spark SaveMode that matches the write mode. For Overwrite it first sends a
   * clear-partition command with the partition id, or a clear command for the whole dataset when
   * partition is null, passing the project key, dataset name and apiTicket to executeCommand.
   */
  def clearDataset(dataset: Dataset, partition: Partition, writeMode: WriteMode, apiTicket: String) = writeMode match {
    case WriteMode.Overwrite => {
      if (partition != null) {
        executeCommand("datasets/clear-partition/", Map("projectKey" -> dataset.getProjectKey(), "datasetName" -> dataset.getName(), "partition" -> partition.id), apiTicket)
      } else {
        executeCommand("datasets/clear/", Map("projectKey" -> dataset.getProjectKey(), "datasetName" -> dataset.getName()), apiTicket)
      }
      SaveMode.Overwrite
    }
    case WriteMode.Append => SaveMode.Append
  }

  /**
   * The second parameter list lets the function be partially applied and handed to mapPartitions.
   * The expression is compiled once per partition against a schema built from schemaColumns, and
   * each kept value is converted by dkuToSpark using its schema column.
   */
  def extractRows(columnNames: List[String], schemaColumns: List[SchemaColumn], filterExpression: String)(rddPartition: Iterator[RowWithFactories]) = {
    val expression = if (filterExpression != null) new Expression(filterExpression, new Schema(schemaColumns.asJava, false)) else null
    var columns: List[(Column, SchemaColumn)] = null
    
    // Counts failures per partition iterator: every failing row is dropped, but only the first two
    // are logged.
    var failedRows = 0
    rddPartition.flatMap(rwf => {
      // Columns and the expression are bound lazily, on the first row's column factory
      if (columns == null) {
        val cf = rwf.getColumnFactory()
        columns = schemaColumns.map(sc => (cf.column(sc.getName), sc))
        if (expression != null) expression.setColumnFactory(cf)
      }
      try {
        val row = rwf.getRow()
        // Only a result equal to true keeps the row; false, null or any other value drops it.
        if (expression == null || expression.evaluate(row) == true) {
          Some(Row.fromSeq(for ((c, t) <- columns) yield dkuToSpark(row.get(c), t)))
        } else {
          None
        }
      } catch {
        case e:Exception => {
          if (failedRows < 2) {
            logger.warn("Failed to load row", e)
          }
          failedRows = failedRows + 1
          None
        }
      }
    })
  }
  
  /**
   * Same binding, filtering and failure handling as extractRows, but it yields the raw values in
   * schemaColumns order, without conversion to Spark types.
   */
  def filterRows(columnNames: List[String], schemaColumns: List[SchemaColumn], filterExpression: String)(rddPartition: Iterator[RowWithFactories]) = {
    val expression = if (filterExpression != null) new Expression(filterExpression, new Schema(schemaColumns.asJava, false)) else null
    var columns: List[Column] = null
    
    var failedRows = 0
    rddPartition.flatMap(rwf => {
      // Columns and the expression are bound lazily, on the first row's column factory
      if (columns == null) {
        val cf = rwf.getColumnFactory()
        columns = schemaColumns.map(sc => cf.column(sc.getName))
        if (expression != null) expression.setColumnFactory(cf)
      }
      try {
        val row = rwf.getRow()
        if (expression == null || expression.evaluate(row) == true) {
          Some(columns.map(row.get))
        } else {
          None
        }
      } catch {
        case e:Exception => {
          if (failedRows < 2) {
            logger.warn("Failed to load row", e)
          }
          failedRows = failedRows + 1
          None
        }
      }
    })
  }

  /**
   * For an unpartitioned dataset the partitions argument is ignored and the root is returned.
   * Given specs, each one is expanded into partitions and mapped to their paths. A null list reads
   * every partition the handler lists.
   */
  def listDirectories(handler: HDFSableDatasetHandler, partitions: List[String]): Seq[String] = {
    val dataset = handler.getDataset
    if (!dataset.getPartitioningSchema().isPartitioned()) {
      List(handler.getFullyQualifiedRootPath)
    } else if (partitions != null) {
      partitions.flatMap(pspec => {
        PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema, pspec).asScala.map(part => handler.getFullyQualifiedPartitionPath(part))
      })
    } else {
      handler.listPartitions().asScala.map(handler.getFullyQualifiedPartitionPath(_))
    }
  }
}
