/*
 * Defines the column and interpretation traits shared by pipeline stages, plus helpers that trace
 * how a features map changes across a pipeline. fold applies daltetra.interpret stage by stage to
 * reach the final map. foldRich first expands MultiCommutableModel stages into their inner models,
 * then records what each stage removed and added.
 */
package com.daltetra.dip.spark.ml

import com.daltetra.dip.spark.ml.preprocessing.{Features, MultiCommutableModel}
import org.apache.spark.ml.{PipelineModel, daltetra}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{Param, Params}

trait HasInputCols extends Params {
  val inputCols: Param[Array[String]] = new Param[Array[String]](this, "inputCols", "Input column names")
  def setInputCols(value: Array[String]): this.type = set(inputCols, value)
  def getInputCols: Array[String] = $(inputCols)
}

/* Helper trait for transformers supporting reporting of features. */
trait Interpretable extends Transformer {
  final type FeaturesMap = com.daltetra.dip.spark.ml.Interpretable.FeaturesMap

  def reportFeatures(features: FeaturesMap): FeaturesMap = features
}

object Interpretable extends Serializable {
  //
  // Show how features evolve along the pipeline
  //
  type FeaturesMap = Map[String, Features]

  case class RichFeatureInterpretation(input: FeaturesMap, elements: List[RichFeatureInterpretationElement]) {
    /**
     * Deleted keys are removed before added entries are applied, so a feature whose value changed
     * ends with its new value.
     */
    lazy val folded = elements.foldLeft(input) {
      case (prev, el) => prev -- el.deleted.keys ++ el.added
    }
    lazy val stages = elements.map(_.transformer)
  }

  case class RichFeatureInterpretationElement(transformer: Transformer, deleted: FeaturesMap, added: FeaturesMap)

  def flattenCommutables(steps: Seq[Transformer]): Seq[Transformer] = {
    steps.flatMap({
      case step: MultiCommutableModel[_] => step.models
      case step => List(step)
    })
  }

  def fold(features: FeaturesMap, transformers: Iterable[Transformer]): FeaturesMap = {
    transformers.foldLeft(features) {
      case (prev, step) => daltetra.interpret(prev, step)
    }
  }

  def foldRich(features: FeaturesMap, transformers: Seq[Transformer]): RichFeatureInterpretation = {
    // This seed has a null transformer and is removed by drop(1), so only real stages remain.
    val zero = (RichFeatureInterpretationElement(null, Map(), features), features)
    val els = flattenCommutables(transformers).scanLeft(zero) {
      case ((_, fts), step) =>
        // Comparing sets of (name, Features) pairs reports a name whose Features changed as both
        // deleted and added.
        val newfts = daltetra.interpret(fts, step).toSet
        val oldfts = fts.toSet
        val added = (newfts diff oldfts).toMap
        val deleted = (oldfts diff newfts).toMap
        RichFeatureInterpretationElement(step, deleted, added) -> newfts.toMap
    }.drop(1).map(_._1)
    RichFeatureInterpretation(features, els.toList)
  }

  def fold(features: FeaturesMap, fittedModel: PipelineModel): FeaturesMap = {
    fold(features, fittedModel.stages)
  }

  def foldRich(features: FeaturesMap, fittedModel: PipelineModel): RichFeatureInterpretation = {
    foldRich(features, fittedModel.stages)
  }

}

/**
  * Parameters for regression algorithms
  */
trait RegressionParams extends Params with HasFeaturesCol with HasLabelCol
