/*
 * Exposes a Delta table at a filesystem path to Spark by handing the path and the options, copied
 * into an immutable Scala map, to DeltaTableV2.
 */
package com.daltetra.dip.spark.catalog

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.delta.catalog.DeltaTableV2
import org.apache.spark.sql.util.CaseInsensitiveStringMap

import scala.collection.JavaConverters._

class DSSDeltaTable(name: String, sparkSession: SparkSession, options: CaseInsensitiveStringMap, path: String)
    extends DeltaTableV2(
      sparkSession,
      new Path(path),
      None,
      None,
      None,
      options.asCaseSensitiveMap().asScala.toMap
    )
