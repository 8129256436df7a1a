/*
 * Supplies a lazily built view of the flow spec obtained through remoterun: its input and output
 * lists, plus per-dataset write modes and target partitions keyed by full name. It also builds a
 * Spark context that carries the flow and custom variables fetched when the method is called.
 */
package com.daltetra.dip.spark

import com.daltetra.dip.spark.recipe.DaltetraSparkRecipeContext
import scala.collection.JavaConverters._

import com.daltetra.dss.spark.FlowComputableType

trait UsesFlowVariables {
  /// Access to the flow spec, flow variables and custom variables

  lazy val flowSpec = com.daltetra.dip.remoterun.getFlowSpec()
  /**
   * When no flow spec is available, both flowInputs and flowOutputs are Nil, so the derived maps
   * are empty.
   */
  lazy val flowInputs = flowSpec.map(_.in.asScala.toList.map(DaltetraSparkRecipeContext.makeFlowInput)).getOrElse(Nil)
  lazy val flowOutputs = flowSpec.map(_.out.asScala.toList.map(DaltetraSparkRecipeContext.makeFlowOutput)).getOrElse(Nil)
  lazy val datasetWriteModes = flowOutputs.filter(_.kind == FlowComputableType.Dataset).map(fo => fo.fullName -> fo.writeMode).toMap
  /**
   * withDefault means looking up a name that is not a dataset output returns None rather than
   * throwing.
   */
  lazy val datasetTargetPartitions = flowOutputs.filter(_.kind == FlowComputableType.Dataset).map(fo => fo.fullName -> Some(fo.partition)).toMap.withDefault(_ => None)

  def buildDkuSparkContextWithFlowSpec() = {
    val flowVars = com.daltetra.dip.remoterun.getFlowVariables()
    val customVars = com.daltetra.dip.remoterun.getCustomVariables()
    // Each call fetches the variables again and mixes the recipe context into a new context.
    new StdDaltetraSparkContext() with DaltetraSparkRecipeContext {
      override val customVariables = customVars
      override val flowVariables = flowVars
    }
  }
}
