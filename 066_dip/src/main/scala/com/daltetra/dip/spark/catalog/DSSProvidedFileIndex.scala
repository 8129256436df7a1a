/*
 * Builds an in-memory file index over the given paths, using the session's options and file status
 * cache. Implementers supply the session, options, paths and optional schema, and the method
 * checks and globs the paths before listing them.
 */
package com.daltetra.dip.spark.catalog

import org.apache.spark.sql.execution.datasources.{FileStatusCache, InMemoryFileIndex, PartitionSpec, PartitioningAwareFileIndex}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap
import org.apache.spark.sql.{SparkSession, daltetra}

import scala.collection.JavaConverters._

trait DSSProvidedFileIndex {

  def sparkSession:       SparkSession
  def options:            CaseInsensitiveStringMap
  def paths:              Seq[String]
  def userSpecifiedSchema: Option[StructType]

  def fileIndexUsingDSSSpecifiedIfAvailable(userSpecifiedPartitionSpec: Option[PartitionSpec]): PartitioningAwareFileIndex = {

    val caseSensitiveMap = options.asCaseSensitiveMap.asScala.toMap
    // Hadoop Configurations are case sensitive.
    val fileStatusCache = FileStatusCache.getOrCreate(sparkSession)
    val hadoopConf = sparkSession.sessionState.newHadoopConfWithOptions(caseSensitiveMap)
    // Fails when a glob matches nothing or a path does not exist, before any index is built.
    val rootPathsSpecified = daltetra.compat.checkAndGlobPathIfNecessary(paths, hadoopConf,
      checkEmptyGlobPath = true, checkFilesExist = true)

    // A given partition spec is passed through; without one, the index infers partitions from the
    // directory layout.
    if (userSpecifiedPartitionSpec.isDefined){
      new InMemoryFileIndex(
        sparkSession, rootPathsSpecified, caseSensitiveMap, userSpecifiedSchema, fileStatusCache, userSpecifiedPartitionSpec)
    } else {
      new InMemoryFileIndex(
        sparkSession, rootPathsSpecified, caseSensitiveMap, userSpecifiedSchema, fileStatusCache)
    }

  }

}
