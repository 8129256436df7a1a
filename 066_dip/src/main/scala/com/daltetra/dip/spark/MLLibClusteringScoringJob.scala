/*
 * Scores an input dataset with a saved clustering pipeline and writes the result to an output
 * dataset. The class does all its work in its constructor: it reads five arguments, loads
 * parameters, the preparation script and schemas as JSON from the model and temp folders, resolves
 * cluster display names, prepares the input, runs the pipeline and keeps the output schema's
 * columns with cluster ids turned into names. The vals run top to bottom and later ones read
 * earlier ones, so their order matters. The object builds one instance at startup and forwards
 * cleanup to it.
 */
package com.daltetra.dip.spark

import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringScoringRecipePayloadParams
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState
import com.daltetra.dip.analysis.model.clustering._
import com.daltetra.dip.spark.ml.clustering.HasCustomLabels
import com.daltetra.dip.remoterun.RemoteRunLocalFilesHelper
import com.daltetra.dip.shaker.model.SerializedShakerScript
import com.daltetra.dip.utils.{DKUtils, JSON}
import org.apache.log4j.Logger
import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import com.daltetra.dip.analysis.model.core.ModelUserMeta

import scala.collection.JavaConverters._

object MLLibClusteringScoringJob extends SparkSuicidalApp {
    protected val logger = Logger.getLogger("dku.spark.mllib")

    val instance = new MLLibClusteringScoringJob(args, executionStart)

    override def cleanup() = {
        instance.cleanup()
    }
}

class MLLibClusteringScoringJob(args: Array[String], executionStart: Long) extends MLLibClusteringJob with UsesFlowVariables {
    override def buildDkuSparkContext() = buildDkuSparkContextWithFlowSpec()

    // Argument order is fixed: model folder, project key, input dataset, output dataset, temp
    // folder; both folders may arrive zipped and are unpacked first.
    require(args.length == 5, "Expected 5 arguments (model folder, project key, input dataset, output dataset, tmp folder)")
    val modelFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(0)).getAbsolutePath
    override val projectKey = args(1)
    val inputDs = prefix(args(2))
    val outputDs = prefix(args(3))
    val outFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(4)).getAbsolutePath
    override val resourceMapping = JSON.parseFile(s"$outFolder/resource_mapping.json", classOf[java.util.Map[String, String]]).asScala.toMap
    override val rcpp = JSON.parseFile(s"$modelFolder/rpreprocessing_params.json", classOf[ResolvedClusteringPreprocessingParams])
    override val splitDesc = null
    override val script = JSON.parseFile(s"$outFolder/script.json", classOf[SerializedShakerScript])
    override def updatePreprocessingStep(modelId : String = null, state: ModelTrainState = null, preprocessingTime: Long = 0, trainingTime: Long = 0) = ???

    val rcmp = JSON.parseFile(s"$modelFolder/rmodeling_params.json", classOf[PreTrainClusteringModelingParams])
    val desc = JSON.parseFile(s"$outFolder/desc.json", classOf[ClusteringScoringRecipePayloadParams])


    val prepOutSchema = JSON.parseFile(s"$outFolder/preparation_output_schema.json", classOf[com.daltetra.dip.coremodel.Schema])

    val userMeta = JSON.parseFile(s"$modelFolder/user_meta.json", classOf[ModelUserMeta])
    /**
     * Prefers user-set cluster names; only when none exist does it fall back to facts.json, taking
     * per cluster the first non-null, non-empty cluster_label, else the cluster id itself.
     * Example: facts labels [null, "", "High spend"] for "cluster_2" give "cluster_2" -> "High
     * spend".
     */
    val clusterLabels = {
        val metaNames = userMeta.clusterMetas.asScala.toMap.mapValues(_.name).toMap
        if (metaNames.nonEmpty) {
            metaNames
        } else {
            DKUtils.forceInit(classOf[ClustersFacts.ClusterFact])
            val clustersFacts = JSON.parseFile(s"$modelFolder/facts.json", classOf[ClustersFacts])
            clustersFacts.clusters.asScala.foldLeft(Map.empty[String, String]){ (map, fact) =>
                val textfacts = fact.facts.asScala.flatMap(f => Option(f.cluster_label)).find(_.nonEmpty)
                textfacts match {
                    case Some(label) => map + (fact.cluster -> label)
                    case None => map + (fact.cluster -> fact.cluster)
                }
            }
        }
    }

    val extractModel: PipelineModel = postProcessed(deserializeModel(modelFolder), userMeta)

    logger.info("Scoring " + rcmp.algorithm)

    val inputDf = {
        val df = dkuSparkContext.getDataFrame(sparkSession, inputDs)
        // Splits only a single-partition frame, and only when repartitionNonHDFS is above 1; with
        // a setting of 8 and one partition the frame gets 8 partitions.
        if (repartitionNonHDFS > 1 && df.rdd.partitions.length == 1) {
            df.repartition(repartitionNonHDFS)
        } else df
    }

    val prepDf = {
        val df = shake(inputDf, Some(dkuSparkContext.getDataset(inputDs).getSchema), script, resourceMapping, prepOutSchema, projectKey)
        // keep all columns and add a "__dku_in_"-prefixed, typed copy of each prepared column
        df.select(col("*") :: prepOutSchema.getColumns.asScala.map(c =>
            col(c.getName).cast(dkuToSpark(c).dataType).as("__dku_in_" + c.getName)
        ).toList:_*)
    }

    val outputDs_ = dkuSparkContext.getDataset(outputDs)

    logger.info("Pipeline: \n\t" + extractModel.stages.mkString("\n\t| "))

    /**
     * The pipeline adds the integer "cluster" column that clusterNamer reads when building
     * cluster_labels.
     */
    val df = extractModel.transform(coerceData(prepDf, rcpp.per_feature.asScala, withAll = false))

    // instead of outputting cluster ids, output the user-set name or the default name ("cluster_$id")
    val nameMapper = clusterLabels.map(identity)
    val clusterNamer: UserDefinedFunction = extractModel.stages.last match {
        case x: HasCustomLabels => {
            // Copying into a local val lets the UDF closure capture just the map, not the whole
            // job instance.
            val nameMapperLocal = nameMapper
            udf((i: Int) => {
                val textId = x.labels(i)
                nameMapperLocal.getOrElse(textId, textId)
                // no "cluster_outliers" fallback, the labels are supposed to return mappable values
            })
        }
        case x => {
            nameMapper match {
                // With no names known, id 3 becomes "cluster_3"; with names known, an unmapped id
                // takes the "cluster_outliers" entry, or that literal if absent.
                case localMap if localMap.isEmpty => udf((i: Int) => "cluster_" + i)
                case localMap => udf((i: Int) =>
                    localMap.getOrElse("cluster_" + i,
                        localMap.getOrElse("cluster_outliers", "cluster_outliers")))
            }
        }
    }

    val columns = outputDs_.getSchema.getColumns.asScala.map(_.getName)

    // keep only:
    // - output dataset columns
    // - renamed to __dku_in_xxx prepared columns that are also in the output schema
    val outputDf = df.select(columns.collect {
        case "cluster_labels" => clusterNamer(df("cluster")).as("cluster_labels")
        case name if df.columns.contains("__dku_in_" + name) => df("__dku_in_" + name).as(name)
        case name if df.columns.contains(name) => df(name)
    }.toSeq: _*)

    logger.info("Output schema:\n\t" + outputDf.schema.map(f => s"${f.name}: ${f.dataType}").mkString("\n\t"))
    dkuSparkContext.save(outputDs, outputDf)
}
