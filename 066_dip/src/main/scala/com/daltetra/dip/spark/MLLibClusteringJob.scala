/*
 * Trains a Spark clustering or anomaly-detection model from a project dataset and writes its
 * parameters and scoring reports into a model folder. Rows are loaded, passed through the shaker
 * script and coerced by `prepare`, which caches them and records the row count in `nRows`.
 * `fitAndScore` then fits the preprocessing stages, optionally drops outlier rows, fits the
 * clusterer chosen by `getClusterer`, and scores the full data with the combined pipeline.
 * `makeMetrics` reads the fitted stages and the scored rows to build cluster statistics.
 * `updatePreprocessingStep` is called inside each progress step when a listener is given.
 */
package com.daltetra.dip.spark

import java.io.File

import com.daltetra.dip.analysis.ml.SparkConstants
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters
import com.daltetra.dip.analysis.model.clustering.{PostTrainClusteringModelingParams, PreTrainClusteringModelingParams}
import com.daltetra.dip.analysis.model.preprocessing.{ClusteringPreprocessingParams, FeaturePreprocessingParams}
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.{FeatureType, Role}
import com.daltetra.dip.shaker.model.SerializedShakerScript
import com.daltetra.dip.spark.ml.clustering._
import com.daltetra.dip.spark.ml._
import com.daltetra.dip.spark.ml.prediction.ModelUIData
import com.daltetra.dip.spark.ml.preprocessing._
import com.daltetra.dip.utils.{JSON, JsonConverters}
import org.apache.spark.ml._
import org.apache.spark.ml.daltetra.createPipelineModel
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Column, DataFrame, Row}

import com.daltetra.dip.spark.compat.MLVectors

import scala.collection.JavaConverters._
import scala.util.Random

trait MLLibClusteringJob extends MLLibJob {
  val rcpp: ResolvedClusteringPreprocessingParams
  val script: SerializedShakerScript
  val resourceMapping: Map[String, String]
  val projectKey: String

  /**
   * Row count of the coerced dataset, set by either `prepare` overload; it stays 0 until one of
   * them has run.
   */
  var nRows = 0

  def updatePreprocessingStep(modelId: String = null, state: ModelTrainState = null, preprocessingTime: Long = 0, trainingTime: Long = 0)

  /**
   * Dates are cast to timestamps first, so both dates and timestamps become seconds since the
   * epoch as doubles; a timestamp one minute after the epoch gives 60.0.
   */
  def coerceToDouble(df: DataFrame, fname: String) = {
    val ftype = df.schema(fname).dataType
    ftype match {
      case TimestampType => df(fname).cast(TimestampType).cast(DoubleType)
      case DateType => df(fname).cast(TimestampType).cast(DoubleType)
      case _ => df(fname).cast(DoubleType)
    }
  }

  /**
   * Keeps only the configured features plus any `__dku_in_` columns, dropping every other column.
   * With `withAll` true every configured feature is selected. With it false, features absent from
   * the data are skipped. Target and reject columns pass through with their original type. Other
   * features must exist, else IllegalArgumentException. Numeric features become doubles, and all
   * remaining types become strings.
   */
  def coerceData(df: DataFrame, params: scala.collection.Map[String, FeaturePreprocessingParams], withAll: Boolean) = {
    val columns = df.columns
    val processedColumns = params.filter(u => withAll || columns.contains(u._1)).map {
      case (fname, fparams) =>
        fparams.role match {
          case Role.TARGET | Role.REJECT =>
            df(fname)
          case _ =>
            if (!columns.contains(fname)) {
              throw new IllegalArgumentException(s"Feature $fname doesn't exist in the dataset")
            }
            fparams.`type` match {
              case FeatureType.NUMERIC => coerceToDouble(df, fname) as fname
              case _ => df(fname).cast(StringType) as fname
            }
        }
    }.toSeq
    val dkuColumns = df.columns.filter(_.startsWith("__dku_in_")).map(col)
    df.select(processedColumns ++ dkuColumns: _*)
  }

  def getProfilingColumns(params: scala.collection.Map[String, FeaturePreprocessingParams]) = {
    params.filter(_._2.role == Role.PROFILING).keys.toArray
  }


  /**
   * Qualifies a bare dataset name with the project key, so "sales" becomes "<projectKey>.sales",
   * while a name that already contains a dot is returned unchanged.
   */
  def prefix(datasetSmartName: String) = if (datasetSmartName.contains(".")) {
    datasetSmartName
  } else {
    s"${projectKey}.${datasetSmartName}"
  }

  def prepare(listener: ProgressListener) = {
    // Both values are lazy, but reading `df.schema` for the log line forces loading and shaking.
    // That work therefore happens before the timed block.
    lazy val base = dataframeFrom(prefix(splitDesc.cparams.datasetSmartName), splitDesc.cparams.selection, filter = null, repartition = repartitionNonHDFS)
    lazy val df = {
      shake(base, Some(dkuSparkContext.getDataset(prefix(splitDesc.cparams.datasetSmartName)).getSchema), script, resourceMapping, splitDesc.schema, projectKey)
    }
    logger.info(s"Loaded df: schema=${df.schema}")
    time {
      val features = rcpp.per_feature
      // Persisting before `count` means the count fills the cache, so later training reuses the
      // coerced rows; `fitAndScore` unpersists this data after training.
      val processed = coerceData(df, features.asScala, withAll = true).persist(storageLevel)
      logger.info(s"Coerced train df: schema=${processed.schema}")
      listener.push(ProgressSteps.STEP_COLLECTING) {
        updatePreprocessingStep()
        nRows = processed.count.toInt
      }
      processed
    }
  }

  /**
   * Same as the listener overload, but counts rows without reporting a progress step.
   */
  def prepare() = {
    lazy val base = dataframeFrom(prefix(splitDesc.cparams.datasetSmartName), splitDesc.cparams.selection, filter = null, repartition = repartitionNonHDFS)
    lazy val df = {
      shake(base, Some(dkuSparkContext.getDataset(prefix(splitDesc.cparams.datasetSmartName)).getSchema), script, resourceMapping, splitDesc.schema, projectKey)
    }
    logger.info(s"Loaded df: schema=${df.schema}")
    time {
      val features = rcpp.per_feature
      val processed = coerceData(df, features.asScala, withAll = true).persist(storageLevel)
      logger.info(s"Coerced train df: schema=${processed.schema}")
      nRows = processed.count.toInt
      processed

    }
  }

  import PreTrainClusteringModelingParams.Algorithm._

  def getClusterer(params: PreTrainClusteringModelingParams, outlierModel: Option[ClusterOutliersDetection], categoricalFeatures: IndexedSeq[String]): Estimator[Nothing] = {
    // A null or zero seed is replaced by a random one and written back into `params`. The seed
    // that was actually used is therefore what `save` later serializes.
    if (Option(params.seed).getOrElse(0) == 0) {
      params.seed = Random.nextInt()
    }
    val clusterer = params.algorithm match {
      case MLLIB_CUSTOM =>
        val udEstimator = getCustomEstimator(params.mllib_custom.initializationCode)
        new CustomEstimator(udEstimator, outlierModel)
      case MLLIB_KMEANS =>
        new KMeans(params.k, params.max_iterations, "__dku_features", outlierModel, params.seed.longValue)
      case MLLIB_GAUSSIAN_MIXTURE =>
        new GaussianMixture(params.k, params.max_iterations, outlierModel, "__dku_features", params.seed.longValue)
      case MLLIB_TWO_STEP =>
        val model = new TwoStepClustering(outlierModel, params.seed.longValue)
          .setFeaturesCol("__dku_features")
          .setNClusters(params.k)
          .setNIterations(params.max_iterations)
          .setKMeansClusters(params.ts_kmeans_k)
        model
      case SPARKLING_KMEANS =>
        new H2OKMeans()
          .setModelingParams(params)
          .setFeaturesCol("__dku_features")
          .setCategoricalFeaturesCols(categoricalFeatures)
      case MLLIB_ISOLATION_FOREST =>
        new IsolationForest()
          .setNTrees(params.isolation_forest.n_estimators)
          .setAnomalyProportion(params.isolation_forest.contamination)
          .setMaxDepth(params.isolation_forest.max_depth)
          .setFeaturesColumn("__dku_features")
          .setProfilingColumns(getProfilingColumns(rcpp.per_feature.asScala))
          .setNSamples(params.isolation_forest.n_samples)
          .setSeed(params.seed.longValue)
      case _ =>
        throw new NotImplementedError(s"Algorithm ${params.algorithm} is not supported for Spark. Sorry :(")
    }
    // The algorithms produce unrelated estimator types, so the result is cast to one common type
    // for the single-stage pipeline in `fitAndScore`.
    clusterer.asInstanceOf[Estimator[Nothing]]
  }

  /**
   * Returns the data with outlier rows removed together with the detector, or the untouched data
   * and None when outliers are disabled or none are found. Detection reads the `cluster` column
   * alongside the features.
   */
  def handleOutliers(data: DataFrame) = {
    rcpp.outliers.method match {
      case ClusteringPreprocessingParams.OutliersHandlingMethod.NONE =>
        (data, None)
      case method =>
        val model = new ClusterOutliersDetection(data, "__dku_features", "cluster", method, rcpp.outliers.min_n, rcpp.outliers.min_cum_ratio)
        if (model.foundOutliers) {
          val filtered = model.filterOutliers(data)
          (filtered, Some(model))
        } else (data, None)
    }
  }

  /**
   * Builds one entry per categorical column: its name, a function mapping a raw value to a level
   * index, and the level labels ordered by index. Stages that carry no categorical information add
   * nothing.
   */
  def extractCategorical(stages: List[PipelineStage], data: DataFrame): List[(String, Any => Int, Array[String])] = {

    // Dummy-encoded columns get their known levels, plus a trailing "__Others__" label.
    def extractDummies(dum: DummyEncodingModel) = {
      (dum.getInputCol, (a: Any) => dum.getIndex(a), dum.levels.toArray[String] :+ "__Others__")
    }

    // Scans the data for the distinct (column index, value) pairs, collects them to the driver and
    // numbers each column's values in collected order. For values "a" and "b" this gives a→0, b→1
    // and labels ["a","b"]. Looking up a value that was not seen throws NoSuchElementException.
    // `map(identity)` turns the lazy `mapValues` view into a strict map.
    def extractStringCaster(s: StringCaster) = {
      val cols = s.columns
      val levelMaps = data.rdd.flatMap {
        row =>
          Range(0, cols.length).map {
            i =>
              i -> row.getAs[Any](cols(i))
          }
      }.distinct().collect().groupBy(_._1).mapValues(a => a.map(_._2).zipWithIndex.toMap).map(identity)

      levelMaps.map { case (i, levels) => (cols(i), (value: Any) => levels(value), levels.toSeq.sortBy(_._2).map(_._1.toString).toArray) }
    }

    stages.flatMap {
      case dum: DummyEncodingModel => Some(extractDummies(dum))
      case multi: MultiCommutableModel[_] => multi.models.collect { case dum: DummyEncodingModel => extractDummies(dum) }
      case s: StringCaster => extractStringCaster(s)
      case _ => None
    }
  }

  def makeMetrics(scoringData: DataFrame, rcpp: ResolvedClusteringPreprocessingParams, modelingParams: PreTrainClusteringModelingParams, featuresInterpretFunc: String => Features, stages: List[PipelineStage]) = {

    val features = rcpp.per_feature.asScala
    val inputsAndProfilings = features.filter(f => f._2.role == Role.INPUT || f._2.role == Role.PROFILING)
    // Only numeric input and profiling features are summarised as a dense vector; each of these
    // columns is read as a Double per row.
    val nums = inputsAndProfilings.filter(_._2.`type` == FeatureType.NUMERIC).keys.toIndexedSeq

    val allFeatures = (r: Row) => r.getAs[Vector]("__dku_features")
    val profilingFeatures = (r: Row) => r.getAs[Vector]("__dku_profiling_features")
    val numericalFeatures = (r: Row) => MLVectors.dense(nums.map(n => r.getAs[Double](n)).toArray)

    val categoricalExtract = extractCategorical(stages, scoringData)
    val categoricalNames = categoricalExtract.map(_._1).toIndexedSeq
    val categoriesMappings = categoricalExtract.map(t => (i: Int) => t._3(i)).toIndexedSeq

    val categoricalFeatures = (r: Row) => categoricalExtract.map { case (name, indexer, _) => indexer(r.getAs[Any](name)) }.toArray

    val clustering = (r: Row) => r.getAs[Int]("cluster")

    // For custom code, the model's own cluster count is used when it is positive. Otherwise
    // distinct values of `cluster` are counted over the scored rows. Every other algorithm uses
    // the configured `k`.
    val nClusters = modelingParams.algorithm match {
      case MLLIB_CUSTOM => {
        val n = stages.last.asInstanceOf[CustomModel].nClusters
        // If the custom code does not return a number of cluster (e.g. isolation forest)
        // then we count it ourselves
        if (n > 0) {
          n
        } else {
          scoringData.rdd.map(clustering).distinct().count().toInt
        }
      }
      case _ => modelingParams.k
    }

    // With k=3 and no custom labels, the names are cluster_0, cluster_1, cluster_2 and
    // cluster_outliers. Isolation forest always uses its two fixed names.
    val clusterNames = modelingParams.algorithm match {
      case MLLIB_ISOLATION_FOREST =>
        IndexedSeq("anomalies", "regular")
      case _ =>
        stages.last match {
          case m: HasCustomLabels => m.labels
          case _ => (0 until nClusters).map(i => s"cluster_$i") ++ IndexedSeq("cluster_outliers")
        }
    }

    val featuresInterpret =  featuresInterpretFunc("__dku_features")
    val profilingFeaturesInterpret = featuresInterpretFunc("__dku_profiling_features")

    new ClusteringStatistics(scoringData.rdd, numericalFeatures, categoricalFeatures, allFeatures, profilingFeatures,
      nums, categoricalNames, featuresInterpret.toArray, profilingFeaturesInterpret.toArray, categoriesMappings, clustering, clusterNames)
  }


  def fitAndScore(modelingParams: PreTrainClusteringModelingParams, modelFolder: String, listener: Option[ProgressListener],
                  pStages: List[PipelineStage], features: Interpretable.FeaturesMap, data: DataFrame, scoreAfterTrain: Boolean) = {
    time {

      def train(pStages: List[PipelineStage], data: DataFrame): (DataFrame, List[PipelineStage], PipelineModel, Option[ClusterOutliersDetection]) = {
        val checkpointer = checkpoint match {
          case SparkConstants.Checkpoint.NONE =>
            None
          case SparkConstants.Checkpoint.LOCAL =>
            Some(new Checkpointer().setLocal(true))
          case SparkConstants.Checkpoint.RESILIENT =>
            // A configured, non-empty directory becomes the Spark checkpoint directory; otherwise
            // only a warning is logged.
            checkpointDir match {
              case None =>
              case Some(dir) if dir.isEmpty =>
              case Some(dir) => sparkContext.setCheckpointDir(dir)
            }
            if (checkpointDir.isEmpty || checkpointDir.get.isEmpty) {
              logger.warn("Using checkpointing without checkpoint directory")
            }
            Some(new Checkpointer().setLocal(false))
        }

        // The preprocessing stages are fitted on all rows, including any later found to be
        // outliers.
        val pipelineNoModel = new Pipeline().setStages(pStages.toArray[PipelineStage]).fit(data)
        logger.info(s"Pipeline before fitting: ${pipelineNoModel.stages.mkString("\n\t| ")}")
        val transformedData = pipelineNoModel.transform(data) // preprocessing

        logger.info("Handling outliers.")
        val (trainingData, outlierModel) = handleOutliers(transformedData)

        val casters = pStages.collect { case (sc: StringCaster) => sc }
        // At most one StringCaster is allowed, because its prefixed column names are the
        // categorical features passed to the clusterer.
        if (casters.length > 1) {
          throw new IllegalStateException("Found several stringcasters in preprocessing pipeline")
        }
        val cats = casters.flatMap(_.prefixedNames).toIndexedSeq // clusterer needs a prefixed name

        // The clusterer is fitted only on rows left after outlier removal.
        val modelPipeline = new Pipeline().setStages(Array[PipelineStage](getClusterer(modelingParams, outlierModel, cats))).fit(trainingData)

        val stages: Array[PipelineStage] = pipelineNoModel.stages ++ modelPipeline.stages

        // All stages here are already fitted models, so this fit only assembles them. The
        // assembled pipeline then scores every row of `data`, outliers included.
        val pipeline = new Pipeline().setStages(stages).fit(data)

        val scoringData = pipeline.transform(data)

        data.unpersist()

        (scoringData, stages.toList, pipeline, outlierModel)
      }

      // Interpretation errors are logged and yield an empty feature list, so a failure here does
      // not stop training or scoring.
      def featuresInterpretFunc(colName: String, features: Map[String, Features], extractModel: PipelineModel) = {
        try {
          Interpretable.fold(features, extractModel).getOrElse(colName, ListFeatures(Nil))
        } catch {
          case t: Throwable =>
            logger.error("Error while interpreting features", t)
            ListFeatures(Nil)
        }
      }

      def save(modelingParams: PreTrainClusteringModelingParams, modelFolder: String) = {
        val actualParams = new ActualModelParameters
        // Round-tripping through JSON copies the pre-train parameters, including any seed drawn in
        // `getClusterer`, into the post-train parameter type.
        actualParams.resolved = JSON.parse(JSON.json(modelingParams), classOf[PostTrainClusteringModelingParams])
        printToFile(new File(s"$modelFolder/actual_params.json")) {
          _.write(JSON.prettyNoNaN(actualParams))
        }
      }

      def score(fittedStages: List[PipelineStage], scoringData: DataFrame, modelingParams: PreTrainClusteringModelingParams,
                modelFolder: String, features: Map[String, Features], extractModel: PipelineModel) = {

        // Writes profiling.json, facts.json and results.json, then heatmap.json and a zipped
        // scatter sample, all into the model folder.
        val metrics = makeMetrics(scoringData, rcpp, modelingParams, featuresInterpretFunc(_: String, features, extractModel), fittedStages)
        Map(
          "profiling"-> metrics.profile.toJSON,
          "facts" -> metrics.facts.toJSON,
          "results" -> metrics.results.toJSON
        ).foreach {
          case (path, o) =>
            printToFile(new File(s"$modelFolder/$path.json")) { _.write(JsonConverters.toJsonNoNan(o)) }
        }
        printToFile(new File(s"$modelFolder/heatmap.json")){ _.write(JSON.prettyNoNaN(metrics.heatMap))}
        metrics.scatterSample.toZipArchive(modelFolder)
      }


      val (scoringData, stages, extractModel, outlierModel) = listener match {
        case None => train(pStages, data)
        case Some(listener) => listener.push(ProgressSteps.STEP_FITTING) {
          updatePreprocessingStep()
          train(pStages, data)
        }
      }

      // UI data is always written from the last fitted stage, whether or not scoring follows.
      ModelUIData.write(extractModel.stages.last.asInstanceOf[Model[_]], scoringData, featuresInterpretFunc("__dku_features", features, extractModel).toArray,
        extractModel.stages.toList, modelingParams, new java.io.File(modelFolder))

      // Parameters are always saved, and scoring runs only when `scoreAfterTrain` is set. With a
      // listener, each of these steps is reported separately.
      listener match {
        case None =>
          save(modelingParams, modelFolder)
          if (scoreAfterTrain) {
            score(stages, scoringData, modelingParams, modelFolder, features, extractModel)
          }
        case Some(listener) =>
          listener.push(ProgressSteps.STEP_SAVING) {
            updatePreprocessingStep()
            save(modelingParams, modelFolder)
          }
          if (scoreAfterTrain) {
            listener.push(ProgressSteps.STEP_SCORING) {
              updatePreprocessingStep()
              score(stages, scoringData, modelingParams, modelFolder, features, extractModel)
            }
          }
      }

      // Checkpointer stages are filtered out of the returned pipeline model.
      createPipelineModel(extractModel.stages.filterNot(_.isInstanceOf[Checkpointer]))
    }
  }
}
