/*
 * Holds a regression model's data in fields marked with XML.Element and XML.Attribute annotations,
 * from which the XML output is presumably built. The two nested table classes fill the intercept
 * and a list of PMMLNumericPredictor entries, each pairing a variable name with its coefficient.
 */
package com.daltetra.dip.scoring.exports.pmml.models.regression;

import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.scoring.models.LinearRegression;

import java.util.ArrayList;
import java.util.List;

public class PMMLRegressionModel extends PMMLModel {
	@XML.Element
	public List<PMMLLogisticRegressionTable> RegressionTable;
	@XML.Attribute
	public double intercept;
	
	@XML.Element
	List<PMMLNumericPredictor> NumericPredictor;
	
	public static class PMMLLinearRegressionTable extends PMMLRegressionModel {
		
		
		/**
		 * Pairs col[i] with coef[i] by position, so coef needs at least col.length entries or an
		 * ArrayIndexOutOfBoundsException is thrown. For example, col {"a","b"} with coefficients
		 * {0.5, 2} gives predictors a→0.5 and b→2.
		 */
		public PMMLLinearRegressionTable(String[] col, LinearRegression reg) {
			
			intercept = reg.getIntercept();
			double[] coef = reg.getCoefficients();
			NumericPredictor = new ArrayList<PMMLRegressionModel.PMMLNumericPredictor>(col.length);
			for (int i = 0; i < col.length; i ++){
				NumericPredictor.add(new PMMLNumericPredictor(col[i],coef[i]));
			}
		}
	}
	
	public static class PMMLLogisticRegressionTable extends PMMLRegressionModel {
		@XML.Attribute
		String targetCategory;
		
		public PMMLLogisticRegressionTable(String targetCategory, double intercept, double[] coefs, String[] varNames) {
			this.targetCategory = targetCategory;
			this.intercept = intercept;
			this.NumericPredictor = new ArrayList<PMMLRegressionModel.PMMLNumericPredictor>();
			// The loop runs over coefs.length, so varNames must be at least that long.
			for (int i = 0 ; i < coefs.length; i++){
				this.NumericPredictor.add(new PMMLNumericPredictor(varNames[i], coefs[i]));
			}
		}
		
		/**
		 * Leaves NumericPredictor null and intercept 0.
		 */
		public PMMLLogisticRegressionTable(String targetCategory) {
			this.targetCategory = targetCategory;
			this.intercept = 0;
		}
	}
	
	
	public static class PMMLNumericPredictor {
		@XML.Attribute
		public String name;
		@XML.Attribute
		public double coefficient;
		@XML.Attribute
		public int exponent = 1;
		
		public PMMLNumericPredictor(String name, double coefficient) {
			this.name = name;
			this.coefficient = coefficient;
		}
	}
}
