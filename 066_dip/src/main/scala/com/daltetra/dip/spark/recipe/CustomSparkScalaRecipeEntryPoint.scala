/*
 * Runs a user-supplied Scala Spark recipe: it reads the source and the code mode from the
 * arguments, builds a recipe context from remote-run variables and registers it, compiles the
 * source into recipe.jar, then runs the compiled class. Free-form code is called directly, and
 * function code goes through SparkScalaRecipeExecutor. Registering this object as a listener lets
 * gotSparkContext add the jar to Spark and pass the remote-run environment to executors. Any
 * throwable is stored with storeError and ends the process with status 1.
 */
package com.daltetra.dip.spark.recipe

import java.io.{File, IOException}

import com.daltetra.dip.recipes.code.scala.CodeMode
import com.daltetra.dip.spark.{SparkSuicidalApp, StdDaltetraSparkContext}
import com.daltetra.dip.util.SecretKeyGenerator
import com.daltetra.dip.utils.JsonConverters
import com.daltetra.dss.spark.{DaltetraCustomRecipeSparkContext, DaltetraSparkContext, DaltetraSparkContextListener}
import org.apache.log4j.Logger
import org.apache.spark.SparkContext

object CustomSparkScalaRecipeEntryPoint extends SparkSuicidalApp with DaltetraSparkContextListener {
  val defaultClassName = "CustomScalaRecipe"
  val logger = Logger.getLogger("dku.spark.recipe.scala")
  val runDir = com.daltetra.dip.remoterun.getLocalRunFile(".").getAbsoluteFile
  val jarFile = new File(runDir, "recipe.jar")

  override def sparkContext: SparkContext = DaltetraSparkContext.sparkContext
  override def gotSparkContext(sc: SparkContext): Unit = {
    sparkContext.addJar(jarFile.getAbsolutePath)
    com.daltetra.dip.spark.addRemoteRunEnvDefForExecutors(sc)
  }

  try {
    com.daltetra.dip.utils.initializeApplication()
    val source = com.daltetra.dip.remoterun.readResourceOrFileAsString(args(0))
    val codeMode = CodeMode.valueOf(args(1))
    // The global metastore is used only in FUNCTION mode, so the arguments "true" with FREE_FORM
    // still give false.
    val useGlobalMetastore = args(2).toBoolean && codeMode == CodeMode.FUNCTION
    val metastoreDatabase = args(3)

    val projectKey = com.daltetra.dip.remoterun.getOrElse("DKU_CURRENT_PROJECT_KEY", null)
    val flowVars = com.daltetra.dip.remoterun.getFlowVariables()
    val customVars = com.daltetra.dip.remoterun.getCustomVariables()
    val recipeConfig = JsonConverters.toMap(com.daltetra.dip.remoterun.getOrElse("DKU_CUSTOM_RECIPE_CONFIG", "{}"))
    val pluginConfig = JsonConverters.toMap(com.daltetra.dip.remoterun.getOrElse("DKU_CUSTOM_RECIPE_PLUGIN_CONFIG", "{}"))
    // The resource folder is null when the variable is unset.
    val resourceDir = com.daltetra.dip.remoterun.get("DKU_CUSTOM_RECIPE_RESOURCE_FOLDER").map(d => new File(d)).orNull

    val dsc = new StdDaltetraSparkContext() with DaltetraSparkRecipeContext with DaltetraCustomRecipeSparkContext {
      override val flowVariables = flowVars
      override val customVariables = customVars
      override val recipeParams = recipeConfig
      override val pluginParams = pluginConfig
      override val pluginResourceFolder = resourceDir
    }
    DaltetraSparkContext.setContext(dsc)
    // The listener must be added before compile runs, so the jar that compile writes reaches Spark
    // when a context appears.
    DaltetraSparkContext.addListener(this)

    // The random suffix keeps compile directories apart, and mkdir fails if the directory already
    // exists.
    val compileDir = new File("spark_scala_" + SecretKeyGenerator.generateSmall())
    if (!compileDir.mkdir()) {
      throw new IOException(s"Could not create compile directory: ${compileDir.getAbsolutePath}")
    }
    val mainClass = SparkScalaRecipeExecutor.compile(compileDir, jarFile, source, codeMode)
    codeMode match {
      case CodeMode.FREE_FORM =>
        logger.info("Executing recipe code")
        // The compiled free-form code is a no-arg function running the recipe body
        mainClass.getConstructor().newInstance().asInstanceOf[() => Unit].apply()
      case CodeMode.FUNCTION  =>
        // The metastore database name is passed only when useGlobalMetastore is true, and None
        // otherwise.
        SparkScalaRecipeExecutor.executeFunction(dsc, mainClass, runDir, if (useGlobalMetastore) Some(metastoreDatabase) else None)
    }
  } catch {
    // Throwable also catches errors raised while compiling or running the user code.
    case t: Throwable =>
       com.daltetra.dip.remoterun.storeError(t)
       System.exit(1)
  }
}
