/*
 * Turns per-feature preprocessing settings into an ordered list of Spark ML pipeline stages, and
 * loads and finishes trained pipeline models. The trait reads a serialized PipelineModel from a
 * folder and can rebuild it with post-processing applied to its last stage. The companion object
 * first sorts features into fitted imputers, constant imputers and one optional row-dropping stage
 * in handleMissing. preprocessingPipeline then uses that result to build rescaling, encoding,
 * interaction, text and vector stages and the assemblers that read their output columns. It also
 * returns a map from each feature name to a ListFeatures holding just that name.
 */
package com.daltetra.dip.spark

import java.io.File

import com.daltetra.dip.analysis.ml.prediction.split._
import com.daltetra.dip.analysis.model.core._
import com.daltetra.dip.analysis.model.prediction._
import com.daltetra.dip.analysis.model.preprocessing.{FeaturePreprocessingParams, _}
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.{FeatureType => Type, Role}
import com.daltetra.dip.spark.ml.PostProcessedModel
import com.daltetra.dip.spark.ml.prediction.FeatureSelection._
import com.daltetra.dip.spark.ml.preprocessing._
import com.daltetra.dip.spark.ml.preprocessing.Interactions.{CategoricalInteraction, NumCatInteraction, NumericalInteraction, WithOutputColumn}
import org.apache.spark.ml._
import org.apache.spark.ml.feature.{HashingTF, RegexTokenizer}

import scala.collection.JavaConverters._

/**
 * Mixed into jobs that load or finish trained models; objFromFile comes from MLLibLikeJob.
 */
trait MLLibJob extends MLLibLikeJob {
  val splitDesc: SplitDesc
  /**
   * Reads the file model.dss inside the given folder as a PipelineModel.
   */
  def deserializeModel(folder: String) = {
    try {
      objFromFile(new File(s"$folder/model.dss"), classOf[PipelineModel])
    } catch {
      // Only IOException and ClassNotFoundException become an IllegalStateException, with the
      // original kept as the cause; any other exception passes through unchanged.
      case e @ (_: java.io.IOException | _: ClassNotFoundException) =>
        throw new IllegalStateException("This model was trained with an older version of DSS and is no longer compatible. Please retrain the model.", e)
    }
  }

  /*
  Optionally apply the postprocessing to the final model
   */
  def postProcessed(pipeline: PipelineModel, userMeta: ModelUserMeta): PipelineModel = {
    // Only the final stage is looked at; an empty stage array makes stages.last throw
    // NoSuchElementException.
    val stages = pipeline.stages
    val postProcessed = stages.last match {
      // The stage returned by setPostProcessing(userMeta) replaces the last stage; a last stage
      // without PostProcessedModel is kept as it is.
      case transformer: Transformer with PostProcessedModel => transformer.setPostProcessing(userMeta)
      case transformer: Transformer => transformer
    }
    // Builds a new model from the earlier stages in their original order, with the possibly
    // replaced last stage appended.
    org.apache.spark.ml.daltetra.createPipelineModel((stages.dropRight(1) :+ postProcessed).toIndexedSeq)
  }
}

object MLLibJob {
  /**
   * Returns (fitted imputers, constant-value imputers, optional drop stage); the target and any
   * other role never contribute.
   */
  def handleMissing(features: Map[String, FeaturePreprocessingParams]) = {
    var fittedImputes = List.empty[ImputeWithComputed[_]]
    var simpleImputes = List.empty[ImputeWithValueTransformer[_]]
    var dropCols = List.empty[String]
    // Each list is built by prepending, so its order is the reverse of the map's iteration order.
    features foreach {
      case (fname, fparams) => (fparams.role, fparams.`type`) match {
        // Numeric features of both the INPUT and PROFILING roles get missing-value handling; any
        // handling and method pair not listed below raises a MatchError.
        case (Role.INPUT | Role.PROFILING, Type.NUMERIC) => {
          val params = fparams.asInstanceOf[NumFeaturePreprocessingParams]
          (params.missing_handling, params.missing_impute_with) match {
            // DROP_ROW ignores the impute method and only records the column for the shared drop
            // stage.
            case (NumFeaturePreprocessingParams.MissingHandlingMethod.DROP_ROW, _) => dropCols +:= fname
            // Mean and median must be computed from the data, so they go to the fitted list; a
            // constant needs no fitting.
            case (NumFeaturePreprocessingParams.MissingHandlingMethod.IMPUTE, NumFeaturePreprocessingParams.NumericalImputationMethod.MEAN) => fittedImputes +:= ImputeWithComputed.avg(fname)
            case (NumFeaturePreprocessingParams.MissingHandlingMethod.IMPUTE, NumFeaturePreprocessingParams.NumericalImputationMethod.MEDIAN) => fittedImputes +:= ImputeWithComputed.median(fname)
            case (NumFeaturePreprocessingParams.MissingHandlingMethod.IMPUTE, NumFeaturePreprocessingParams.NumericalImputationMethod.CONSTANT) => simpleImputes +:= new ImputeWithValueTransformer(params.impute_constant_value).setInputCol(fname)
          }
        }
        case (Role.INPUT | Role.PROFILING, Type.CATEGORY) => {
          val params = fparams.asInstanceOf[CatFeaturePreprocessingParams]
          (params.missing_handling, params.missing_impute_with) match {
            // Even with NONE, missing categories are filled with "N/A", so they become a category
            // of their own.
            case (CatFeaturePreprocessingParams.MissingHandlingMethod.NONE, _) => simpleImputes +:= new ImputeWithValueTransformer("N/A").setInputCol(fname)
            case (CatFeaturePreprocessingParams.MissingHandlingMethod.DROP_ROW, _) => dropCols +:= fname
            case (CatFeaturePreprocessingParams.MissingHandlingMethod.IMPUTE, CatFeaturePreprocessingParams.CatImputationMethod.MODE) => fittedImputes +:= ImputeWithComputed.mode(fname)
            case (CatFeaturePreprocessingParams.MissingHandlingMethod.IMPUTE, CatFeaturePreprocessingParams.CatImputationMethod.CONSTANT) => simpleImputes +:= new ImputeWithValueTransformer(params.impute_constant_value).setInputCol(fname)
          }
        }
        // Only INPUT text columns are filled, always with the empty string, whatever their
        // settings.
        case (Role.INPUT, Type.TEXT) => simpleImputes +:= new ImputeWithValueTransformer("").setInputCol(fname)
        case (Role.INPUT, Type.VECTOR) => {
          val params = fparams.asInstanceOf[VectorFeaturePreprocessingParams]
          (params.missing_handling, params.missing_impute_with) match {
            case (VectorFeaturePreprocessingParams.MissingHandlingMethod.DROP_ROW, _) => dropCols +:= fname
            case (VectorFeaturePreprocessingParams.MissingHandlingMethod.IMPUTE, VectorFeaturePreprocessingParams.VectorImputationMethod.MODE) => fittedImputes +:= ImputeWithComputed.mode(fname)
            // Unlike numeric constants, a vector constant goes through the fitted
            // ImputeWithComputed path.
            case (VectorFeaturePreprocessingParams.MissingHandlingMethod.IMPUTE, VectorFeaturePreprocessingParams.VectorImputationMethod.CONSTANT) => fittedImputes +:= ImputeWithComputed.constantValueVector(fname, params.impute_constant_value)
            // NONE leaves missing vectors untouched.
            case (VectorFeaturePreprocessingParams.MissingHandlingMethod.NONE, _) => //ok
          }
        }
        case _ => //NOOP
      }
    }
    // One DropMissingValues stage covers every DROP_ROW column; with no such column the result is
    // None.
    val drop = if (Nil != dropCols) Some(new DropMissingValues().setInputCols(dropCols.toArray).setNullOnly(false)) else None
    (fittedImputes, simpleImputes, drop)
  }

  /**
   * Returns the stages in execution order plus the feature map; coreParams is needed for impact
   * coding and feature selection.
   */
  def preprocessingPipeline(rppp: ResolvedPreprocessingParams, coreParams: Option[ResolvedClassicalPredictionCoreParams]): (List[PipelineStage], Map[String, Features]) = {
    // With skipPreprocessing set, nothing is built: no stages and an empty map.
    if (rppp.skipPreprocessing) return (List.empty, Map.empty)
    // Output column naming, e.g. "color" becomes "__dku__out_color".
    def outname(s: String) = "__dku__out_" + s

    val features = rppp.per_feature.asScala.toMap

    // Only INPUT features are encoded here; PROFILING ones are handled separately further down.
    val inputs = features.filter(_._2.role == Role.INPUT)
    val cats = inputs.filter(_._2.`type` == Type.CATEGORY)
    val texts = inputs.filter(_._2.`type` == Type.TEXT).keys.toList
    // Maps each numeric input to its rescaling method; the cast relies on type NUMERIC meaning
    // NumFeaturePreprocessingParams.
    val nums = inputs.filter(_._2.`type` == Type.NUMERIC).mapValues(_.asInstanceOf[NumFeaturePreprocessingParams].rescaling).toMap
    val vectors = inputs.filter(_._2.`type` == Type.VECTOR)

    // For each input feature, if the user wants to handle missing value, impute by computed values, eventually drop row with missing values
    val (fittedImputes, simpleImputes, drop) = handleMissing(features)

    //handle feature generation of numerical features
    val toExpand = inputs.collect { case (fname, fparams: NumFeaturePreprocessingParams) if fparams.generate_derivative => fname }.toIndexedSeq
    // A derivative generator exists only when at least one numeric input sets generate_derivative.
    val expanded = if (toExpand.nonEmpty) Some(new DerivativesGenerator(toExpand)) else None
    // Every generated column is rescaled with AVGSTD, with one method per name in namesExpanded.
    val expandedRescaler = expanded.map(expanded =>
      new ColumnRescaler(
        expanded.namesExpanded,
        expanded.namesExpanded.indices.map(_ => NumFeaturePreprocessingParams.RescalingMethod.AVGSTD),
        "dku_rescaled_"))

    //map categorical column to its dummy encoder
    def getDummies(categories: Map[String, FeaturePreprocessingParams]) = categories.collect {
      // Only DUMMIFY categories get a DummyEncoder; its output column is outname(name), which the
      // assemblers later rebuild from the same key.
      case (name, params: CatFeaturePreprocessingParams) if params.category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.DUMMIFY =>
        val enc = new DummyEncoder().setInputCol(name).setOutputCol(outname(name)).setDummyDroppingMethod(params.dummy_drop).setClippingMethod(params.dummy_clip)
        // The clipping method decides which threshold is passed on; a clipping method not listed
        // here raises a MatchError.
        params.dummy_clip match {
          case CatFeaturePreprocessingParams.DummyClippingMethod.MAX_NB_CATEGORIES => enc.setMaxNbCategories(params.max_nb_categories)
          case CatFeaturePreprocessingParams.DummyClippingMethod.CUMULATIVE_PROPORTION => enc.setCumulativeProportion(params.cumulative_proportion)
          case CatFeaturePreprocessingParams.DummyClippingMethod.MIN_SAMPLES => enc.setMinSamples(params.min_samples)
        }
        // The safety cap on the number of categories is set only for the clipping methods other
        // than MAX_NB_CATEGORIES.
        if (params.dummy_clip != CatFeaturePreprocessingParams.DummyClippingMethod.MAX_NB_CATEGORIES) enc.setSafetyMax(params.max_cat_safety)
        (name, enc)
    }

    // Produces one PresenceFlagger per FLAG_PRESENCE category.
    def getCatsFlagged(categories: Map[String, FeaturePreprocessingParams]) = categories.collect {
      case (name, params: CatFeaturePreprocessingParams) if params.category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.FLAG_PRESENCE =>
        new PresenceFlagger().setInputCol(name)
    }
    //maps (column_name, rescaling_method) to (rescaler, column_name)
    def getNumFeatures(nums: Map[String, NumFeaturePreprocessingParams.RescalingMethod]) = {
      // Splits off the non-NONE columns with their methods kept aligned: Map(a->AVGSTD, b->NONE,
      // c->MINMAX) gives (a, c), (AVGSTD, MINMAX) and raw column b.
      val (toRescale, rescalingMethods) = (nums.filter(_._2 != NumFeaturePreprocessingParams.RescalingMethod.NONE)).toIndexedSeq.unzip
      // A rescaler is built even when no column needs rescaling, so the stage list always holds
      // one.
      val rescaler = new ColumnRescaler(toRescale, rescalingMethods, prefix = "dku_rescaled_")
      val rawNum = nums.filter(_._2 == NumFeaturePreprocessingParams.RescalingMethod.NONE).keys
      (rescaler, rawNum)
    }

    //rescaling of numericals
    val (rescaler, rawNum) = getNumFeatures(nums)

    val dummies = getDummies(cats)
    // Without coreParams there is no target.
    val target = coreParams.map { _.target_variable }

    //impact coding
    val impactCoded = cats.collect {
      case (name, params: CatFeaturePreprocessingParams) if params.category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.IMPACT =>
        // Impact coding needs a response column; if coreParams is absent, building this stage
        // throws IllegalArgumentException.
        new ImpactCoding().setInputCol(name).setResponseColumn(target.getOrElse(throw new IllegalArgumentException("Selected impact coding without a target feature.")))
    }

    val catsFlagged = getCatsFlagged(cats)

    // Categories with handling NONE are not encoded; their names are only passed to the
    // StringCaster.
    val catsUntreated = cats.collect {
      case (name, params: CatFeaturePreprocessingParams) if params.category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.NONE => name
    }

    //vectors
    val vectorsUnfolded = vectors.collect {
      case (name, params: VectorFeaturePreprocessingParams) if params.vector_handling == VectorFeaturePreprocessingParams.VectorHandlingMethod.UNFOLD =>
        // Only UNFOLD vectors are unfolded, and each gets its own UnfoldVectors stage.
        new UnfoldVectors(name, prefix = "dku_vectorized_")
    }

    //interactions
    val interactions = rppp.feature_generation.manual_interactions.interactions.asScala.map { par =>
      // An interaction column that is missing from per_feature makes this lookup throw
      // NoSuchElementException.
      val par1 = features(par.column_1)
      val par2 = features(par.column_2)
      (par1.`type`, par2.`type`) match {
        case (Type.NUMERIC, Type.NUMERIC) => new NumericalInteraction().setRescale(par.rescale).setColumn1(par.column_1).setColumn2(par.column_2)
        case (Type.CATEGORY, Type.CATEGORY) => new CategoricalInteraction().setMaxFeatures(par.max_features).setColumn1(par.column_1).setColumn2(par.column_2)
        // Every other pair of types ends up here; the column whose type is NUMERIC becomes numCol,
        // so (CATEGORY, NUMERIC) swaps the two columns.
        case _ =>
          val (numCol, catCol) = if (par1.`type` == Type.NUMERIC) (par.column_1, par.column_2) else (par.column_2, par.column_1)
          new NumCatInteraction().setMaxFeatures(par.max_features).setNumericColumn(numCol).setCategoricalColumn(catCol)
      }
    }.toList

    // Casts the untreated categorical features to strings
    val stringCaster = new StringCaster(catsUntreated.toList, prefix = "__dku_categorical_")
    // Matches whole words of two or more Unicode word characters, so "a big cat" yields "big" and
    // "cat".
    val tokens = texts.map { s =>
      // Tokens of at least two word characters
      new RegexTokenizer().setGaps(false).setPattern("""(?u)\b\w\w+\b""").setInputCol(s).setOutputCol("__dku_tokens_" + s)
    }

    // Reads the tokenizer's "__dku_tokens_" column, so these stages must run after the tokens
    // stages.
    val hashes = texts.map { s => new HashingTF().setInputCol("__dku_tokens_" + s).setOutputCol(outname(s)) }

    // The order of the input columns fixes the layout of the "__dku_features" vector; each name
    // must match the output column of a stage placed earlier.
    val assembler = new VectorAssembler().setOutputCol("__dku_features").setInputCols(
      rawNum.toArray ++ rescaler.outputNames
        ++ impactCoded.map(_.outputName) ++ catsFlagged.map(_.outputName) ++ expandedRescaler.toIndexedSeq.flatMap(_.outputNames) ++ vectorsUnfolded.map(_.outputCol)
        ++ (dummies.keys.toList ++ texts).map(outname)
        ++ interactions.map(_.asInstanceOf[WithOutputColumn].outputColumn)
    )

    // A selector is looked up only when coreParams is present; the cast assumes classical
    // prediction preprocessing params.
    val selector = coreParams.flatMap { cp => getFeatureSelector(rppp.asInstanceOf[ResolvedClassicalPredictionPreprocessingParams].feature_selection_params, cp) }

    // Profiling features get the same numeric, dummy and flag handling, but are assembled into the
    // separate column "__dku_profiling_features".
    val profilingInputs = features.filter(_._2.role == Role.PROFILING)
    val profilingNums = profilingInputs.filter(_._2.`type` == Type.NUMERIC).mapValues(_.asInstanceOf[NumFeaturePreprocessingParams].rescaling).toMap
    val profilingCats = profilingInputs.filter(_._2.`type` == Type.CATEGORY)
    val profilingDummies = getDummies(profilingCats)
    val profilingCatsFlagged = getCatsFlagged(profilingCats)
    val (profilingRescaler, profilingRawNum) = getNumFeatures(profilingNums)
    val profilingAssembler = new VectorAssembler().setOutputCol("__dku_profiling_features").setInputCols(
      profilingRawNum.toArray ++ profilingRescaler.outputNames ++ profilingCatsFlagged.map(_.outputName) ++ profilingDummies.keys.toList.map(outname)
    )

    // Several estimators are wrapped into a single MultiCommutableEstimator
    def commutable(estims: Iterable[PipelineStage]) = if (estims.isEmpty) Nil else if (estims.size == 1) estims else List(new MultiCommutableEstimator[Nothing](estims.toSeq.asInstanceOf[Seq[Estimator[Nothing]]]))

    // Stages run in this order. Several estimators in one group are wrapped into a single
    // MultiCommutableEstimator, a lone estimator is kept as it is, and an empty group adds
    // nothing. The assemblers come after every stage that produces their inputs.
    val stages = (List(
      simpleImputes,
      commutable(fittedImputes),
      drop.toList,
      expanded.toList,
      expandedRescaler.toList,
      List(rescaler, profilingRescaler),
      commutable(dummies.values.toList ++ profilingDummies.values),
      commutable(impactCoded),
      commutable(vectorsUnfolded),
      catsFlagged,
      profilingCatsFlagged,
      interactions,
      tokens,
      hashes,
      List(assembler, stringCaster),
      List(profilingAssembler),
      selector.toList
    )).flatten

    // Covers numeric, category, text and vector inputs plus numeric and category profiling
    // features; each name appears only once because features is a map.
    val featuresMap = (
      ((nums.keys) ++ (cats.keys) ++ texts ++ (vectors.keys) ++ (profilingNums.keys) ++ (profilingCats.keys))
      .map {
        // Each feature maps to a ListFeatures that holds only its own name.
        case f => f -> new ListFeatures(List(f))
      }
    ).toMap
    (stages, featuresMap)
  }

}
