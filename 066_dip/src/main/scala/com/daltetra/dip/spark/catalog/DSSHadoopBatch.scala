/*
 * Plans the Spark read partitions for a serialized dataset and builds the factory that reads them.
 * planInputPartitions rebuilds the dataset handler and lists directories or files. For a
 * partitioned dataset, a FilePartitioner groups those paths, and each path becomes an input
 * partition that carries its dimension ids. createReaderFactory rebuilds the handler, adds the
 * dependency jars to the active SparkContext, and passes a broadcast Hadoop configuration plus
 * JSON-encoded config and dataset to the reader factory.
 */
package com.daltetra.dip.spark.catalog

import java.io.File

import com.daltetra.dip.coremodel.{Dataset, SerializedDataset}
import com.daltetra.dip.datasets.fs.{HDFSDatasetHandler, HDFSableDatasetHandler}
import com.daltetra.dip.fs.FSPath
import com.daltetra.dip.input.DatasetHandlerFactory
import com.daltetra.dip.partitioning.FilePartitioner
import com.daltetra.dip.security.DSSAuthCtx
import com.daltetra.dip.shaker.mrimpl.formats.UniversalFileInputFormat
import com.daltetra.dip.spark.HDFSDatasetRDD
import com.daltetra.dip.utils.JSON
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.connector.read.{Batch, InputPartition, PartitionReaderFactory}
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.SerializableConfiguration

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConverters._

case class DSSHadoopBatch(schema: StructType, dataset: SerializedDataset, clientFactory: DSSIntercomClientFactory) extends Batch {
  override def planInputPartitions(): Array[InputPartition] = {
    val handler = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), Dataset.fromSerialized(dataset)).asInstanceOf[HDFSableDatasetHandler]
    // Plain HDFS handlers are listed by directory; other HDFS-able handlers are listed by raw
    // file.
    val paths = if (handler.isInstanceOf[HDFSDatasetHandler])
      HDFSDatasetRDD.listDirectories(handler, null)
    else
      HDFSDatasetRDD.listFilesForHDFSableRaw(handler, null)

    if (dataset.isPartitioned) {
      val rootPath = handler.getFullyQualifiedRootPath()
      // Dropping one trailing slash keeps the relative paths rooted: root "/data/" becomes
      // "/data", so "/data/x/f" maps to "/x/f" and re-prefixing rebuilds the full path.
      val rootPathNT = if (rootPath.endsWith("/")) rootPath.substring(0, rootPath.length - 1) else rootPath

      // The partitioner works on paths relative to the dataset root
      val partitioner = new FilePartitioner(dataset.partitioning)
      val partitions = partitioner.getPartitionsFromFiles(
        paths.map { p =>
          // The root prefix is cut by length only, so every listed path must start with the
          // qualified root.
          new FSPath(p.substring(rootPathNT.length), 0, 0)
        }.asJava
      ).asScala

      partitions.map { p =>
        // The partition id is split on '|', and the resulting ids are attached to every file of
        // that partition.
        val dimensionIds = p.id.split('|')
        p.getAllPaths().asScala.map { path =>
          DSSHadoopInputPartition(rootPathNT + path.path, dimensionIds)
        }.toArray
      }.flatten.toArray
    } else {
      paths.map { path =>
        DSSHadoopInputPartition(path)
      }.toArray
    }

  }

  override def createReaderFactory(): PartitionReaderFactory = {
    val handler = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), Dataset.fromSerialized(dataset)).asInstanceOf[HDFSableDatasetHandler]
    val extraConf = handler.getFSExtraConf()

    val configKeys = new ArrayBuffer[com.daltetra.dip.coremodel.SimpleKeyValue]()
    val resourceJars = new ArrayBuffer[File]()
    val ds = Dataset.fromSerialized(dataset)
    // Registration fills configKeys and resourceJars through their Java views.
    UniversalFileInputFormat.registerDependencies(DSSAuthCtx.newNone(), ds, configKeys.asJava, resourceJars.asJava)

    // This needs an active SparkSession on the driver; .get throws if there is none.
    val sc = SparkSession.getActiveSession.get.sparkContext
    resourceJars.foreach { resourceJar =>
      sc.addJar(resourceJar.getAbsolutePath)
    }

    // The configuration is broadcast once so that every executor-side reader shares it.
    val broadcastedConf = sc.broadcast(new SerializableConfiguration(sc.hadoopConfiguration))
    // The handler's extra conf and the registered keys are merged into one JSON list.
    DSSHadoopPartitionReaderFactory(broadcastedConf, JSON.json((extraConf.asScala ++ configKeys).asJava), schema, JSON.json(dataset), clientFactory)
  }
}
