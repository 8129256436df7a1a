/*
 * Turns hyperparameter grids into configured Spark ML estimators, and turns trained models back
 * into post-train parameter records. The Resolver trait pairs an estimator type with the model
 * type it fits. Each case object expands its grid dimensions into value arrays and builds one
 * estimator per combination. It also reads the values a trained model ended up with, and reports a
 * small named map of an estimator's searched settings. ParameterResolution picks a resolver by the
 * (algorithm, prediction type) pair when building estimators or post-train params, and by an
 * estimator's exact runtime class when extracting parameters. No mutable state is shared between
 * resolvers.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.analysis.model.prediction.NumericalHyperparameterDimension.Scaling
import com.daltetra.dip.analysis.model.prediction.NumericalHyperparameterDimension.ValueMode
import com.daltetra.dip.spark.ml.Util
import org.apache.spark.ml.{Transformer, Estimator, Model}
import com.daltetra.dip.analysis.model.prediction.{FloatHyperparameterDimension, IntegerHyperparameterDimension}
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm
import org.apache.spark.ml.classification.LogisticRegressionModel
import org.apache.spark.ml.classification.LogisticRegression
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams
import org.apache.spark.ml.regression.LinearRegressionModel
import org.apache.spark.ml.regression.LinearRegression
import org.apache.spark.ml.regression.DecisionTreeRegressionModel
import org.apache.spark.ml.regression.DecisionTreeRegressor
import org.apache.spark.ml.regression.RandomForestRegressionModel
import org.apache.spark.ml.regression.RandomForestRegressor
import org.apache.spark.ml.classification.RandomForestClassificationModel
import org.apache.spark.ml.classification.RandomForestClassifier
import org.apache.spark.ml.regression.GBTRegressionModel
import org.apache.spark.ml.regression.GBTRegressor
import org.apache.spark.ml.classification.GBTClassifier
import org.apache.spark.ml.classification.DecisionTreeClassifier
import com.daltetra.dip.utils.JSON
import org.apache.log4j.Logger

/**
 * The type parameters tie each resolver to one estimator class E and the model M it fits, so the
 * typed methods can call algorithm-specific getters. The Generic and public wrappers accept erased
 * Spark types and cast down.
 */
sealed trait Resolver[M <: Model[M], E <: Estimator[M]] {
	/**
	 * Returns one estimator per grid point, so an empty grid dimension yields an empty list. Here
	 * rpmp holds the preprocessing params and rppp the pre-train modeling grid;
	 * ParameterResolution.resolve passes them in by type under the opposite names.
	 */
	def generateEstimators(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams): List[E];

	/**
	 * Widens the typed list to List[Estimator[_]] so callers holding a resolver with wildcard
	 * types can still use the result.
	 */
	def generateEstimatorsGeneric(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams): List[Estimator[_]] =
		generateEstimators(coreParams, target, rpmp, rppp)

	/**
	 * Builds the post-train record from a fitted model. Each override copies algorithm and
	 * skipExpensiveReports from the pre-train params and fills only its own algorithm's section.
	 */
	protected def generateActualParams(e: M, rpmp: PreTrainPredictionModelingParams): PostTrainPredictionModelingParams

	/**
	 * The cast to M is unchecked because of erasure. A transformer of the wrong class fails with
	 * ClassCastException only once the override's typed body is entered.
	 */
	def generateActualParamsGeneric(e: Transformer, rpmp: PreTrainPredictionModelingParams): PostTrainPredictionModelingParams =
		generateActualParams(e.asInstanceOf[M], rpmp)

	/**
	 * Names and values of the settings that vary across the grid, used to label candidate
	 * estimators.
	 */
	protected def extractParameterMapSpecified(e: E): Map[String, Any]
	/**
	 * Same unchecked cast as above; ParameterResolution.extractParameters calls this only after
	 * matching the estimator's exact class to this resolver.
	 */
	def extractParameterMap(e: Estimator[_]): Map[String,Any] = extractParameterMapSpecified(e.asInstanceOf[E])

	/**
	 * EXPLICIT returns the listed values as longs. RANGE spaces nbValues points between min and
	 * max inclusive, truncates each to a long, then drops duplicates so truncation cannot yield
	 * repeated grid points.
	 */
	def integerDimensionToList(dim: IntegerHyperparameterDimension): Array[Long] = dim.gridMode match {
		case ValueMode.EXPLICIT => dim.values.map(_.longValue)
		case ValueMode.RANGE =>
			val min: Double = dim.range.min.doubleValue
			val max: Double = dim.range.max.doubleValue
			val nbValues: Double = dim.range.nbValues.doubleValue
			dim.range.scaling match {
				case Scaling.LINEAR =>
					// With min 1, max 10 and nbValues 4 this gives 1, 4, 7, 10. With min 1, max 3
					// and nbValues 5 it gives 1, 1.5, 2, 2.5, 3, which truncate to 1, 1, 2, 2, 3
					// and deduplicate to 1, 2, 3.
					Array.range(0, dim.range.nbValues).map(x => (min + ((max - min) * x) / (nbValues - 1)).toLong).distinct
				case Scaling.LOGARITHMIC =>
					// Points are evenly spaced in log space and exponentiated back, so min and max
					// must be positive for the logarithms to be finite. Min 1, max 100 and
					// nbValues 3 give about 1, 10, 100; toLong truncates toward zero, so a value
					// computed just under an integer lands on the integer below.
					Array.range(0, dim.range.nbValues).map(x => math.exp(math.log(min) + ((math.log(max) - math.log(min)) * x) / (nbValues - 1)).toLong).distinct
				case s => throw new IllegalArgumentException(s"Unknown scaling method: '${dim.range.scaling}'")
			}
		// Any grid mode other than EXPLICIT or RANGE cannot be listed and throws here, before any
		// estimator is built.
		case s => throw new IllegalArgumentException(s"Cannot build list out of '${dim.gridMode}' dimension")
	}

	/**
	 * Float counterpart of the integer expansion, with the same spacing formulas but no truncation
	 * or deduplication. A RANGE dimension therefore yields exactly nbValues points, unless min
	 * equals max.
	 */
	def floatDimensionToList(dim : FloatHyperparameterDimension) : Array[Double]= dim.gridMode match {
		case ValueMode.EXPLICIT => dim.values.map(_.doubleValue)
		case ValueMode.RANGE => {
			// With equal bounds and nbValues 1, the formula would compute 0 * 0 / 0, which is NaN.
			// Returning the single bound gives one clean value whatever nbValues is.
			if (dim.range.min == dim.range.max) {
				Array(dim.range.min)
			} else {
				val min = dim.range.min
				val max = dim.range.max
				val nbValues: Double = dim.range.nbValues.doubleValue
				dim.range.scaling match {
					case Scaling.LINEAR =>
						// Example: min 0.01, max 1 and nbValues 3 give 0.01, 0.505, 1.0.
						Array.range(0, dim.range.nbValues).map(x => min + ((max - min) * x) / (nbValues - 1))
					case Scaling.LOGARITHMIC =>
						// The same bounds with logarithmic scaling give about 0.01, 0.1, 1.0, each
						// point ten times the previous.
						Array.range(0, dim.range.nbValues).map(x => math.exp(math.log(min) + ((math.log(max) - math.log(min)) * x) / (nbValues - 1)))
					case s => throw new IllegalArgumentException(s"Unknown scaling method: '${dim.range.scaling}'")
				}
			}
		}
		case s => throw new IllegalArgumentException(s"Cannot build list out of '${dim.gridMode}' dimension")
	}

}

/**
 * For algorithms without a search grid: wraps the single estimator in a one-element list and
 * reports an empty parameter map, so such candidates carry no distinguishing labels.
 */
sealed trait NoGridResolver[M <: Model[M], E <: Estimator[M]] extends Resolver[M, E] {
	def generateEstimator(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams): E
	override def generateEstimators(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams): List[E] =
		List(generateEstimator(coreParams, target, rpmp, rppp))
	override def extractParameterMapSpecified(e: E): Map[String, Any] = Map.empty
}

/**
 * Binary logistic regression, whose grid is the cross product of regularization and elastic-net
 * values sharing one max_iter.
 */
case object BinaryLogitResolver extends Resolver[LogisticRegressionModel, LogisticRegression] {
	override def generateEstimators(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams) = {
		val par = rppp.mllib_logit_grid
		// No class weights for now
		floatDimensionToList(par.reg_param).toList.flatMap { reg =>
			floatDimensionToList(par.enet_param).map { enet =>
				// Every estimator reads features from the shared Util.FEATURES_COLUMN and takes
				// its label from the caller's target column.
				new LogisticRegression()
					.setMaxIter(par.max_iter)
					.setRegParam(reg)
					.setElasticNetParam(enet)
					.setFeaturesCol(Util.FEATURES_COLUMN)
					.setLabelCol(target)
					.setRawPredictionCol("")
			}
		}
	}

	/**
	 * Regularization and elastic-net are read from the fitted model's own params, which Spark
	 * copies from the estimator that produced it.
	 */
	override def generateActualParams(e: LogisticRegressionModel, rpmp: PreTrainPredictionModelingParams) = {
		val ret = new PostTrainPredictionModelingParams()
		ret.algorithm = rpmp.algorithm
		ret.skipExpensiveReports = rpmp.skipExpensiveReports
			
		ret.mllib_logit = new PostTrainPredictionModelingParams.MLLibLogisticRegressionParams()
		ret.mllib_logit.enet_param = e.getElasticNetParam
		ret.mllib_logit.reg_param = e.getRegParam

		ret
	}

	/**
	 * These keys use elastic_net_param, while the post-train field for the same value is named
	 * enet_param.
	 */
	override protected def extractParameterMapSpecified(e: LogisticRegression): Map[String, Any] = Map(
				"reg_param" -> e.getRegParam,
				"elastic_net_param" -> e.getElasticNetParam)
}

/**
 * Multiclass logistic regression searches only regularization; elastic net is neither set nor
 * reported.
 */
case object MulticlassLogitResolver extends Resolver[MulticlassLogisticRegressionModel, MulticlassLogisticRegression] {
	override def generateEstimators(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams) = {
		// The class count is the size of the preprocessing target remapping, so every estimator
		// expects as many label values as the remapping defines. There is one estimator per reg
		// value.
		val par = rppp.mllib_logit_grid
		// No class weights for now
		floatDimensionToList(par.reg_param).map(reg => new MulticlassLogisticRegression()
					.setMaxIter(par.max_iter)
					.setRegParam(reg)
					.setFeaturesCol(Util.FEATURES_COLUMN)
					.setLabelCol(target)
					.setNumClasses(rpmp.target_remapping.size)
				).toList
	}

	override def generateActualParams(e: MulticlassLogisticRegressionModel, rpmp: PreTrainPredictionModelingParams) = {
		val ret = new PostTrainPredictionModelingParams()
		ret.algorithm = rpmp.algorithm
		ret.skipExpensiveReports = rpmp.skipExpensiveReports
			
		ret.mllib_logit = new PostTrainPredictionModelingParams.MLLibLogisticRegressionParams()
		// Only reg_param is filled in the logit section for the multiclass case.
		ret.mllib_logit.reg_param = e.getRegParam

		ret
	}

	override protected def extractParameterMapSpecified(e: MulticlassLogisticRegression): Map[String, Any] = Map(
			"reg_param" -> e.getRegParam)
}

/**
 * Mirrors the binary logit grid: a reg × enet cross product with a shared max_iter, with reg
 * varying slowest.
 */
case object LinearRegressionResolver extends Resolver[LinearRegressionModel, LinearRegression] {
	override def generateEstimators(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams) = {
		val par = rppp.mllib_linreg_grid
		floatDimensionToList(par.reg_param).toList.flatMap { reg =>
			floatDimensionToList(par.enet_param).map { enet =>
				new LinearRegression()
					.setMaxIter(par.max_iter)
					.setRegParam(reg)
					.setElasticNetParam(enet)
					.setFeaturesCol(Util.FEATURES_COLUMN)
					.setLabelCol(target)
			}
		}
	}

	/**
	 * The post-train record keeps the regularization and elastic-net values read back from the
	 * fitted model.
	 */
	override def generateActualParams(e: LinearRegressionModel, rpmp: PreTrainPredictionModelingParams) = {
		val ret = new PostTrainPredictionModelingParams()
		ret.algorithm = rpmp.algorithm
		ret.skipExpensiveReports = rpmp.skipExpensiveReports

		ret.mllib_linreg = new PostTrainPredictionModelingParams.MLLibLinearRegressionParams()
		ret.mllib_linreg.enet_param = e.getElasticNetParam
		ret.mllib_linreg.reg_param = e.getRegParam

		ret
	}

	override protected def extractParameterMapSpecified(e: LinearRegression): Map[String, Any] = Map(
			"reg_param" -> e.getRegParam,
			"elastic_net_param" -> e.getElasticNetParam)
}

/**
 * Decision tree regression searches only max_depth. Bins, memory, minimum gain, minimum instances,
 * checkpointing and node-id caching stay fixed across the grid.
 */
case object TreeRegressorResolver extends Resolver[DecisionTreeRegressionModel, DecisionTreeRegressor] {
	override def generateEstimators(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams) = {
		val par = rppp.mllib_dt_grid
		// Depth values arrive as longs from integerDimensionToList and are narrowed with toInt.
		integerDimensionToList(par.max_depth).map(md => new DecisionTreeRegressor()
					.setMaxDepth(md.toInt)
					.setMaxBins(par.max_bins)
					.setMaxMemoryInMB(par.max_memory_mb)
					.setMinInfoGain(par.min_info_gain)
					.setMinInstancesPerNode(par.min_instance_per_node)
					.setCheckpointInterval(par.checkpoint_interval)
					.setCacheNodeIds(par.cache_node_ids)
					.setFeaturesCol(Util.FEATURES_COLUMN)
					.setLabelCol(target)
				).toList
	}

	override protected def generateActualParams(e: DecisionTreeRegressionModel, rpmp: PreTrainPredictionModelingParams) = {
		val ret = new PostTrainPredictionModelingParams()
		ret.algorithm = rpmp.algorithm
		ret.skipExpensiveReports = rpmp.skipExpensiveReports

		ret.mllib_dt = new PostTrainPredictionModelingParams.MLLibDecisionTreeParams()
		// depth is the depth the trained tree actually reached, which can be lower than the
		// configured max_depth. The post-train value therefore reflects the fitted tree, not the
		// setting.
		ret.mllib_dt.max_depth = e.depth

		ret
	}

	/**
	 * Extraction reads the configured maximum, not the trained depth, so this map and the
	 * post-train record can differ for the same candidate.
	 */
	override protected def extractParameterMapSpecified(e: DecisionTreeRegressor): Map[String, Any] = Map(
			"max_depth" -> e.getMaxDepth)
}

/**
 * Random forest regression crosses max_depth (outer) with num_trees (inner). Impurity and feature
 * subset strategy are passed by their enum names, and every grid point shares the same seed.
 */
case object RFRegressorResolver extends Resolver[RandomForestRegressionModel, RandomForestRegressor] {
	override def generateEstimators(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams) = {
		val par = rppp.mllib_rf_grid
		integerDimensionToList(par.max_depth).toList.flatMap { md =>
			integerDimensionToList(par.num_trees).map { nt =>
				new RandomForestRegressor()
					.setImpurity(par.impurity.name)
					.setSeed(par.seed)
					.setFeatureSubsetStrategy(par.subset_strategy.name)
					.setCacheNodeIds(par.cache_node_ids)
					.setCheckpointInterval(par.checkpoint_interval)
					.setMaxBins(par.max_bins)
					.setMaxDepth(md.toInt)
					.setMaxMemoryInMB(par.max_memory_mb)
					.setMinInfoGain(par.min_info_gain)
					.setMinInstancesPerNode(par.min_instance_per_node)
					.setNumTrees(nt.toInt)
					.setSubsamplingRate(par.subsampling_rate)
					.setFeaturesCol(Util.FEATURES_COLUMN)
					.setLabelCol(target)
			}
		}
	}

	override protected def generateActualParams(e: RandomForestRegressionModel, rpmp: PreTrainPredictionModelingParams) = {
		val ret = new PostTrainPredictionModelingParams()
		ret.algorithm = rpmp.algorithm
		ret.skipExpensiveReports = rpmp.skipExpensiveReports

		ret.mllib_rf = new PostTrainPredictionModelingParams.MLLibRandomForestParams()
		// Records the deepest tree actually grown and the number of trees in the model. For
		// example, trees of depth 4, 6 and 5 give max_depth 6 and num_trees 3.
		ret.mllib_rf.max_depth = e.trees.map(_.depth).max
		ret.mllib_rf.num_trees = e.trees.length

		ret
	}

	override protected def extractParameterMapSpecified(e: RandomForestRegressor): Map[String, Any] = Map(
			"max_depth" -> e.getMaxDepth,
			"num_trees" -> e.getNumTrees)
}

/**
 * GBT regression crosses step size (outermost), max_depth and num_trees (innermost). num_trees is
 * applied as maxIter, the number of boosting iterations.
 */
case object GBTRegressorResolver extends Resolver[GBTRegressionModel, GBTRegressor] {
	override def generateEstimators(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams) = {
		val par = rppp.mllib_gbt_grid
		floatDimensionToList(par.step_size).toList.flatMap { ss =>
			integerDimensionToList(par.max_depth).toList.flatMap { md =>
				integerDimensionToList(par.num_trees).map { nt =>
					// With two step sizes, three depths and two tree counts, this builds 2 × 3 × 2
					// = 12 estimators.
					new GBTRegressor()
						.setImpurity(par.impurity.name)
						.setMaxIter(nt.toInt)
						.setSeed(par.seed)
						.setCacheNodeIds(par.cache_node_ids)
						.setCheckpointInterval(par.checkpoint_interval)
						.setMaxBins(par.max_bins)
						.setMaxDepth(md.toInt)
						.setMaxMemoryInMB(par.max_memory_mb)
						.setMinInfoGain(par.min_info_gain)
						.setMinInstancesPerNode(par.min_instance_per_node)
						.setStepSize(ss)
						.setSubsamplingRate(par.subsampling_rate)
						.setFeaturesCol(Util.FEATURES_COLUMN)
						.setLabelCol(target)
				}
			}
		}
	}

	override protected def generateActualParams(e: GBTRegressionModel, rpmp: PreTrainPredictionModelingParams) = {
		val ret = new PostTrainPredictionModelingParams()
		ret.algorithm = rpmp.algorithm
		ret.skipExpensiveReports = rpmp.skipExpensiveReports

		// The GBT section reuses the random forest params class, and additionally fills step_size.
		ret.mllib_gbt = new PostTrainPredictionModelingParams.MLLibRandomForestParams()
		ret.mllib_gbt.max_depth = e.trees.map(_.depth).max
		ret.mllib_gbt.num_trees = e.trees.length
		// Spark GBT models weight the first tree 1.0 and each later tree by the step size, so the
		// second weight recovers the step. Weights [1.0, 0.1, 0.1] give 0.1, and a model with
		// fewer than two trees throws.
		ret.mllib_gbt.step_size = e.treeWeights match {
			case Array(_, x, _*) => x.toFloat
			case _ => throw new IllegalStateException("Unexpected state for gbt weights, expected at least two. May have trained a GBT with 0 trees.")
		}
		ret
	}

	/**
	 * num_trees is reported from maxIter, matching how generateEstimators set it.
	 */
	override protected def extractParameterMapSpecified(e: GBTRegressor): Map[String, Any] = Map(
			"max_depth" -> e.getMaxDepth,
			"num_trees" -> e.getMaxIter,
			"step_size" -> e.getStepSize)
}

// --------------- CLASSIFICATION

case object TreeClassifierResolver extends Resolver[WrappedDecisionTreeClassificationModel, WrappedDecisionTreeClassifier] {
	/**
	 * Uses the same depth-only grid as the regressor, but wraps each DecisionTreeClassifier.
	 * classMap and extraction therefore see the wrapper class, not the Spark class.
	 */
	override def generateEstimators(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams) = {
		val par = rppp.mllib_dt_grid
		integerDimensionToList(par.max_depth).map(md => new WrappedDecisionTreeClassifier(new DecisionTreeClassifier()
					.setMaxDepth(md.toInt)
					.setMaxBins(par.max_bins)
					.setMaxMemoryInMB(par.max_memory_mb)
					.setMinInfoGain(par.min_info_gain)
					.setMinInstancesPerNode(par.min_instance_per_node)
					.setCheckpointInterval(par.checkpoint_interval)
					.setCacheNodeIds(par.cache_node_ids)
					.setFeaturesCol(Util.FEATURES_COLUMN)
					.setLabelCol(target)
					.setRawPredictionCol("")
				)).toList
	}

	override protected def generateActualParams(e: WrappedDecisionTreeClassificationModel, rpmp: PreTrainPredictionModelingParams) = {
		val ret = new PostTrainPredictionModelingParams()
		ret.algorithm = rpmp.algorithm
		ret.skipExpensiveReports = rpmp.skipExpensiveReports

		ret.mllib_dt = new PostTrainPredictionModelingParams.MLLibDecisionTreeParams()
		// Depth comes from the tree model inside the wrapper, again the trained depth rather than
		// the setting.
		ret.mllib_dt.max_depth = e.treeModel.depth

		ret
	}

	/**
	 * Reads the setting from the inner classifier held by the wrapper.
	 */
	override protected def extractParameterMapSpecified(e: WrappedDecisionTreeClassifier): Map[String, Any] = Map(
			"max_depth" -> e.classifier.getMaxDepth)
}

/**
 * Random forest classification uses the same max_depth × num_trees grid and fixed settings as the
 * regressor, with the estimator left unwrapped.
 */
case object RFClassifierResolver extends Resolver[RandomForestClassificationModel, RandomForestClassifier] {
	override def generateEstimators(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams) = {
		val par = rppp.mllib_rf_grid
		integerDimensionToList(par.max_depth).toList.flatMap { md =>
			integerDimensionToList(par.num_trees).map { nt =>
				new RandomForestClassifier()
					.setImpurity(par.impurity.name)
					.setSeed(par.seed)
					.setFeatureSubsetStrategy(par.subset_strategy.name)
					.setCacheNodeIds(par.cache_node_ids)
					.setCheckpointInterval(par.checkpoint_interval)
					.setMaxBins(par.max_bins)
					.setMaxDepth(md.toInt)
					.setMaxMemoryInMB(par.max_memory_mb)
					.setMinInfoGain(par.min_info_gain)
					.setMinInstancesPerNode(par.min_instance_per_node)
					.setNumTrees(nt.toInt)
					.setSubsamplingRate(par.subsampling_rate)
					.setFeaturesCol(Util.FEATURES_COLUMN)
					.setLabelCol(target)
					.setRawPredictionCol("")
			}
		}
	}

	override protected def generateActualParams(e: RandomForestClassificationModel, rpmp: PreTrainPredictionModelingParams) = {
		val ret = new PostTrainPredictionModelingParams()
		ret.algorithm = rpmp.algorithm
		ret.skipExpensiveReports = rpmp.skipExpensiveReports

		ret.mllib_rf = new PostTrainPredictionModelingParams.MLLibRandomForestParams()
		// As for the regressor, this records the deepest grown tree and the actual tree count.
		ret.mllib_rf.max_depth = e.trees.map(_.depth).max
		ret.mllib_rf.num_trees = e.trees.length

		ret
	}

	override protected def extractParameterMapSpecified(e: RandomForestClassifier): Map[String, Any] = Map(
			"max_depth" -> e.getMaxDepth,
			"num_trees" -> e.getNumTrees)
}

/**
 * Builds the same step × depth × trees grid as the GBT regressor, but wraps each GBTClassifier;
 * the post-train and extraction steps unwrap it again.
 */
case object GBTClassifierResolver extends Resolver[WrappedGBTClassificationModel, WrappedGBTClassifier] {
	override def generateEstimators(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams) = {
		val par = rppp.mllib_gbt_grid
		floatDimensionToList(par.step_size).toList.flatMap { ss =>
			integerDimensionToList(par.max_depth).toList.flatMap { md =>
				integerDimensionToList(par.num_trees).map { nt =>
					new WrappedGBTClassifier(new GBTClassifier()
							.setImpurity(par.impurity.name)
							.setMaxIter(nt.toInt)
							.setSeed(par.seed)
							.setCacheNodeIds(par.cache_node_ids)
							.setCheckpointInterval(par.checkpoint_interval)
							.setMaxBins(par.max_bins)
							.setMaxDepth(md.toInt)
							.setMaxMemoryInMB(par.max_memory_mb)
							.setMinInfoGain(par.min_info_gain)
							.setMinInstancesPerNode(par.min_instance_per_node)
							.setStepSize(ss)
							.setSubsamplingRate(par.subsampling_rate)
							.setFeaturesCol(Util.FEATURES_COLUMN)
							.setLabelCol(target)
						)
				}
			}
		}
	}

	override protected def generateActualParams(w: WrappedGBTClassificationModel, rpmp: PreTrainPredictionModelingParams) = {
		val ret = new PostTrainPredictionModelingParams()
		// Trees and tree weights are read from the GBT model inside the wrapper.
		val e = w.gbtModel
		ret.algorithm = rpmp.algorithm
		ret.skipExpensiveReports = rpmp.skipExpensiveReports

		ret.mllib_gbt = new PostTrainPredictionModelingParams.MLLibRandomForestParams()
		ret.mllib_gbt.max_depth = e.trees.map(_.depth).max
		ret.mllib_gbt.num_trees = e.trees.length
		// Same weight rule as the regressor: the second tree weight is taken as the step size, and
		// fewer than two trees throws.
		ret.mllib_gbt.step_size = e.treeWeights match {
			case Array(_, x, _*) => x.toFloat
			case _ => throw new IllegalStateException("Unexpected state for gbt weights, expected at least two. May have trained a GBT with 0 trees.")
		}
		ret
	}

	/**
	 * Keys match the GBT regressor's, so regression and classification GBT candidates are labelled
	 * alike.
	 */
	override protected def extractParameterMapSpecified(w: WrappedGBTClassifier): Map[String, Any] = {
		val e = w.classifier
		
		Map(
			"max_depth" -> e.getMaxDepth,
			"num_trees" -> e.getMaxIter,
			"step_size" -> e.getStepSize)
	}
}

/**
 * Naive Bayes searches only the smoothing lambda, with one estimator per value.
 */
case object NaiveBayesResolver extends Resolver[NaiveBayesModel, NaiveBayes] {
	override def generateEstimators(coreParams: ResolvedClassicalPredictionCoreParams, target: String, rpmp: ResolvedClassicalPredictionPreprocessingParams, rppp: PreTrainPredictionModelingParams) = {
		val par = rppp.mllib_naive_bayes_grid
		floatDimensionToList(par.lambda).map(lambda => new NaiveBayes()
					.setLambda(lambda)
					.setFeaturesCol(Util.FEATURES_COLUMN)
					.setLabelCol(target)
				).toList
	}

	override def generateActualParams(e: NaiveBayesModel, rpmp: PreTrainPredictionModelingParams) = {
		val ret = new PostTrainPredictionModelingParams()
		ret.algorithm = rpmp.algorithm
		ret.skipExpensiveReports = rpmp.skipExpensiveReports

		ret.mllib_naive_bayes = new PostTrainPredictionModelingParams.MLLibNaiveBayesParams()
		// lambda is read back from the fitted model's params.
		ret.mllib_naive_bayes.lambda = e.getLambda

		ret
	}

	override protected def extractParameterMapSpecified(e: NaiveBayes): Map[String, Any] = Map(
			"lambda" -> e.getLambda)
}

/**
 * Entry points that select a resolver, build candidate estimators, label them and produce
 * post-train params.
 */
object ParameterResolution {

	/**
	 * Decision tree and random forest use one classifier resolver for both binary and multiclass.
	 * GBT classification is listed only for binary, Naive Bayes only for multiclass, and linear
	 * regression only for regression. For an unlisted pair, resolve throws and
	 * generateActualParams falls back to a copy.
	 */
	val algoMap: Map[(Algorithm, PredictionType), Resolver[_, _ <: Estimator[_]]] = Map(
		(Algorithm.MLLIB_LINEAR_REGRESSION, PredictionType.REGRESSION) -> LinearRegressionResolver,
		(Algorithm.MLLIB_DECISION_TREE, PredictionType.REGRESSION) -> TreeRegressorResolver,
		(Algorithm.MLLIB_RANDOM_FOREST, PredictionType.REGRESSION) -> RFRegressorResolver,
		(Algorithm.MLLIB_GBT, PredictionType.REGRESSION) -> GBTRegressorResolver,

		(Algorithm.MLLIB_LOGISTIC_REGRESSION, PredictionType.BINARY_CLASSIFICATION) -> BinaryLogitResolver,
		(Algorithm.MLLIB_LOGISTIC_REGRESSION, PredictionType.MULTICLASS) -> MulticlassLogitResolver,
		(Algorithm.MLLIB_DECISION_TREE, PredictionType.BINARY_CLASSIFICATION) -> TreeClassifierResolver,
		(Algorithm.MLLIB_DECISION_TREE, PredictionType.MULTICLASS) -> TreeClassifierResolver,
		(Algorithm.MLLIB_RANDOM_FOREST, PredictionType.BINARY_CLASSIFICATION) -> RFClassifierResolver,
		(Algorithm.MLLIB_RANDOM_FOREST, PredictionType.MULTICLASS) -> RFClassifierResolver,
		(Algorithm.MLLIB_GBT, PredictionType.BINARY_CLASSIFICATION) -> GBTClassifierResolver,
		(Algorithm.MLLIB_NAIVE_BAYES, PredictionType.MULTICLASS) -> NaiveBayesResolver
	)

	/**
	 * Keyed by exact runtime class. Decision tree and GBT classification are registered under
	 * their wrapper classes, matching what their resolvers build.
	 */
	val classMap: Map[Class[_], Resolver[_, _]] = Map(
		classOf[LinearRegression] -> LinearRegressionResolver,
		classOf[DecisionTreeRegressor] -> TreeRegressorResolver,
		classOf[RandomForestRegressor] -> RFRegressorResolver,
		classOf[GBTRegressor] -> GBTRegressorResolver,

		classOf[LogisticRegression] -> BinaryLogitResolver,
		classOf[MulticlassLogisticRegression] -> MulticlassLogitResolver,
		classOf[WrappedDecisionTreeClassifier] -> TreeClassifierResolver,
		classOf[RandomForestClassifier] -> RFClassifierResolver,
		classOf[WrappedGBTClassifier] -> GBTClassifierResolver,
		classOf[NaiveBayes] -> NaiveBayesResolver
	)

	/**
	 * getClass matches only the exact class, so a subclass or an unregistered estimator gets an
	 * empty map rather than an error.
	 */
	def extractParameters(e: Estimator[_]): Map[String, Any] = {
		classMap.get(e.getClass).map(_.extractParameterMap(e)).getOrElse(Map())
	}

	/**
	 * The resolver is chosen from the pre-train algorithm and the core prediction type, not from
	 * the transformer's class. The transformer must therefore be the model type that resolver
	 * fits.
	 */
	def generateActualParams(e: Transformer, coreParams: ResolvedClassicalPredictionCoreParams, rpmp: PreTrainPredictionModelingParams) = {
		var resolved: PostTrainPredictionModelingParams = null
		
		val ppo = algoMap.get((rpmp.algorithm, coreParams.prediction_type)).map(_.generateActualParamsGeneric(e, rpmp))
		
		// ppo is Some whenever a resolver exists. Exceptions inside a resolver, such as a failed
		// cast or too few GBT trees, propagate instead of reaching the fallback.
		if(ppo != None) {
			resolved = ppo.get
		}
		
		if(resolved == null) {
			Logger.getLogger("dku.param.resolution").info("No post-train params generated, using copy of pre-train")
			// The fallback serializes the pre-train params to JSON and parses that JSON as the
			// post-train class, producing a new object rather than sharing rpmp.
			resolved = JSON.parse(JSON.json(rpmp), classOf[PostTrainPredictionModelingParams])
		}
		
		resolved
	}

	/**
	 * Here rppp is the preprocessing params and rpmp the modeling params. They are passed to
	 * generateEstimators in that order, matching its parameter types.
	 */
	def resolve(coreParams: ResolvedClassicalPredictionCoreParams, rppp: ResolvedClassicalPredictionPreprocessingParams, rpmp: PreTrainPredictionModelingParams): List[Estimator[_]] = {

		// getOrElse takes its default by name, so the exception is built and thrown only when no
		// resolver is registered for the pair.
		val resolver = algoMap.getOrElse((rpmp.algorithm, coreParams.prediction_type), throw new UnsupportedOperationException(s"Algorithm ${rpmp.algorithm} is unsupported for ${coreParams.prediction_type} on spark."))
		val target = coreParams.target_variable

		// target is the core params' target variable, which becomes each estimator's label column.
		resolver.generateEstimators(coreParams, target, rppp, rpmp)
	}

}
