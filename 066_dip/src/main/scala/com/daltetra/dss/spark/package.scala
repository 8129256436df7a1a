package com.daltetra.dss

import java.io.File

import org.apache.spark.SparkContext
import org.apache.spark.sql.{DataFrame, SQLContext}

/**
 * The Scala API that recipes, notebooks and jobs see: the kinds of flow items, write modes, flow
 * inputs and outputs, and the recipe function type.
 */
package object spark {
}

package spark {

  /** How a save treats what the dataset already holds; named as the backend's Output.WriteMode, which the writers convert to by name */
  object WriteMode extends Enumeration {
    type WriteMode = Value
    val Overwrite = Value("OVERWRITE")
    val Append = Value("APPEND")

    def forAppend(appendMode: Boolean): WriteMode = if (appendMode) Append else Overwrite
  }

  /** Kinds of flow items, named as the flow spec names them */
  object FlowComputableType extends Enumeration {
    type FlowComputableType = Value
    val Dataset = Value("DATASET")
    val SavedModel = Value("SAVED_MODEL")
    val ModelEvaluationStore = Value("MODEL_EVALUATION_STORE")
    val ManagedFolder = Value("MANAGED_FOLDER")
    val StreamingEndpoint = Value("STREAMING_ENDPOINT")
    val RetrievableKnowledge = Value("RETRIEVABLE_KNOWLEDGE")
  }

  class FlowInput(val fullName: String, val smartName: String, val kind: FlowComputableType.FlowComputableType,
                  val partitions: List[String], val label: String, val role: String)

  class FlowOutput(val fullName: String, val smartName: String, val kind: FlowComputableType.FlowComputableType,
                   val partition: String, val label: String, val role: String, val writeMode: WriteMode.WriteMode)

  /** A Scala recipe in function mode: input dataframes by name in, output dataframes by name out */
  trait MultiTransformer {
    def transform(inputDatasets: Map[String, DataFrame], sparkContext: SparkContext, sqlContext: SQLContext,
                  dkuContext: DaltetraSparkContext): Map[String, DataFrame]
  }

  /** What a plugin's Scala recipe gets beside the plain context */
  trait DaltetraCustomRecipeSparkContext extends DaltetraSparkContext {
    val recipeParams: Map[String, Any]
    val pluginParams: Map[String, Any]
    val pluginResourceFolder: File
  }

  case class ManagedFolderInfo(projectKey: String, id: String, name: String, directoryBasedPartitioning: Boolean,
                               `type`: String, path: String, accessInfo: Map[String, Object])

  case class FSBrowsePath(truncated: Boolean, name: String, fullPath: String, pathElts: List[String],
                          exists: Boolean, directory: Boolean, size: Long, children: List[FSBrowsePath])
}
