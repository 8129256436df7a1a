/*
 * Exports the fitted parameters of a Spark ML pipeline as JSON, one file per kind of transformer.
 * The stages of the interpretation are flattened, with each MultiCommutableModel expanded into its
 * inner models, and grouped by exact runtime class. Each accessor takes one class's transformers
 * and packs their parameters into a small case class. It returns None when that class is absent.
 * dump calls every accessor and writes only the results that are present into the given folder.
 */
package com.daltetra.dip.spark.ml

import java.io.File

import org.apache.spark.ml.Transformer
import org.apache.spark.ml.feature.{HashingTF, RegexTokenizer}

import scala.reflect.ClassTag
import com.daltetra.dip.spark.ml.Interpretable.{RichFeatureInterpretation, RichFeatureInterpretationElement}
import com.daltetra.dip.spark.ml.prediction.{DropSelection, PCASelection, SelectionParams}
import com.daltetra.dip.spark.ml.preprocessing.Interactions.{CategoricalInteractionModel, NumCatInteractionModel, NumericalInteractionModel}
import com.daltetra.dip.spark.ml.preprocessing._
import com.daltetra.dip.spark.printToFile
import com.daltetra.dip.utils.JsonConverters

class PipelineResources(interpret: RichFeatureInterpretation) {

  /**
   * Keys are exact runtime classes, so a subclass of a transformer gets its own entry and is not
   * found under its parent's class.
   */
  val groupedPipeline: Map[Class[_], List[_]] = interpret.stages.flatMap {
    case m: MultiCommutableModel[_] => m.models
    case x: Transformer => Seq(x)
  } groupBy (_.getClass)

  val groupedInterprets: Map[Class[_], List[RichFeatureInterpretationElement]] =
    interpret.elements groupBy (_.transformer.getClass)

  /**
   * Lookup uses the erased runtime class, so ImputeWithValueModel[_] returns models of every value
   * type together, and an absent class gives Nil.
   */
  private def getTransformers[T <: Transformer : ClassTag]: List[T] =
    groupedPipeline.getOrElse(implicitly[ClassTag[T]].runtimeClass, Nil).map(_.asInstanceOf[T])

  private def getInterpret[T <: Transformer : ClassTag]: List[RichFeatureInterpretationElement] =
    groupedInterprets.getOrElse(implicitly[ClassTag[T]].runtimeClass, Nil)

  case class DummyDetails(with_others: Boolean, levels: IndexedSeq[String])

  case class DummyData(details: Map[String, DummyDetails])

  /**
   * Yields None for an empty collection; otherwise it applies mapFunc to the collection itself.
   */
  private def toOption[T, Col[T] <: Iterable[T], X](l: Col[T])(mapFunc: Col[T] => X) = if(l.isEmpty) None else Some(mapFunc(l))

  def dummies = {
    val res = (for (encoder <- getTransformers[DummyEncodingModel]) yield
      encoder.getInputCol -> DummyDetails(encoder.withOthers, encoder.levels)).toMap
    // Keyed by input column, so if two encoders share an input column, toMap keeps the later one.
    toOption(res)(_ => DummyData(res))
  }

  case class ImputeData(cat_columns: List[String], num_columns: List[String], cat_values: List[String], num_values: List[Double])

  def imputes = {
    // The runtime type of each value picks the group: Double goes to the numeric lists, String to
    // the categorical ones, and any other type is dropped.
    val all = getTransformers[ImputeWithValueModel[_]] map { model => model.getInputCol -> model.value}
    val (num_columns, num_values) = all.collect{ case (n, v: Double) => (n, v) }.unzip
    val (cat_columns, cat_values) = all.collect{ case (n, v: String) => (n, v) }.unzip
    // The result is None only when both groups are empty; each column list stays aligned with its
    // value list.
    toOption(num_columns ++ cat_columns)(_ => ImputeData(cat_columns, num_columns, cat_values, num_values))
  }

  case class UnfoldVectorData(vector_lengths: Map[String, Int])

  def vectors = {
    val vectors = getTransformers[UnfoldVectorsModel].map{ model => model.inputCol -> model.vectorLength}.toMap
    toOption(vectors)(_ => UnfoldVectorData(vectors))
  }

  case class RescalerData(columns: List[String], shifts: List[Double], inv_scales: List[Double])

  def rescalers = {
    // Concatenates per-model lists in pipeline order, keeping all three aligned; models with
    // columns [a,b] then [c] give columns [a,b,c] and shifts in the same order.
    val (columns, shifts, invscales) = getTransformers[ColumnRescalerModel].map(rescaler =>
      (rescaler.columns.toList, rescaler.offset.toList, rescaler.invScales.toList)).fold((List(),List(),List()))((current, item) =>
      (current._1 ++ item._1, current._2 ++ item._2, current._3 ++ item._3))
    toOption(columns)(_ => RescalerData(columns, shifts, invscales))
  }

  case class FlaggerData(columns: List[String], output_names: List[String])

  def flaggers = toOption(getTransformers[PresenceFlagger])(f =>
    FlaggerData(f map (_.getInputCol), f map (_.outputName)))

  case class HashingData(columns: List[String], num_features: List[Int], origin: String, stop_words: List[List[String]])

  def hashers = {
    val hashers = getTransformers[HashingTF]
    // Maps each tokenizer's output column back to its input, so a hasher reports the original text
    // column. A hasher input that no RegexTokenizer produced makes the map lookup throw
    // NoSuchElementException.
    val tokenizerNameRemapping = getTransformers[RegexTokenizer].map(t => t.getOutputCol -> t.getInputCol).toMap

    toOption(hashers)(h =>
      HashingData(h map (hasher => tokenizerNameRemapping(hasher.getInputCol)),
        h map (_.getNumFeatures), "MLLIB", h map (_ => List())))
  }

  case class ImpactData(columns: List[String], outputNames: List[List[String]], levels: List[List[String]],
                        encodings: List[List[List[Double]]], defaults: List[List[Double]])

  def impacts = toOption(getTransformers[ImpactCodingModel]){ t =>
    val cols = t map (_.getInputCol)

    // Each mapper becomes (level, encoding) pairs that are unzipped into parallel lists, then
    // split per model. A mapper {a→0.2, b→0.7} gives levels [a,b] and, once wrapped below,
    // encodings [[0.2],[0.7]].
    val (levels, encodings) = t.map(_.mapper.toList.unzip).unzip
    val defaults = t map (u => List(u.default))

    ImpactData(cols, t map (imp => List(imp.outputName)), levels,
      encodings map (_ map (x => List(x))), defaults)
  }

  case class OnlyColumnsData(columns: List[String])

  /**
   * Input columns of all generators are flattened into one list.
   */
  def derivatives = toOption(getTransformers[DerivativesGenerator])(expanders =>
    OnlyColumnsData(expanders.flatMap(_.inputColumns)))

  case class NumNumData(column_1: List[String], column_2: List[String], rescale: List[Boolean],
                        shift: List[Double], inv_scale: List[Double])

  def numNumInteractions = toOption(getTransformers[NumericalInteractionModel])(ints =>
    NumNumData(ints map (_.getColumn1), ints map (_.getColumn2),
      ints map (_.getRescale), ints map (_.shift), ints map (_.invScale)))

  case class NumCatData(num: List[String], cat: List[String], values: List[List[String]])

  def numCatInteractions = toOption(getTransformers[NumCatInteractionModel])(ints =>
    NumCatData(ints map (_.getNumericColumn), ints map (_.getCategoricalColumn), ints map (_.levels)))

  case class CatCatData(column_1: List[String], column_2: List[String], values: List[List[List[String]]])

  /**
   * Each level pair (x, y) is written as the two-element list [x, y].
   */
  def catCatInteractions = toOption(getTransformers[CategoricalInteractionModel])(ints =>
    CatCatData(ints map (_.getColumn1), ints map (_.getColumn2), ints map (_.levels.map{ case (x,y) => List(x, y)})))

  case class FeatureSelectionData[T](method: String, selection_params: T)

  case class DropSelectionParams(kept_columns: List[String])

  case class PCASelectionParams(rot: List[List[Double]], input_names: List[String], sparse: Boolean = true)

  def selection: Option[FeatureSelectionData[_]] = {
    // Splits at the first element whose transformer is a SelectionParams; only that first
    // selection is exported, and before holds every step that precedes it.
    val (before, after) = interpret.elements span (!_.transformer.isInstanceOf[SelectionParams])

    after.headOption map { sel =>
      sel.transformer match {
        case drop: DropSelection =>
          // DROP carries an empty map, not a DropSelectionParams.
          FeatureSelectionData("DROP", Map())

        case pca: PCASelection =>
          // For example, a 3×2 matrix holds 6 values, grouped by 3 into 2 columns, and the
          // transpose gives 3 rows of 2.
          val rotMatrix = pca.rot
          // values are column-major: group them into columns, then transpose into rows
          val rot = rotMatrix.toArray.grouped(rotMatrix.numRows).toList.transpose
          // Feature names are rebuilt by folding only the steps before the selection, so they
          // match the PCA input. The code throws if the key is missing or its value is not a
          // ListFeatures.
          val names = new RichFeatureInterpretation(interpret.input, before).folded.getOrElse("__dku_features",
            throw new IllegalStateException("No features found in interpretation")) match {

            case lf: ListFeatures => lf.features
            case _ => throw new IllegalStateException("Feature names should be in a ListFeatures !")
          }

          FeatureSelectionData("PCA", PCASelectionParams(rot = rot, input_names = names))

        case x =>
          throw new IllegalArgumentException("unknown selection type : " + x.getClass)
      }
    }
  }

  def dump(folder: File) {
    // Each entry pairs an accessor result with its file base name; collect drops the None results,
    // so absent kinds produce no file.
    Seq(
        dummies -> "dummies",
        imputes -> "imputed",
        rescalers -> "rescalers",
        flaggers -> "flagged",
        hashers -> "hashed",
        impacts -> "impact_coded",
        derivatives -> "derivatives",
        vectors -> "vectors-unfold",
        numNumInteractions -> "num_num",
        numCatInteractions -> "num_cat",
        catCatInteractions -> "cat_cat",
        selection -> "feature_selection").collect{ case(Some(ob), s) => (JsonConverters.toJson(ob), s) } foreach {
      case (json, name) =>
        // The file is named after the kind with a .json suffix, inside folder.
        printToFile(new File(folder, name + ".json")) {fw =>
          fw.write(json.toString)
        }
    }
  }
}
