/*
 * Measures Vertica in-database regression and logistic models by generating SQL that calls Vertica
 * ML functions for the detected Vertica version, then running it on the input table through
 * LimitedTo200QueryExecutor. Each metric query wraps an inner select of the observed target as
 * obs, the predicted response and, for ROC, the probability, then applies one metric function
 * OVER() that result. Classification gets a confusion matrix at cut 0.5, a 50-bin ROC curve and a
 * trapezoid AUC, and regression gets R2 and MSE. Both read coefficients from the model summary,
 * and getPredictQuery and getProbabilitiesQuery expose the prediction expressions for saved
 * models.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.AbstractPredictionScorer;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.ClassificationModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPerf;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.queries.LimitedTo200QueryExecutor;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.VerticaSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class VerticaPredictionScorer extends AbstractPredictionScorer {

	/**
	 * Thrown by computeRegressionModelPerf when R2 comes back negative.
	 */
	public static class VerticaRegressionComputationFailure extends Exception {
		private static final long serialVersionUID = 1L;
		
		public VerticaRegressionComputationFailure(String msg) {
			super(msg);
		}
	}
	/**
	 * Selects which prediction and summary SQL template the dialect returns; toString yields the
	 * short model type name.
	 */
	public enum Algorithm {
		LOGIT("LogisticReg"), LINREG("LinearReg");
		
		private String name;
		Algorithm(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	};

	/**
	 * Passed as the last format argument of the prediction template, where its text, response or
	 * probability, picks what the prediction function returns.
	 */
	private enum ReturnType {
		RESPONSE ("response"), PROBABILITY("probability");
		
		private String name;
		ReturnType(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	};
	
	
	/**
	 * Counts at the single 0.5 cut, parsed from the confusion matrix query result.
	 */
	private static class ConfusionMatrix {
		public int tp;
		public int tn;
		public int fp;
		public int fn;
	}

	private String targetVariable;
	private InDatabaseMLHelper.SQLTableWithFilter inputTable;
	private String dbUser;
	private AuthCtx authCtx;
	private VerticaVersion verticaVersion;
	private String projectKey;

	public VerticaPredictionScorer(String targetVariable, InDatabaseMLHelper.SQLTableWithFilter inputTable, String dbUser, 
			VerticaVersion verticaVersion, AuthCtx authCtx, String projectKey) {
		this.authCtx = authCtx;
		this.projectKey = projectKey;
		// The metric queries select from schema and table name only, so a filter would be ignored;
		// its absence is checked only when assertions are enabled.
		assert inputTable.filter == null;
		this.verticaVersion = verticaVersion;
		this.targetVariable = targetVariable;
		this.inputTable = inputTable;
		this.dbUser = dbUser;
	}
	


	/**
	 * Runs the confusion matrix query, lets populateAccuracyPrecisionRecallF1 derive rates from
	 * the four counts, then runs the ROC query and computes AUC from it; no lift data is produced.
	 */
	@Override
	public BinaryClassificationModelPerf computeBinaryClassificationModelPerf(
			WorkSet.ModelingSet ms, List<String> features) throws Exception {
		BinaryClassificationModelPerf perf = new BinaryClassificationModelPerf();

		BinaryClassificationModelPerf.CutData pcd = new BinaryClassificationModelPerf.CutData();
		ConfusionMatrix mat = computeConfusionMatrix(ms.fullId, features);
		// Each array has one slot because only the 0.5 cut is computed.
		pcd.cut = new double[] { 0.5 };
		pcd.tn = new float[1];
		pcd.tn[0] = mat.tn;
		pcd.fn = new float[1];
		pcd.fn[0] = mat.fn;
		pcd.tp = new float[1];
		pcd.tp[0] = mat.tp;
		pcd.fp = new float[1];
		pcd.fp[0] = mat.fp;

		InDatabaseMLHelper.populateAccuracyPrecisionRecallF1(pcd);

		perf.perCutData = pcd;
		perf.rocVizData = computeRoc(ms.fullId, features);
		perf.liftVizData = null;
		computeThresholdIndependantMetrics(perf);

		return perf;
	}


	private void computeThresholdIndependantMetrics(
			BinaryClassificationModelPerf perf) {
		perf.tiMetrics = new BinaryClassificationModelPerf.ThresholdIndependentMetrics();
		// AUC is left unset when there is no ROC data.
		if (perf.rocVizData != null) {
			perf.tiMetrics.auc = auc(perf.rocVizData.get(0));
		}
	}

	/**
	 * Trapezoid rule over consecutive points. For (0,0), (0.5,0.8), (1,1): 0.5*0.8/2 = 0.2 plus
	 * 0.5*1.8/2 = 0.45 gives 0.65. abs gives the same area whichever way x runs; fewer than two
	 * points give 0.
	 */
	private double auc(List<BinaryClassificationModelPerf.RocVizBin> roc) {
		double auc = 0;
		for (int i = 0; i + 1 < roc.size(); i++) {
			auc += (roc.get(i + 1).x - roc.get(i).x)
					* (roc.get(i + 1).y + roc.get(i).y) / 2.0;
		}
		return Math.abs(auc);
	}


	@Override
	public ClassificationModelIntrinsicPerf computeClassificationModelIntrinsicPerf(
			WorkSet.ModelingSet ms) throws Exception {
		ClassificationModelIntrinsicPerf iPerf = new ClassificationModelIntrinsicPerf();
		// The summary query yields one row whose first cell holds the whole model summary text,
		// which parseCoefficients turns into coefficients.
		String sql = summaryQuery(Algorithm.LOGIT, ms.fullId);
		
		QueryRunResult res = LimitedTo200QueryExecutor.executeQuery(inputTable.connectionName, sql, authCtx, projectKey);
		String summary = res.rows.get(0)[0];
		
		iPerf.lmCoefficients = parseCoefficients(summary);
		// Logistic output has probabilities, so the model is flagged as probability-aware.
		iPerf.probaAware = true;
		return iPerf;
	}


	@Override
	public RegressionModelPerf computeRegressionModelPerf(WorkSet.ModelingSet ms,
			List<String> features) throws Exception {
		RegressionModelPerf perf = new RegressionModelPerf();
		perf.metrics = new RegressionModelPerf.RegressionMetrics();
		// R2 and MSE each cost a separate query over the whole input table.
		perf.metrics.r2 = computeSimpleMetric(Algorithm.LINREG, VerticaSQLDialect.VerticaMlFunction.RSQUARED, ms.fullId, features);
		perf.metrics.mse = computeSimpleMetric(Algorithm.LINREG, VerticaSQLDialect.VerticaMlFunction.MSE, ms.fullId, features);
		// A negative R2 fails this model with an exception instead of returning the metrics.
		if (perf.metrics.r2 < 0.0) 
		{
			throw new VerticaRegressionComputationFailure("Vertica regression computation failed (r2 < 0: " 
							+ perf.metrics.r2 + "). Try tweaking the algorithm settings, or adding or removing features");
		}
		return perf;
	}


	@Override
	public RegressionModelIntrinsicPerf computeRegressionModelIntrinsicPerf(
			WorkSet.ModelingSet ms) throws Exception {
		RegressionModelIntrinsicPerf iPerf = new RegressionModelIntrinsicPerf();

		String sql = summaryQuery(Algorithm.LINREG, ms.fullId);
		
		QueryRunResult res = LimitedTo200QueryExecutor.executeQuery(inputTable.connectionName, sql, authCtx, projectKey);
		String summary = res.rows.get(0)[0];
		
		iPerf.lmCoefficients = parseCoefficients(summary);
		return iPerf;
	}

	/**
	 * Regression tasks use the linear regression template and any other prediction type the
	 * logistic one; both ask for the predicted response.
	 */
	public String getPredictQuery(SavedModel sm, FullModelId fullId, List<String> features) throws Exception {
		boolean regression = ((PredictionMLTask)sm.miniTask).predictionType == PredictionMLTask.PredictionType.REGRESSION;
		if (regression) {
			return predictQuery(Algorithm.LINREG, fullId, features, ReturnType.RESPONSE);
		} else {
			return predictQuery(Algorithm.LOGIT, fullId, features, ReturnType.RESPONSE);
		}
	}

	/**
	 * Same template choice as getPredictQuery, but asking for the probability output.
	 */
	public String getProbabilitiesQuery(SavedModel sm, FullModelId fullId, List<String> features) throws Exception {
		boolean regression = ((PredictionMLTask)sm.miniTask).predictionType == PredictionMLTask.PredictionType.REGRESSION;
		if (regression) {
			return predictQuery(Algorithm.LINREG, fullId, features, ReturnType.PROBABILITY);
		} else {
			return predictQuery(Algorithm.LOGIT, fullId, features, ReturnType.PROBABILITY);
		}
	}
	
	private double computeSimpleMetric(Algorithm algo, VerticaSQLDialect.VerticaMlFunction vMetric, 
			 FullModelId fullId, List<String> features) throws Exception {
		// The versioned function name is followed by (obs::float, prediction::float), so both
		// columns are compared as floats.
		String metric = vMetric.toString(verticaVersion) + "(obs::float, prediction::float)";
		SelectQueryBuilder qb = metricQuery(algo, metric, fullId, features, false);
		String sql = qb.toSQL(dialect);
		
		QueryRunResult res = LimitedTo200QueryExecutor.executeQuery(inputTable.connectionName, sql, authCtx, projectKey);
		// Only the first cell of the first row is read and parsed as a double.
		return Double.parseDouble(res.rows.get(0)[0]);
	}

	private SelectQueryBuilder metricQuery(Algorithm algo, String metric, 
			FullModelId fullId, List<String> features, boolean proba) throws Exception {
		SelectQueryBuilder innerQb = new SelectQueryBuilder();
		// obs is selected only when a target variable is set; the metric expressions refer to it
		// by that alias.
		if (StringUtils.isNotBlank(targetVariable)) {
			innerQb.select(targetVariable, "obs");
		}
		innerQb.select(ef.expr(predictQuery(algo, fullId, features, ReturnType.RESPONSE)), "prediction");
		if (proba) {
			innerQb.select(ef.expr(predictQuery(algo, fullId, features, ReturnType.PROBABILITY)), "probability");
		}
		innerQb.from(inputTable.schemaName, inputTable.tableName, null);

		SelectQueryBuilder qb = new SelectQueryBuilder();
		// OVER() with no partition applies the metric across every row of the inner result.
		qb.select(ef.expr(metric + " OVER()"));
		qb.from(innerQb, "prediction_output");
		return qb;
	}

	private String predictQuery(Algorithm algo, FullModelId fullId, 
			List<String> features, ReturnType type) throws Exception {
		// Format arguments go in this order: quoted feature list, model name, database user,
		// return type; the versioned template decides where each one lands.
		String cols = VerticaMLUtils.getQuotedFeatures(features);
		String model = InDatabaseMLHelper.getModelName(fullId);
		return String.format(
				VerticaSQLDialect.VerticaMlFunction.getPredictFunction(algo).toString(verticaVersion),
				cols, model, dbUser, type);
	}

	private String summaryQuery(Algorithm algo, FullModelId fullId) throws Exception {
		String model = InDatabaseMLHelper.getModelName(fullId);
		// The summary template takes model name and database user and is prefixed with SELECT to
		// make a full statement.
		return "SELECT " + String.format(
				VerticaSQLDialect.VerticaMlFunction.getSummaryFunction(algo).toString(verticaVersion), model,
				dbUser);
	}

	private PredictionModelIntrinsicPerf.Coefficients parseCoefficients(String summary) {
		return new VerticaCoefficientsParser(verticaVersion).parse(summary);
	}


	private ConfusionMatrix computeConfusionMatrix(FullModelId fullId, List<String> features) throws Exception {
		String sql = confusionMatrixQuery(fullId, features);

		QueryRunResult res = LimitedTo200QueryExecutor.executeQuery(inputTable.connectionName, sql, authCtx, projectKey);
		ConfusionMatrix mat = new ConfusionMatrix();
		// Column 0 is not read. Row 0 gives tn and fp, and row 1 gives fn and tp. Counts above
		// Integer.MAX_VALUE fail to parse.
		mat.tn = Integer.parseInt(res.rows.get(0)[1]);
		mat.fp = Integer.parseInt(res.rows.get(0)[2]);
		mat.fn = Integer.parseInt(res.rows.get(1)[1]);
		mat.tp = Integer.parseInt(res.rows.get(1)[2]);

		return mat;
	}

	private String confusionMatrixQuery(FullModelId fullId, List<String> features) throws Exception {
		// Casting obs and prediction to int compares them as integer class labels; no probability
		// column is requested.
		String metric = VerticaSQLDialect.VerticaMlFunction.CONFUSION_MATRIX.toString(verticaVersion) + "(obs::int, prediction::int)";
		SelectQueryBuilder qb = metricQuery(Algorithm.LOGIT, metric, fullId, features, false);

		return qb.toSQL(dialect);
	}

	/**
	 * Shared by all instances: ef wraps raw SQL strings as expressions and dialect renders the
	 * builders as Vertica SQL.
	 */
	private static final ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
	private static final VerticaSQLDialect dialect = new VerticaSQLDialect();

	private List<List<BinaryClassificationModelPerf.RocVizBin>> computeRoc(FullModelId fullId, List<String> features) throws Exception {
		int nBins = 50;
		String sql = rocQuery(fullId, features, nBins);

		QueryRunResult res = LimitedTo200QueryExecutor.executeQuery(inputTable.connectionName, sql, authCtx, projectKey);

		List<BinaryClassificationModelPerf.RocVizBin> roc = new ArrayList<BinaryClassificationModelPerf.RocVizBin>(res.rows.size());
		// Each row holds the threshold, false positive and true positive values in columns 0, 1
		// and 2.
		for(String[] row : res.rows) {
			double p = Double.parseDouble(row[0]);
			double fp = Double.parseDouble(row[1]);
			double tp = Double.parseDouble(row[2]);
			roc.add(new BinaryClassificationModelPerf.RocVizBin(p, fp, tp));
		}

		// The list is reversed from query order; auc takes an absolute value, so its result does
		// not depend on this order.
		roc = Lists.reverse(roc);

		List<List<BinaryClassificationModelPerf.RocVizBin>> rocs = new ArrayList<List<BinaryClassificationModelPerf.RocVizBin>>();
		// A single curve wrapped in a list; computeThresholdIndependantMetrics reads it as element
		// 0.
		rocs.add(roc);
		return rocs;
	}

	private String rocQuery(FullModelId fullId, List<String> features,
			int nBins) throws Exception {
		String metric = VerticaSQLDialect.VerticaMlFunction.ROC.toString(verticaVersion) 
				+ "(obs::int, probability::float USING PARAMETERS num_bins=" + nBins + ")";
		SelectQueryBuilder qb = metricQuery(Algorithm.LOGIT, metric, fullId, features, true);
		return qb.toSQL(dialect);
	}
    
}
