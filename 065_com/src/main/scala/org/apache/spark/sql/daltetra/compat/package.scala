package org.apache.spark.sql.daltetra

import com.daltetra.dip.spark.catalog.DSSDeltaTable
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{Column, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Hour, Literal, TruncTimestamp}
import org.apache.spark.sql.connector.catalog.Table
import org.apache.spark.sql.execution.datasources.DataSource
import org.apache.spark.sql.util.CaseInsensitiveStringMap

/**
 * Spark internals that the processors and the catalog use, reached from inside Spark's sql package.
 */
package object compat {

  /** Truncates a timestamp to the given unit ("day", "hour"...), computed in UTC */
  def utcDateTrunc(part: String, ts: Column): Column = new Column(TruncTimestamp(Literal(part), ts.expr, Some("UTC")))

  /** Hour of day of a timestamp, computed in UTC */
  def utcHour(ts: Column): Column = new Column(Hour(ts.expr, Some("UTC")))

  def checkAndGlobPathIfNecessary(paths: Seq[String], hadoopConf: Configuration,
                                  checkEmptyGlobPath: Boolean, checkFilesExist: Boolean): Seq[Path] = {
    DataSource.checkAndGlobPathIfNecessary(paths, hadoopConf, checkEmptyGlobPath, checkFilesExist, numThreads = 40, enableGlobbing = true)
  }

  def makeDeltaTable(sparkSession: SparkSession, options: CaseInsensitiveStringMap, path: Path): Table = {
    new DSSDeltaTable(path.getName, sparkSession, options, path.toString)
  }
}
