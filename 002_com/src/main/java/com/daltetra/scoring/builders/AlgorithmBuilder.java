/*
 * Loads a saved scoring model from a gzipped file found relative to a resources URL and turns it
 * into a runnable model object. Each nested builder overrides importFrom: it resolves the file
 * through parseModel, fills a plain data class whose fields mirror the stored model, and passes
 * those fields to the model constructor. Tree-based data classes hand their parallel node arrays
 * to DecisionTreeModelBuilder, and forest and boosting data build one tree per stored entry. The
 * algorithm type only decides between regression and classification in the tree and MLP builders.
 * parseCalibrator reads the calibration section separately and always from the default file name.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.builders.AlgorithmBuilding.AlgorithmType;
import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.DecisionTreeModel.TreeVariant;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.ForestClassifier;
import com.daltetra.scoring.models.ForestRegressor;
import com.daltetra.scoring.models.GenericMLP;
import com.daltetra.scoring.models.GenericMLP.Activation;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.models.GradientBoostingRegressor;
import com.daltetra.scoring.models.LinearRegression;
import com.daltetra.scoring.models.LogisticRegression;
import com.daltetra.scoring.models.MLPClassifier;
import com.daltetra.scoring.models.MLPRegressor;
import com.daltetra.scoring.pipelines.AbstractCalibrator;
import com.daltetra.scoring.pipelines.DummyCalibrator;
import com.daltetra.scoring.pipelines.IsotonicCalibrator;
import com.daltetra.scoring.pipelines.SigmoidCalibrator;

import java.io.IOException;
import java.net.URL;

public abstract class AlgorithmBuilder<T> {

	/**
	 * Default file name for the two-argument importFrom, and the only file parseCalibrator reads,
	 * whatever name was passed to importFrom.
	 */
	public static final String MODEL_FILE = "dss_pipeline_model.gz";
	/**
	 * Implementations parse the given file and build the model. Only DecisionTreeBuilder and
	 * MLPBuilder look at type; the others ignore it.
	 */
	public abstract T importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException;
	public T importFrom(URL resources, AlgorithmType type) throws IOException {
		return importFrom(resources, type, MODEL_FILE);
	}

	/**
	 * Relative resolution follows java.net.URL: with resources ".../model/", the file
	 * "dss_pipeline_model.gz" resolves to ".../model/dss_pipeline_model.gz". Without the trailing
	 * slash, the last path segment is replaced instead.
	 */
	private static <T> T parseModel(URL resources, Class<T> modelClass, String modelFile) throws IOException {
		return BuildUtils.parseGzippedURL(new URL(resources, modelFile), modelClass);
	}

	// This class represents the data format of a calibrator inside a model file
	static class CalibratorData {
		/**
		 * parseCalibrator treats a null value here, or a missing method, as "no calibration" and
		 * returns a DummyCalibrator.
		 */
		CalibrationParams calibrator = new CalibrationParams();

		enum CalibrationMethod {
			SIGMOID,
			ISOTONIC
		}

		/**
		 * Non-static inner class, so each instance belongs to an enclosing CalibratorData, like
		 * the field initializer above.
		 */
		class CalibrationParams {
			CalibrationMethod method;
			boolean from_proba;
			/**
			 * Only the arrays of the selected method are passed on; the other pair is left unset.
			 */
			double[] a_array;             // for sigmoid calibration
			double[] b_array;
			double[][] x_array;           // for isotonic calibration
			double[][] y_array;
		}
	}

	// Parses the calibrator from the model file found under the given resources url
	AbstractCalibrator parseCalibrator(URL resources) throws IOException {
		// Uses MODEL_FILE rather than a custom model file name, so the calibrator must live in the
		// default file.
		CalibratorData dat = BuildUtils.parseGzippedURL(new URL(resources, MODEL_FILE), CalibratorData.class);
		if (dat.calibrator == null || dat.calibrator.method == null) return new DummyCalibrator();
		AbstractCalibrator calibrator;
		switch (dat.calibrator.method) {
			case SIGMOID: calibrator = new SigmoidCalibrator(
					dat.calibrator.a_array,
					dat.calibrator.b_array,
					dat.calibrator.from_proba);
				break;
			case ISOTONIC: calibrator = new IsotonicCalibrator(
					dat.calibrator.x_array,
					dat.calibrator.y_array,
					dat.calibrator.from_proba);
				break;
			// Both declared methods have cases above, so this branch covers only constants not
			// listed there.
			default : calibrator = new DummyCalibrator();
		}
		return calibrator;
	}

	static class LinearBuilder extends AlgorithmBuilder<LinearRegression> {
		static class LinearRegressionData {
			double intercept;
			double[] coefficients;
		}

		@Override
		public LinearRegression importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException {
			// Parsed from the given file; type plays no part in building a linear model.
			LinearRegressionData dat = parseModel(resources, LinearRegressionData.class, modelFile);
			return new LinearRegression(dat.intercept, dat.coefficients);
		}
	}

	/**
	 * Internal nodes are described by node_id, feature, threshold and missing at the same index,
	 * and leaves by leaf_id and label at the same index. The label is boxed Double because
	 * DecisionTreeModelBuilder needs an object array T[].
	 */
	private static class RegressionTreeData {
		long[] node_id;
		int[] feature;
		double[] threshold;
		String[] missing; // "l" or "r"
		long[] leaf_id;
		Double[] label; // [score]
		boolean xgboost;
		boolean lightgbm;

		DecisionTreeRegressor buildModel(){
			TreeVariant variant;
			// xgboost is tested first, so if both flags are set XGBOOST wins; with neither set the
			// tree is treated as SKLEARN.
			if (xgboost) variant = TreeVariant.XGBOOST;
			else if (lightgbm) variant = TreeVariant.LIGHTGBM;
			else variant = TreeVariant.SKLEARN;
			DecisionTreeModelBuilder<Double> modelBuilder = new DecisionTreeModelBuilder<>(node_id, feature, threshold, missing, leaf_id, label);
			DecisionTreeModel.Node<Double> treeRoot = modelBuilder.buildTree();
			return new DecisionTreeRegressor(treeRoot, variant);
		}
	}

	static class ClassificationTreeData {
		long[] node_id;
		int[] feature;
		double[] threshold;
		String[] missing; // "l" or "r"
		long[] leaf_id;
		/**
		 * One row of class scores per leaf, in the same order as leaf_id.
		 */
		double[][] label; // [score_0 score_1]
		boolean xgboost;
		boolean lightgbm;

		DecisionTreeClassifier buildModel(){
			TreeVariant variant;
			if (xgboost) variant = TreeVariant.XGBOOST;
			else if (lightgbm) variant = TreeVariant.LIGHTGBM;
			else variant = TreeVariant.SKLEARN;
			DecisionTreeModelBuilder<double[]> modelBuilder = new DecisionTreeModelBuilder<>(node_id, feature, threshold, missing, leaf_id, label);
			DecisionTreeModel.Node<double[]> treeRoot = modelBuilder.buildTree();
			return new DecisionTreeClassifier(treeRoot, variant);
		}
	}

	static class DecisionTreeBuilder extends AlgorithmBuilder<DecisionTreeModel<?>> {
		@Override
		public DecisionTreeModel<?> importFrom(URL resources, AlgorithmType type, String modelFile)
				throws IOException {
			// Any type other than REGRESSION, including null, is parsed as a classification tree.
			if(type == AlgorithmType.REGRESSION) {
				RegressionTreeData data = parseModel(resources, RegressionTreeData.class, modelFile);
				return data.buildModel();
			}
			ClassificationTreeData data = parseModel(resources, ClassificationTreeData.class, modelFile);
			return data.buildModel();
		}
	}

	static class ForestRegressorData {
		RegressionTreeData[] trees;

		DecisionTreeRegressor[] buildTrees(){
			// Output keeps the stored tree order, one model per entry.
			DecisionTreeRegressor[] res = new DecisionTreeRegressor[trees.length];
			for (int i = 0; i < trees.length; i++){
				res[i] = trees[i].buildModel();
			}
			return res;
		}
	}

	static class ForestRegressorBuilder extends AlgorithmBuilder<ForestRegressor> {
		@Override
		public ForestRegressor importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException {
			ForestRegressorData data = parseModel(resources, ForestRegressorData.class, modelFile);
			return new ForestRegressor(data.buildTrees());
		}
	}

	static class ForestClassifierData {
		ClassificationTreeData[] trees;

		public DecisionTreeClassifier[] buildTrees(){
			DecisionTreeClassifier[] res = new DecisionTreeClassifier[trees.length];
			for (int i = 0; i < trees.length; i++){
				res[i] = trees[i].buildModel();
			}
			return res;
		}
	}

	static class ForestClassifierBuilder extends AlgorithmBuilder<ForestClassifier> {
		@Override
		public ForestClassifier importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException {
			ForestClassifierData data = parseModel(resources, ForestClassifierData.class, modelFile);
			return new ForestClassifier(data.buildTrees());
		}
	}

	/**
	 * Reuses the trees array and buildTrees of the forest data, adding boosting parameters. Both
	 * flags start false.
	 */
	static class GradientBoostingRegressorData extends ForestRegressorData {
		double baseline;
		double shrinkage;
		boolean gamma_regression = false;
		boolean logistic_regression = false;
	}

	static class GradientBoostingRegressorBuilder extends AlgorithmBuilder<GradientBoostingRegressor> {
		@Override
		public GradientBoostingRegressor importFrom(URL resources, AlgorithmType type, String modelFile)
				throws IOException {
			GradientBoostingRegressorData data = parseModel(resources, GradientBoostingRegressorData.class, modelFile);
			// Trees are built here and handed over together with baseline and shrinkage.
			return new GradientBoostingRegressor(data.baseline, data.shrinkage, data.buildTrees(), data.gamma_regression, data.logistic_regression);
		}
	}

	static class LogisticRegressionData {
		LogisticRegression.Policy policy;
		double[] intercept;
		double[][] coefficients;
	}

	static class LogisticRegressionBuilder extends AlgorithmBuilder<LogisticRegression> {
		@Override
		public LogisticRegression importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException {
			LogisticRegressionData data = parseModel(resources, LogisticRegressionData.class, modelFile);
			return new LogisticRegression(data.policy, data.intercept, data.coefficients);
		}

	}

	static class GradientBoostingClassifierData {
		double[] baseline;
		double shrinkage;
		/**
		 * A grid of regression trees; buildTrees keeps the same two indices.
		 */
		RegressionTreeData[][] trees;

		DecisionTreeRegressor[][] buildTrees(){
			// The row length is taken from the first row. This needs at least one row, and no row
			// may be longer than the first, or the inner store fails; shorter rows leave null
			// entries at the end.
			DecisionTreeRegressor[][] res = new DecisionTreeRegressor[trees.length][trees[0].length];
			for (int i = 0; i < trees.length; i++){
				for (int j = 0; j < trees[i].length; j++){
					res[i][j] = trees[i][j].buildModel();
				}
			}
			return res;
		}
	}

	static class GradientBoostingClassifierBuilder extends AlgorithmBuilder<GradientBoostingClassifier> {
		@Override
		public GradientBoostingClassifier importFrom(URL resources, AlgorithmType type, String modelFile)
				throws IOException {
			GradientBoostingClassifierData data = parseModel(resources, GradientBoostingClassifierData.class, modelFile);
			return new GradientBoostingClassifier(data.baseline, data.shrinkage, data.buildTrees());
		}
	}

	static class MLPData {
		Activation activation;
		double[][] biases;
		/**
		 * Weights and biases are passed as parsed to the chosen network class.
		 */
		double[][][] weights;
	}

	static class MLPBuilder extends AlgorithmBuilder<GenericMLP> {
		@Override
		public GenericMLP importFrom(URL resources, AlgorithmType type, String modelFile)
				throws IOException {
			MLPData data = parseModel(resources, MLPData.class, modelFile);
			// REGRESSION gives an MLPRegressor; every other type, including null, gives an
			// MLPClassifier built from the same data.
			if (type == AlgorithmType.REGRESSION) {
				return new MLPRegressor(data.activation, data.biases, data.weights);
			}
			return new MLPClassifier(data.activation, data.biases, data.weights);
		}
	}
}
