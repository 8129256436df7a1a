/*
 * Creates a HiveContext whose configure() returns a map chosen by the caller, handed out as a
 * plain SQLContext by a factory visible only within compat.
 */
package com.daltetra.dip.spark.compat

import org.apache.spark._
import org.apache.spark.sql._
import org.apache.spark.sql.hive._

/**
 * HiveContext that hands the given configuration to HiveContext through configure().
 */
class ConfiguredHiveContext private[compat] (sc: SparkContext, conf: Map[String, String]) extends HiveContext(sc) {
  /**
   * Returns the constructor map unchanged, so HiveContext gets exactly those entries.
   */
  override def configure(): Map[String, String] = conf
}

protected[compat] object ConfiguredHiveContext extends Serializable {
  /**
   * The declared return type is SQLContext, so callers see only the SQLContext API.
   */
  def apply(sc: SparkContext, conf: Map[String, String]): SQLContext = new ConfiguredHiveContext(sc, conf)
}
