/*
 * Starts a Scala notebook kernel by building a Spark context that carries the project's resolved
 * variables, registering it, then passing the same arguments to Toree's main object, loaded by
 * reflection.
 */
package com.daltetra.dip.spark.notebook

import scala.collection.JavaConverters._
import org.apache.log4j.Logger
import scala.reflect.runtime.universe
import com.daltetra.dip.spark._
import com.daltetra.dip.utils._
import com.daltetra.dss.spark._

object SparkScalaNotebookEntryPoint extends App with DaltetraSparkContextListener {
	val logger = Logger.getLogger("dku.spark.notebook.scala")

	initializeApplication()
	
	// Context whose custom variables are the project's resolved variables
	val dsc = new StdDaltetraSparkContext() {
		// The command returns a Java HashMap, which asScala.toMap turns into an immutable Scala
		// map.
		override val customVariables = StdDaltetraSparkContext.executeCommand[java.util.HashMap[String, Object]]("variables/get-resolved-for-project",
				Map(
						"projectKey" -> projectKey,
						"typed" -> "true"
				), apiTicket).asScala.toMap
	}
	// Set before Toree's main runs, so the context is in place when the kernel starts.
	DaltetraSparkContext.setContext(dsc)
	// Run the real Toree main code
	val runtimeMirror = universe.runtimeMirror(getClass.getClassLoader)
	val moduleSymbol = runtimeMirror.moduleSymbol(Class.forName("org.apache.toree.Main"))
	/**
	 * reflectModule returns the Scala object's singleton instance, and the cast requires that it
	 * extends App.
	 */
	val appMain = runtimeMirror.reflectModule(moduleSymbol).instance.asInstanceOf[App]
	appMain.main(args)
}
