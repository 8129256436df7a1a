/*
 * Locates local copies of processor resource files among the files shipped to Spark executors. The
 * Spark files root directory can be replaced by an override directory. The companion object lists
 * that directory and lets ResourcesGatherer pick out the files named in the resource mapping.
 */
package com.daltetra.dip.shaker

import java.io.File
import scala.collection.JavaConverters._
import org.apache.spark.SparkFiles
import com.daltetra.dip.shaker.resources.ResourcesGatherer
import org.apache.log4j.Logger

trait ProcessorWithResourceFilesNS {
  
  def setResourceMapping(resourceMapping: Map[String, String]): Unit = {
    ???
  }
}

object ProcessorWithResourceFilesNS {
  
  protected val logger = Logger.getLogger("dku.spark.shaker.pwrf")

  /**
   * The override path, when not null, replaces the Spark files root entirely. The result is a
   * Scala view of the Java map returned by ResourcesGatherer.
   */
  def getResourceFiles(resourceMapping : Map[String, String], sparkFilesOverrideLocation : String) = {
    var sparkFilesDir = new File(SparkFiles.getRootDirectory)
    if(sparkFilesOverrideLocation!=null){
      logger.info(s"PWRF/E using sparkFilesOverride= ${sparkFilesOverrideLocation}")
      sparkFilesDir = new File(sparkFilesOverrideLocation )
    }
    val paths = sparkFilesDir.listFiles().map { f =>
      f.getAbsolutePath()
    }.toList
    ResourcesGatherer.getLocalResourceFiles(resourceMapping.asJava, paths.asJava).asScala
  }
  
  /**
   * Lists the directory again on each call. Returns None when the key has no resolved file.
   */
  def getFile(resourceMapping : Map[String, String], sparkFilesOverrideLocation : String, key : String) = {
    getResourceFiles(resourceMapping, sparkFilesOverrideLocation).get(key)
  }

}
