/*
 * Trains a clustering model on a prepared dataset and writes each row, with its cluster label, to
 * an output dataset. The companion object builds the job from the command-line arguments, so all
 * the work runs in the class constructor, in declaration order. Parameters are read from JSON
 * files in a temporary folder. The input is then loaded, shaped by the script, coerced, fitted and
 * transformed. Finally, the columns named by the output schema are saved.
 */
package com.daltetra.dip.spark

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams.Algorithm
import com.daltetra.dip.analysis.model.clustering.{PreTrainClusteringModelingParams, ResolvedClusteringPreprocessingParams}
import com.daltetra.dip.remoterun.RemoteRunLocalFilesHelper
import com.daltetra.dip.shaker.model.SerializedShakerScript
import com.daltetra.dip.spark.ml.clustering.{CustomModel, HasCustomLabels}
import com.daltetra.dip.utils.JSON
import org.apache.spark.sql.functions._

import scala.collection.JavaConverters._

object MLLibClusteringClusterJob extends SparkSuicidalApp {
	protected val logger = org.apache.log4j.Logger.getLogger("dku.spark.mllib")
	val instance = new MLLibClusteringClusterJob(args, executionStart)
	override def cleanup() = instance.cleanup()
}

/**
  * Clusters a dataset according to a clustering model
  */
class MLLibClusteringClusterJob(args: Array[String], executionStart: Long) extends MLLibClusteringJob {
	// The arguments are positional: project key, a parameter folder or archive, and the output
	// dataset name. Any other count fails construction.
	require(args.length == 3, "Expected 3 arguments (project key, temp folder, output destination)")

	override val projectKey: String = args(0)
	/**
	 * The path is made absolute so that each parameter file below can be found by appending its
	 * relative name.
	 */
	val tempFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(1)).getAbsolutePath
	val outputDs = args(2)

	override val rcpp = JSON.parseFile(tempFolder + "/rpreprocessing_params.json", classOf[ResolvedClusteringPreprocessingParams])
	override val splitDesc = JSON.parseFile(tempFolder + "/split/split.json", classOf[SplitDesc])
	override val script = JSON.parseFile(tempFolder + "/script.json", classOf[SerializedShakerScript])
	val rcmp = JSON.parseFile(tempFolder + "/rmodeling_params.json", classOf[PreTrainClusteringModelingParams])
	override val resourceMapping = JSON.parseFile[java.util.Map[String, String]](tempFolder + "/resource_mapping.json", classOf[java.util.Map[String, String]]).asScala.toMap

	val prepOutSchema = splitDesc.schema

	/**
	 * Always throws, because this job has no preprocessing state to report.
	 */
	override def updatePreprocessingStep(modelId: String = null, state: ModelTrainState = null, preprocessingTime: Long = 0, trainingTime: Long = 0) =
		throw new IllegalStateException("No preprocessing state update should be required for a cluster job.")

	val inputDF = {
		dataframeFrom(prefix(splitDesc.cparams.datasetSmartName), splitDesc.cparams.selection,
			null,
			repartitionNonHDFS)
	}

	val prepDf = {
		val origDf = shake(inputDF, Some(dkuSparkContext.getDataset(prefix(splitDesc.cparams.datasetSmartName)).getSchema), script, resourceMapping, prepOutSchema, projectKey)

		// Keep every column, and add copies cast to their dku types under a prefixed name
		origDf.select(col("*") :: prepOutSchema.getColumns.asScala.map(c => col(c.getName).cast(dkuToSpark(c).dataType).as(s"__dku_in_${c.getName}")).toList: _*)
	}

	val train = coerceData(prepDf, rcpp.per_feature.asScala, withAll = false)

	val (fStages, initFeat) = MLLibJob.preprocessingPipeline(rcpp, coreParams = None)

	/**
	 * Only fitting happens here (scoring is off); the returned time is logged below.
	 */
	val (model, trainTime: Long) = fitAndScore(rcmp, tempFolder, None, fStages, initFeat, train,
		scoreAfterTrain = false)

	logger.info(s"Done training ${rcmp.algorithm} in $trainTime ms")

	val outputDs_ = dkuSparkContext.getDataset(outputDs)
	val df = model.transform(train)
	/**
	 * For the custom algorithm, the fitted model's own cluster count replaces the configured k.
	 */
	val k = if (rcmp.algorithm == Algorithm.MLLIB_CUSTOM) model.stages.last.asInstanceOf[CustomModel].nClusters else rcmp.k
	/**
	 * Names are indexed by cluster id. With k=3, ids 0 to 2 become cluster_0 to cluster_2 and id 3
	 * becomes cluster_outliers; for isolation forest, 0 is anomalies and 1 is regular.
	 */
	val clusterNames = rcmp.algorithm match {
		case Algorithm.MLLIB_ISOLATION_FOREST => IndexedSeq("anomalies", "regular")
		case _ =>
			model.stages.last match {
				case h: HasCustomLabels => h.labels
				case _ =>
					(0 until k).map(i => s"cluster_$i") ++ IndexedSeq("cluster_outliers")
			}
	}
	/**
	 * The name sequence acts as an Int-to-String function, so each cluster id is looked up by
	 * index; an id outside the sequence fails at execution.
	 */
	val renameCluster = udf(clusterNames)

	val columns = outputDs_.getSchema.getColumns.asScala.map(_.getName)

	/**
	 * Columns follow the output schema order, and names found in neither form in the transformed
	 * frame are dropped by collect.
	 */
	val outputDf = df.select(columns.collect {
		case "cluster_labels" => renameCluster(df("cluster")).as("cluster_labels")
		// Prepared columns are read from their "__dku_in_" copy, so the output carries the prepared
		// value cast to its dku type rather than any column the model rewrote.
		case x if df.columns.contains(s"__dku_in_$x") => df(s"__dku_in_$x").as(x)
		case x if df.columns.contains(x) => df(x)
	}: _*)

	logger.info("Output schema:\n\t" + outputDf.schema.map(f => f.name + ": " + f.dataType).mkString("\n\t"))

	dkuSparkContext.internalSave(outputDs, outputDf)
}
