/*
 * Gives a remote job access to its environment, local files and result files. Most values are read
 * from `RemoteRunEnvHelper.getEnvDef()` on every call, with null flow spec and variable maps
 * turned into `None` or empty maps. File access goes to `RemoteRunLocalFilesHelper`, and results
 * and errors go to `RemoteRunFileExchangeHelper`. `exitWhenDone` combines the driver-class probe,
 * the env definition and the `spark.dku.keepAlive` conf to decide whether the job stops Spark and
 * exits.
 */
package com.daltetra.dip

import java.util

import com.daltetra.dip.utils._
import com.daltetra.common.server.SerializedError

import scala.collection.JavaConverters._
import org.apache.log4j.Logger
import org.apache.spark.SparkContext

import scala.reflect.ClassTag

/**
  * Helpers for accessing the environment, files and results of remote jobs
  */
package object remoterun {

  private var envVars: Map[String, String] = null

  private val logger = Logger.getLogger("dku.spark.env")

  /**
   * Any Throwable, whether a missing class or a failure while loading the env definition, yields
   * false, and the probe is repeated on every call.
   */
  def isDatabricks() = {
    try {
      // Probe for the Databricks driver class
      Class.forName("com.databricks.backend.daemon.driver.DriverWrapper")
      logger.info("May be Databricks, initializing remote env")
      RemoteRunEnvHelper.getEnvDef()
      true
    } catch {
      case t:Throwable => false
    }
  }

  def isYarnCluster() = {
    RemoteRunEnvHelper.getEnvDef().runsRemotely
  }

  def getDkuJobId() = {
    RemoteRunEnvHelper.getEnvDef().jobId
  }

  def getFlowSpec() = {
    if (RemoteRunEnvHelper.getEnvDef().flowSpec != null) {
      Some(RemoteRunEnvHelper.getEnvDef().flowSpec)
    } else {
      None
    }
  }

  def getFlowVariablesAsJava(): java.util.Map[String, String] = {
    if (RemoteRunEnvHelper.getEnvDef().flowVariables != null) {
      RemoteRunEnvHelper.getEnvDef().flowVariables
    } else {
      new java.util.HashMap[String, String]()
    }
  }

  /**
   * The result is an immutable Scala Map copied from the Java map.
   */
  def getFlowVariables(): Map[String, String] = {
    getFlowVariablesAsJava.asScala.toMap
  }

  def getCustomVariablesAsJava(): java.util.Map[String, AnyRef] = {
    if (RemoteRunEnvHelper.getEnvDef().customVariables != null) {
      RemoteRunEnvHelper.getEnvDef().customVariables
    } else {
      new java.util.HashMap[String, AnyRef]()
    }
  }

  def getCustomVariables(): Map[String, Any] = {
    getCustomVariablesAsJava.asScala.toMap
  }

  def getEnvVarsAsJava(): java.util.Map[String, String] = {
    // Unlike the variable accessors, this has no null guard, so `get`, `getOrElse` and
    // `getEnvVars` rely on `env` being non-null.
    RemoteRunEnvHelper.getEnvDef().env
  }

  def getEnvVars() = getEnvVarsAsJava.asScala.toMap

  def get(key: String): Option[String] = getEnvVarsAsJava.asScala.get(key)

  def getOrElse(key: String, defaultValue: String): String = get(key).getOrElse(defaultValue)

  /**
    * Returns the API ticket from the current environment.
    */
  def getTicketFromEnv() : String = {
    val ticket = getOrElse("DKU_API_TICKET", null)
    // The log records only whether the value is present, never the value itself.
    logger.info("Got ticket from env " + (if (ticket != null) "(hidden)" else "null"))
    if (ticket != null) {
      ticket
    } else {
      throw new IllegalArgumentException("No ticket in environment, cannot continue")
    }
  }

  def getProjectFromEnv() : String = {
    // If the variable is absent, the project key "DEFAULT" is used.
    getOrElse("DKU_CURRENT_PROJECT_KEY", "DEFAULT")
  }

  def getJobExecEnv() = {
    RemoteRunEnvHelper.getEnvDef().jobExecEnv
  }

  /**
    * Parses a JSON resource or file into a T, or returns null if it cannot be opened
    */
  def getFromResourceOrFile[T](name: String)(implicit ct: ClassTag[T]) : T= {
    // A null stream means the name could not be opened. For a value type T, `null.asInstanceOf[T]`
    // yields its zero value, for example 0 for Int. The `finally` block closes the stream even if
    // parsing throws.
    val is = RemoteRunLocalFilesHelper.openResourceOrFile(name)
    if (is != null) {
      try {
        JSON.parse(is, ct.runtimeClass).asInstanceOf[T]
      } finally {
        is.close()
      }
    } else {
      null.asInstanceOf[T]
    }
  }

  def getLocalInputFile(path: String) = {
    RemoteRunLocalFilesHelper.getInputFileInBaseFolderOrCwd(path)
  }

  /**
    * Get a file name in the remote run's working dir
    */
  def getLocalRunFile(path: String) = {
    RemoteRunLocalFilesHelper.getRunFile(path)
  }

  def readResourceOrFileAsString(name: String) = {
    RemoteRunLocalFilesHelper.readResourceOrFileAsString(name)
  }

  /**
    * Whether the Spark context should be stopped at the end of the computation
    */
  def exitWhenDone(sc: SparkContext) = !isDatabricks && (!RemoteRunEnvHelper.getEnvDef().runsRemotely || RemoteRunEnvHelper.getEnvDef().callContextStop) && !sc.getConf.get("spark.dku.keepAlive","false").toBoolean

  /**
   * For example, a local run without keepAlive stops and exits 0. A remote run with
   * `callContextStop` false just returns. A non-boolean keepAlive value makes `toBoolean` throw.
   */
  def exitWhenDoneIfNeeded(sc: SparkContext) = {
    if (exitWhenDone(sc)) {
      logger.info("Shutting down Spark context")
      sc.stop()
      System.exit(0)
    }
  }

  def storeSerializedError(serializedError: SerializedError) = {
    try {
      // Initialization is repeated here so the error file can be written even if `main` failed
      // before initializing. Failures are only logged, so the caller's error handling continues.
      initializeApplication()
      RemoteRunFileExchangeHelper.storeJsonOutput("error.json", serializedError)
    } catch { case t: Throwable =>
      logger.error("failed to write error file", t)
    }
  }

  def storeJsonResult(path: String, o: Object) = {
    RemoteRunFileExchangeHelper.storeJsonOutput(path, o)
  }

  def storeError(t: Throwable) = {
    logger.error("job failed", t)
    val serializedError = new SerializedError(t, true)
    storeSerializedError(serializedError)
  }

  def storeExternalError(e: String) = {
    logger.error("job failed " + e)
    // A malformed JSON string throws here, outside the try that guards storing.
    val serializedError = JSON.parse(e, classOf[SerializedError])
    storeSerializedError(serializedError)
  }
}
