/*
 * Trains and applies a stacked ensemble with Spark ML. The estimator fits one
 * preprocessing-plus-predictor pipeline per base model, runs all of them on the training data, and
 * fits an ensembler on their joined outputs. The resulting model repeats the same steps at
 * transform time. Each base model's output is matched to its row through an index column added by
 * zipWithIndex, and is renamed with a prefix plus the model's position. The shared trait holds the
 * prediction type, class count and threshold, and for classification the model turns the ensembled
 * probability vector into a final prediction.
 */
package com.daltetra.dip.spark.ml.prediction.ensembles

import java.nio.file.Files

import com.daltetra.dip.analysis.model.prediction.{EnsembleParams, ResolvedClassicalPredictionCoreParams, ResolvedClassicalPredictionPreprocessingParams, ResolvedSingleTargetPredictionPreprocessingParams}
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType
import com.daltetra.dip.spark.MLLibJob
import com.daltetra.dip.spark.ml.prediction.{EstimatorSelector, Predictors}
import com.daltetra.dip.spark.ml.preprocessing.StringCaster
import com.daltetra.dip.spark.compat.{DataFrameLike, MLVector}
import com.daltetra.dip.util.AutoDelete
import org.apache.log4j.Logger
import org.apache.spark.ml.{Estimator, Model, Pipeline, PipelineModel}
import com.daltetra.dip.spark.compat.{MLVectorUDT => VectorUDT}
import org.apache.spark.ml.param._
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

import scala.collection.JavaConverters._

trait EnsembleLike extends Params {
  private val predictionType: Param[PredictionType] = new Param(this, "prediction_type", "prediction type")
  def setPredictionType(cp: PredictionType): this.type = set(predictionType, cp)
  def getPredictionType = $(predictionType)

  /**
   * Appends "prediction", plus a "probability" vector for binary or multiclass, to the input
   * fields. Any other prediction type throws, and reading the param before it is set also fails.
   */
  def transformSchema(schema: StructType): StructType = {
    if ($(predictionType) == PredictionType.REGRESSION) {
      StructType(schema.fields ++ Array(
        StructField("prediction", DoubleType)
      ))
    } else if ($(predictionType) == PredictionType.BINARY_CLASSIFICATION || $(predictionType) == PredictionType.MULTICLASS) {
      StructType(schema.fields ++ Array(
        StructField("prediction", DoubleType),
        StructField("probability", new VectorUDT())
      ))
    } else throw new IllegalArgumentException("Unsupported prediction type: " + $(predictionType))
  }

  private val nClasses: Param[Int] = new Param[Int](this, "n_classes", "number of classes")
  def setNClasses(cp: Int) = set(nClasses, cp)
  def getNClasses = $(nClasses)

  private val threshold: Param[Double] = new Param[Double](this, "threshold", "threshold")
  def setThreshold(d: Double) = set(threshold, d)
  def getThreshold = $(threshold)
  // Only the binary branch of EnsembleModel.transform reads the threshold.
  setDefault(threshold, 0.5)

}

// ensemble models from full pipeline
class Ensemble(@transient val ensembleParams: EnsembleParams, @transient val coreParams: ResolvedClassicalPredictionCoreParams, @transient val rppp: ResolvedClassicalPredictionPreprocessingParams,
                  override val uid: String = Identifiable.randomUID("ensemble")) extends Estimator[EnsembleModel] with EnsembleLike {
  // Set at construction so that copyValues in fit carries the prediction type over to the model.
  setPredictionType(coreParams.prediction_type)
  override def fit(dataset: DataFrameLike): EnsembleModel = {
    val df: DataFrame = dataset.asInstanceOf[DataFrame]
    if (ensembleParams == null) throw new IllegalStateException("must set ensemble parameters")

    // Pairs hashes with preprocessing params by position, so both lists must be in the same order.
    // If the lengths differ, zip silently drops the extras.
    val parHashMap = (ensembleParams.ordered_hashes.asScala zip ensembleParams.preprocessing_params.asScala).toMap

    val pipelines = (ensembleParams.model_ids.asScala zip ensembleParams.modeling_params.asScala).map{case (mid, rpmp) =>
      // A model id whose hash has no entry makes parHashMap(hash) throw NoSuchElementException.
      val hash = ensembleParams.preprocessing_hashes.get(mid)
      val rppp = parHashMap(hash).asInstanceOf[ResolvedClassicalPredictionPreprocessingParams]
      val (prep, features) = MLLibJob.preprocessingPipeline(rppp, Some(coreParams))
      val casters = prep.collect({case sc: StringCaster => sc})
      // The single StringCaster's prefixed names, if one exists, are the categorical feature names
      // handed to getPredictors.
      require(casters.length <= 1, "Found several stringcasters in preprocessing pipeline")
      val cats = casters.flatMap(sc => sc.prefixedNames).toIndexedSeq
      val predictors = Predictors.getPredictors(coreParams, rpmp, rppp, cats)
      // With several candidate predictors, EstimatorSelector picks one using a temporary scores
      // directory. The finally block closes the AutoDelete even when selection throws.
      val predictor = if (predictors.size == 1) {
        predictors.head
      } else {
        val outputTmpDir = new AutoDelete(Files.createTempDirectory("scores").toFile)
        val res = try {
          new EstimatorSelector(outputTmpDir, coreParams, rpmp).run(predictors, df)
        } finally {
          outputTmpDir.close()
        }
        res
      }
      val pipe = new Pipeline().setStages((prep :+ predictor).toArray)
      // Every pipeline is fitted on the full training frame. The resulting sequence keeps
      // model_ids order, and that order fixes the column suffixes used later.
      pipe.fit(df)
    }

    val withPredictions: DataFrame = if (ensembleParams.proba_inputs) {
      Ensemble.generateAllProbas(df, pipelines.toSeq)
    } else {
      Ensemble.generateAllPredictions(df, pipelines.toSeq)}
    // Here rppp is the constructor field, not the per-model value bound inside the map above.
    val ensembler = Ensemble.getEnsembler(ensembleParams, rppp).fit(withPredictions, coreParams.target_variable)
    // copyValues transfers the threshold and prediction type, so the model behaves as configured
    // on the estimator.
    copyValues(new EnsembleModel(pipelines.toSeq, ensembler, uid).setParent(this))
  }
  override def copy(extra: ParamMap): Estimator[EnsembleModel] = defaultCopy(extra)
}

class EnsembleModel(pipelines: Seq[PipelineModel], ensembler: EnsemblerModel,
                       override val uid: String = Identifiable.randomUID("ensemble_model")) extends Model[EnsembleModel] with EnsembleLike {

  override def copy(extra: ParamMap): EnsembleModel = defaultCopy(extra)

  override def transform(dataset: DataFrameLike): DataFrame = {
    val df = dataset.asInstanceOf[DataFrame]
    val withPredictions = if (ensembler.probaInputs)
      Ensemble.generateAllProbas(df, pipelines)
    else
      Ensemble.generateAllPredictions(df, pipelines)
    // The pipeline count tells the ensembler how many prefixed columns to read, numbered 0 to size
    // minus 1.
    val ensembled = ensembler.ensemble(withPredictions, pipelines.size)
    if (getPredictionType == PredictionType.BINARY_CLASSIFICATION) {
      val t = getThreshold
      // Uses a strict comparison on the class-1 probability. For example, [0.5, 0.5] with
      // threshold 0.5 gives 0.0 and [0.4, 0.6] gives 1.0. The result replaces the ensembler's
      // prediction column.
      val predictUdf = udf { (v: MLVector) => if (v(1) > t) 1.0 else 0.0 }
      ensembled.withColumn("prediction", predictUdf(ensembled("probability")))
    } else if (getPredictionType == PredictionType.MULTICLASS) {
      // Takes the argmax index, and maxBy keeps the first maximum on ties. For example, [0.2, 0.5,
      // 0.3] gives 1.0 and [0.4, 0.4, 0.2] gives 0.0.
      val predictUdf = udf { (v: MLVector) =>  v.toArray.view.zipWithIndex.maxBy(_._1)._2.toDouble }
      ensembled.withColumn("prediction", predictUdf(ensembled("probability")))
    } else if (getPredictionType != PredictionType.REGRESSION) {
      throw new IllegalArgumentException("Unsupported prediction type: " + getPredictionType)
    } else {
      // For regression the ensembler's output is returned unchanged.
      ensembled
    }
  }
}

object Ensemble extends Serializable {
  val logger = Logger.getLogger("dku.spark.mllib")
  val JOIN_ID = "__join_id"
  val PRED_PREFIX = "__pred_"
  val PROBA_PREFIX = "__proba_"

  // appends a row index column, used to join the outputs of each model back together
  def zipWithId(df: DataFrame) = {
    // zipWithIndex numbers rows consecutively from 0 in RDD partition order, and the id is
    // appended as a non-nullable last column.
    df.sqlContext.createDataFrame(df.rdd.zipWithIndex().map(ln => Row.fromSeq(ln._1.toSeq ++ Seq(ln._2))),
      StructType(df.schema.fields ++ Array(StructField(JOIN_ID, LongType, false))))
  }

  def generateAllPredictions(dataset: DataFrame, pipelines: Seq[PipelineModel]) = {
    val withIndex = zipWithId(dataset)
    pipelines.foldLeft((0, withIndex))({
      case ((i,data: DataFrame), pipe) =>
        // Each pipeline transforms the freshly indexed input rather than the accumulated frame, so
        // one model's outputs never feed another. Only the renamed prediction and JOIN_ID are kept
        // before the inner join. For example, two pipelines add __pred_0 and __pred_1.
        val predIndex = pipe.transform(withIndex).withColumnRenamed("prediction", PRED_PREFIX + i).select(PRED_PREFIX + i, JOIN_ID)
        (i + 1, data.join(predIndex, JOIN_ID))
    })._2
  }
  def generateAllProbas(dataset: DataFrame, pipelines: Seq[PipelineModel]) = {
    val withIndex = zipWithId(dataset)
    pipelines.foldLeft((0, withIndex))({
      case ((i,data: DataFrame), pipe) =>
        // Mirrors generateAllPredictions, but takes each model's probability vector and adds
        // columns __proba_0, __proba_1 and so on.
        val predIndex = pipe.transform(withIndex).withColumnRenamed("probability", PROBA_PREFIX + i).select(PROBA_PREFIX + i, JOIN_ID)
        (i + 1, data.join(predIndex, JOIN_ID))
    })._2
  }

  def getEnsembler(ens: EnsembleParams, rppp: ResolvedClassicalPredictionPreprocessingParams): Ensembler[_ <: EnsemblerModel] = {
    import EnsembleParams.EnsembleMethod._
    // The match has no default case, so any other method raises a MatchError.
    ens.method match {
      case AVERAGE =>
        new AverageEnsembler
      case PROBA_AVERAGE =>
        new ProbaAverageEnsembler
      case MEDIAN =>
        new MedianEnsembler
      case VOTE =>
        // The class count for voting comes from the first model's target remapping, while the
        // logistic case uses the target remapping of the rppp passed in.
        new VotingEnsembler(ens.preprocessing_params.asScala.head.asInstanceOf[ResolvedSingleTargetPredictionPreprocessingParams].target_remapping.size())
      case LINEAR_MODEL =>
        new LinearEnsembler
      case LOGISTIC_MODEL =>
        new LogisticEnsembler(ens.proba_inputs, rppp.target_remapping.size)
    }
  }
}
