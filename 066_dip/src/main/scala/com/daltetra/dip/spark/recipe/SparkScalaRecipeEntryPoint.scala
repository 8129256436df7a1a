/*
 * Runs a user's Scala recipe on Spark: the source is read from the first argument, a recipe
 * context carrying flow and custom variables is installed, and the code is compiled into
 * recipe.jar inside a fresh directory. Free-form code is then run directly, while function code
 * goes to the executor's function mode, with an optional metastore database. Registered as a
 * context listener, the object adds the jar and the remote-run environment to any SparkContext it
 * is notified of. Any throwable is stored through remoterun and ends the process with status 1.
 */
package com.daltetra.dip.spark.recipe

import java.io.{File, IOException}

import com.daltetra.dip.recipes.code.scala.CodeMode
import com.daltetra.dip.remoterun
import com.daltetra.dip.spark.SparkSuicidalApp
import com.daltetra.dip.spark.{StdDaltetraSparkContext, addRemoteRunEnvDefForExecutors}
import com.daltetra.dip.util.SecretKeyGenerator
import com.daltetra.dip.utils
import com.daltetra.dss.spark.{DaltetraSparkContext, DaltetraSparkContextListener}
import org.apache.log4j.Logger
import org.apache.spark.SparkContext

object SparkScalaRecipeEntryPoint extends SparkSuicidalApp with DaltetraSparkContextListener {
  val defaultClassName = "CustomScalaRecipe"

  val logger = Logger.getLogger("dku.spark.recipe.scala")

  val runDir = remoterun.getLocalRunFile(".").getAbsoluteFile
  val jarFile = new File(runDir, "recipe.jar")

  override def sparkContext = DaltetraSparkContext.sparkContext
  override def gotSparkContext(sc: SparkContext) {
    // jarFile is the same path that compile writes the recipe jar to.
    SparkScalaRecipeExecutor.addJar(jarFile, sparkContext)
    addRemoteRunEnvDefForExecutors(sc)
  }

  try {
    utils.initializeApplication()

    val source = remoterun.readResourceOrFileAsString(args(0))

    val codeMode = CodeMode.valueOf(args(1))
    // The global metastore applies only in FUNCTION mode, so args "true" with FREE_FORM gives
    // false.
    val useGlobalMetastore = args(2).toBoolean && codeMode == CodeMode.FUNCTION
    val metastoreDatabase = args(3)

    val projectKey = remoterun.getOrElse("DKU_CURRENT_PROJECT_KEY", null)
    val flowVars: Map[String, String] = remoterun.getFlowVariables()
    val customVars: Map[String, Any] = remoterun.getCustomVariables()

    // Flow and custom variables are read once here and fixed into the context.
    val dsc = new StdDaltetraSparkContext with DaltetraSparkRecipeContext {
      override val flowVariables   = flowVars
      override val customVariables = customVars
    }
    DaltetraSparkContext.setContext(dsc)

    DaltetraSparkContext.addListener(this)

    // Fresh, uniquely named directory for compiling the recipe code
    val compileDir = new File("spark_scala_" + SecretKeyGenerator.generateSmall)
    // mkdir returns false if the name already exists or creation fails, and the run stops before
    // compiling.
    if(!compileDir.mkdir())
      throw new IOException("Could not create compile directory: "+compileDir.getAbsolutePath)

    val mainClass = SparkScalaRecipeExecutor.compile(compileDir, jarFile, source, codeMode)

    codeMode match {
      case CodeMode.FREE_FORM =>
        logger.info("Executing recipe code")
        // Free-form code compiles to a class with a no-argument constructor that acts as a
        // function taking no arguments, and its result is discarded.
        mainClass.getConstructor().newInstance().asInstanceOf[() => Any].apply()
      case CodeMode.FUNCTION => SparkScalaRecipeExecutor.executeFunction(dsc, mainClass, runDir, if (useGlobalMetastore) Some(metastoreDatabase) else None)
    }
  } catch {
    case t: Throwable =>
      // The error is stored before exit, because System.exit does not return.
      remoterun.storeError(t)
      System.exit(1)
  }
}
