/*
 * Runs a user's Scala Spark recipe as a standalone process. It takes the script path, code mode,
 * metastore flag and database from the arguments, installs a recipe Spark context carrying flow
 * and custom variables, compiles the script into recipe.jar, and runs it in free-form or function
 * mode. The listener callback ships that jar and the remote-run environment to executors once a
 * Spark context is handed over. Any failure is logged, written to error.json in the working
 * directory, and ends the process with exit code 1.
 */
package com.daltetra.dip.spark.recipe

import java.io.File
import java.nio.charset.Charset

import com.daltetra.common.server.SerializedError
import com.daltetra.dip.recipes.code.scala.CodeMode
import com.daltetra.dip.remoterun.{getCustomVariables, getFlowVariables}
import com.daltetra.dip.spark._
import com.daltetra.dip.utils.JSON
import com.daltetra.dss.spark.{DaltetraSparkContext, DaltetraSparkContextListener}
import org.apache.log4j.Logger
import org.apache.spark.SparkContext

import scala.io.Source

object StreamingSparkScalaRecipeEntryPoint extends SparkSuicidalApp with DaltetraSparkContextListener {
  val defaultClassName = "CustomScalaRecipe"
  val logger = Logger.getLogger("dku.spark.recipe.scala")
  val runDir = new File(".").getAbsoluteFile()

  val jarFile = new File(runDir, "recipe.jar")

  override def sparkContext = DaltetraSparkContext.sparkContext
  override def gotSparkContext(sc: SparkContext) {
    SparkScalaRecipeExecutor.addJar(jarFile, sparkContext)
    addRemoteRunEnvDefForExecutors(sc)
  }

  try {
    com.daltetra.dip.utils.initializeApplication()

    val scriptFile = new File(args(0))
    val codeMode = CodeMode.valueOf(args(1))
    // The global metastore is used only in FUNCTION mode, so in FREE_FORM a "true" argument is
    // ignored.
    val useGlobalMetastore = args(2).toBoolean && codeMode == CodeMode.FUNCTION
    val metastoreDatabase = args(3)

    val projectKey = sys.env.getOrElse("DKU_CURRENT_PROJECT_KEY", null)

    val flowVars = getFlowVariables()
    val customVars = getCustomVariables()
    val dsc = new StdDaltetraSparkContext() with DaltetraSparkRecipeContext {
        override val flowVariables = flowVars
        override val customVariables = customVars
    }
    DaltetraSparkContext.setContext(dsc)
    // Registering before compiling lets gotSparkContext add the jar whenever the context becomes
    // available.
    DaltetraSparkContext.addListener(this)

    val scriptSource = Source.fromFile(scriptFile, Charset.defaultCharset().name())
    val source = try scriptSource.mkString finally scriptSource.close()
    val mainClass = SparkScalaRecipeExecutor.compile(runDir, jarFile, source, codeMode)

    codeMode match {
      case CodeMode.FREE_FORM =>
          logger.info(s"Executing recipe code")
          // The compiled class needs a no-argument constructor and must be a () => Unit, or the
          // cast throws.
          mainClass.getConstructor().newInstance().asInstanceOf[() => Unit]()
      case CodeMode.FUNCTION =>
          SparkScalaRecipeExecutor.executeFunction(
              dsc,
              mainClass,
              runDir,
              if (useGlobalMetastore) Some(metastoreDatabase) else None)
    }
  } catch {
    case t: Throwable =>
      logger.error("job failed", t)
      try {
        JSON.prettyToFile(new SerializedError(t, true), new File(runDir, "error.json"))
      } catch {
        // A failure while writing error.json is only logged, so the exit below still runs.
        case t: Throwable => logger.error("failed to write error file", t)
      }
      System.exit(1)
  }
}
