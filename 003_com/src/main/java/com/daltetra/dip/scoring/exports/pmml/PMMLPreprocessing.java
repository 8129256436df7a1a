/*
 * Turns the stages of a preprocessing pipeline into PMML derived-field objects, and offers helpers
 * that rename output columns and list category levels to match those fields. getDerivedFields
 * joins numeric fields, built from the first imputer and optionally the first rescaler, with
 * categorical fields, built from the first imputer plus the first dummifier and/or categorical
 * encoder. Pipeline shapes these builders cannot express are rejected with
 * IllegalArgumentException. The nested classes are the field shapes: the reflective XML writer
 * turns their annotated non-private fields into attributes and child elements, so their field
 * names become PMML tag and attribute names.
 */
package com.daltetra.dip.scoring.exports.pmml;

import com.daltetra.dip.scoring.exports.pmml.XML.Attribute;
import com.daltetra.dip.scoring.exports.pmml.XML.Element;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLConstants.PMMLDoubleConstant;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLConstants.PMMLStringConstant;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLConstants.PMMLStringTagContent;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLDerivedField;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLDerivedField.CategoricalDerivedField;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLDerivedField.NumericalDerivedField;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLDerivedField.PMMLFieldRefWithMapMissingTo;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLThresholdFunctions.PMMLApplyMultiplication;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLThresholdFunctions.PMMLApplySubtraction;
import com.daltetra.scoring.pipelines.CategoricalEncoder;
import com.daltetra.scoring.pipelines.Dummifier;
import com.daltetra.scoring.pipelines.ImputeWithValue;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.Normalization.Action;
import com.daltetra.scoring.pipelines.PreprocessingPipeline;
import com.daltetra.scoring.pipelines.Processor;
import com.daltetra.scoring.pipelines.Rescaler;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PMMLPreprocessing {
	
	// Given a preprocessing pipeline, these methods extract the dataframe structure
	// Native pmml derived fields
	
	public static List<PMMLDerivedField> getDerivedFields(PreprocessingPipeline pipe, Map<String, Normalization.Action> actions, boolean castToFloat) {
		// Numeric fields come first, then categorical ones; both helpers read the same pipeline
		// independently, so a single imputer feeds both sides.
		List<PMMLDerivedField> fields = new ArrayList<>();
		
		// Numerical feature processing
		fields.addAll(numericalFeaturesHandling(pipe, actions, castToFloat));
		
		// Categorical feature processing
		fields.addAll(categoricalFeaturesHandling(pipe, castToFloat));
		return fields;
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Processor> List<T> getProcessors(PreprocessingPipeline pipe, Class<T> clazz) {
		List<T> result = new ArrayList<>();
		for (Processor p : pipe.getStages()) {
			
			if (clazz.isInstance(p)) {
				result.add((T) p);
			}
		}
		return result;
	}
	
	/**
	 * Example: a rescaler on [a] and an imputer mapping {a, b} give rescaled {a} and onlyImputed
	 * {b}, so outputs [a, b, c] become [transformed(a), transformed(b), c]; each position is kept,
	 * and names the pipeline did not touch pass through unchanged.
	 */
	public static String[] normalizedOutputColumns(String[] outputColumns, PreprocessingPipeline pipe) {
		// This is a bit of an *ugly hack*. In the context of regressions, output columns might have had transformations 
		// applied to them by the preprocessing. To get the correct list of names to apply to columns, we have to consider 
		// *unscaled* columns that have been input to a scaler, as well as non transformed imputed numerical columns.
		
		// First we start by getting all the scaled columns.
		List<Rescaler> rescalers = getProcessors(pipe, Rescaler.class);
		Set<String> rescaled = new HashSet<>();
		for (Rescaler rescaler : rescalers) {
			for (String column : rescaler.getColumns()) {
				rescaled.add(column);
			}
		}
		
		// Next we get *all* imputed features, transformed or not
		Set<String> onlyImputed = new HashSet<>();
		// Every imputed column counts here, whatever the type of its imputed value, as long as no
		// rescaler listed it.
		List<ImputeWithValue> imputers = getProcessors(pipe, ImputeWithValue.class);
		for (ImputeWithValue imputer : imputers) {
			for (String column : imputer.getColumnMapping().keySet()) {
				// We only want the imputed features if they havn't been rescaled
				if (!rescaled.contains(column))
					onlyImputed.add(column);
			}
		}
		
		// Finally, we rename the columns we find, i.e. any rescaled column + any imputed column that wasn't rescaled
		String[] res = new String[outputColumns.length];
		for (int i = 0; i < res.length; i++) {
			String out = outputColumns[i];
			
			if (rescaled.contains(out) || onlyImputed.contains(out))
				res[i] = NumericalDerivedField.getTransformedName(out);
			else
				res[i] = out;
		}
		return res;
	}
	
	/**
	 * Maps each dummified or encoded column to its levels, in the iteration order of the
	 * dummifier's sets and the encoder's map keys; encoders are read second, so a column handled
	 * by both ends up with the encoder's keys.
	 */
	public static Map<String, List<String>> extractCategoryLevels(PreprocessingPipeline pipe) {
		Map<String, List<String>> res = new HashMap<>();
		
		List<Dummifier> dummifiers = getProcessors(pipe, Dummifier.class);
		List<CategoricalEncoder> categoricalEncoders = getProcessors(pipe, CategoricalEncoder.class);
		
		for (Dummifier dummifier : dummifiers) {
			String[] cols = dummifier.getColumns();
			List<Set<String>> levelSets = dummifier.getLevels();
			for (int i = 0; i < cols.length; i++) {
				List<String> levFull = new ArrayList<>(levelSets.get(i));
				res.put(cols[i], levFull);
			}
		}
		
		for (CategoricalEncoder encoder : categoricalEncoders) {
			String[] cols = encoder.getColumns();
			List<Map<String, double[]>> encodings = encoder.getEncodings();
			for (int i = 0; i < cols.length; i++) {
				res.put(cols[i], new ArrayList<>(encodings.get(i).keySet()));
			}
		}
		
		return res;
	}

	
	/**
	 * Only the first Rescaler and the first ImputeWithValue stage are used; any later stages of
	 * the same kind are ignored. With no rescaler, only imputes (or nothing) are emitted; a
	 * rescaler without any imputer throws.
	 */
	private static List<PMMLDerivedField> numericalFeaturesHandling(PreprocessingPipeline pipe, Map<String, Normalization.Action> actions, boolean castToFloat) {
		List<Rescaler> rescaler = getProcessors(pipe, Rescaler.class);
		List<ImputeWithValue> imputes = getProcessors(pipe, ImputeWithValue.class);
		if (rescaler.isEmpty()) {
			// If the features were not rescaled, then they were simply imputed
			if (!imputes.isEmpty()) {
				return allNumericalImputes(imputes.get(0));
			}
			return Lists.newArrayList();
		} else {
			// Rescaled features are only supported when they are imputed as well
			if (!imputes.isEmpty()) {
				return imputeAndRescale(imputes.get(0), rescaler.get(0), actions, castToFloat);
			} else {
				throw new IllegalArgumentException("Found rescaled features without imputation. Not supported for PMML.");
			}
		}
	}
	
	
	/**
	 * Only Double values yield a field; String values are left to the categorical side, and other
	 * boxed types, Integer included, are skipped.
	 */
	private static List<PMMLDerivedField> allNumericalImputes(ImputeWithValue imputer) {
		List<PMMLDerivedField> fields = new ArrayList<>();
		for (Map.Entry<String, Object> entry : imputer.getColumnMapping().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Double)
				fields.add(new ImputedNumerical(entry.getKey(), (double)value));
		}
		return fields;
	}

	/**
	 * Builds one Rescaled field per rescaler column, then a plain imputed field for every
	 * remaining Double-imputed column, so no numeric column gets two fields.
	 */
	private static List<PMMLDerivedField> imputeAndRescale(ImputeWithValue impute, Rescaler rescaler, Map<String, Normalization.Action> actions, boolean castToFloat) {
		List<PMMLDerivedField> fields = new ArrayList<>();
		Set<String> rescaledNames = new HashSet<>();
		
		Map<String, Object> imputeMapping = impute.getColumnMapping();
		String[] rescalerCols = rescaler.getColumns();
		double[] invscales = rescaler.getInv_scales();
		double[] shifts = rescaler.getShifts();
		for (int i = 0; i < rescalerCols.length; i++) {
			// Each rescaled column must be imputed, because its missing-value replacement is
			// derived from the imputed value.
			if (!imputeMapping.containsKey(rescalerCols[i])) {
				throw new IllegalArgumentException("Found rescaled feature '" + rescalerCols[i] + "' without imputation. Not supported for PMML.");
			}
			double shift = shifts[i];
			String column = rescalerCols[i];
			// Example with shift 10, inverse scale 0.5 and imputed 14: normally Rescaled gets
			// offset 10 and missing value 14, giving (14 - 10) * 0.5 = 2. Under TO_EPOCH the
			// offset becomes 10 - K and the missing value 14 - K, where K is the constant
			// subtracted here, so the scaled replacement stays (14 - 10) * 0.5 = 2.
			if (actions.containsKey(column) && actions.get(column).equals(Action.TO_EPOCH))
				shift = shift - 2208988800.0;
			// The cast to double needs the imputed value to be a Double; any other boxed type
			// throws ClassCastException.
			fields.add(new Rescaled(column, shift, invscales[i], (double) imputeMapping.get(rescalerCols[i]) - (shifts[i] - shift), castToFloat));
			rescaledNames.add(column);
		}
		
		for (Map.Entry<String, Object> entry : imputeMapping.entrySet()) {
			String col = entry.getKey();
			Object val = entry.getValue();
			if (val instanceof Double && !rescaledNames.contains(col))
				fields.add(new ImputedNumerical(col, (double) val));
		}
		
		return fields;
	}
	
	/**
	 * Without an imputer, an empty list is returned only when no dummifier or encoder exists. With
	 * one, only its String entries are emitted if there is nothing to encode; otherwise the first
	 * dummifier and the first encoder, either possibly null, are passed on.
	 */
	private static List<PMMLDerivedField> categoricalFeaturesHandling(PreprocessingPipeline pipe, boolean castToFloat) {
		List<ImputeWithValue> imputeList = getProcessors(pipe, ImputeWithValue.class);
		List<CategoricalEncoder> categoricalEncoders = getProcessors(pipe, CategoricalEncoder.class);
		List<Dummifier> dum = getProcessors(pipe, Dummifier.class);
		
		// Without imputation, categorical processing is not supported
		if (imputeList.isEmpty()) {
			
			if (dum.isEmpty() && categoricalEncoders.isEmpty()) {
				return Lists.newArrayList();
			} else {
				throw new IllegalArgumentException("Found preprocessed categorical features without imputation. Not supported for PMML.");
			}
		} else {
			ImputeWithValue impute = imputeList.get(0);
			
			// If we have imputations, but no processing of categoricals
			if (dum.isEmpty() && categoricalEncoders.isEmpty()) {
				return allCategoricalImputes(impute);
			} else {
				return categoricalHelper(impute, dum.isEmpty() ? null : dum.get(0), categoricalEncoders.isEmpty() ? null : categoricalEncoders.get(0), castToFloat);
			}
		}
	}
	
	/**
	 * Emits dummy and encoded columns, records every handled column in processed, then requires
	 * each String-imputed column to have been handled by one of the two processors.
	 */
	private static List<PMMLDerivedField> categoricalHelper(ImputeWithValue impute, Dummifier dummifier, CategoricalEncoder categoricalEncoder, boolean castToFloat) {
		Map<String, Object> imputeMapping = impute.getColumnMapping();
		List<PMMLDerivedField> fields = new ArrayList<>();
		
		
		Set<String> processed = new HashSet<>();
		
		if (dummifier != null) {
			String[] cols = dummifier.getColumns();
			List<Set<String>> levels = dummifier.getLevels();
			boolean[] withOthers = dummifier.getWithOthers();
			for (int i = 0; i < cols.length; i++) {
				String col = cols[i];
				Object imputed = imputeMapping.get(col);
				
				// Without an imputed value, the N/A indicator takes the missing-value role: it
				// yields 1 on missing input.
				if (imputed == null) {
					fields.add(new Dummy(col, "N/A", 1.0));
				} else {
					// With an imputed value, the column for that value is 1 when the input equals
					// it or is missing, and 0 for any other category through the 0.0 default.
					Map<String, Double> mapping = new HashMap<>();
					mapping.put((String) imputed, 1.0);
					fields.add(new MappedValues(Dummifier.dummifyName(col, (String) imputed), col, mapping, 0.0, 1.0, castToFloat));
					
					// The N/A column maps the only listed key to 0.0 and uses 0.0 as both default
					// and missing value, so it is 0 for every input.
					Map<String, Double> mappingNa = new HashMap<>();
					mappingNa.put("__dummy", 0.0);
					fields.add(new MappedValues(Dummifier.dummifyName(col, "N/A"), col, mappingNa, 0.0, 0.0, castToFloat));
				}
				
				// Handling "Others" class.
				if (withOthers[i])
					fields.add(new OtherDummy(col, levels.get(i), (String) imputed, castToFloat));
				// Handling the levels
				for (String level : levels.get(i)) {
					// If the current level is what was imputed, then the field is already handled
					if (imputed != null && ((String) imputed).equals(level))
						continue;
					// Example: levels {a, b, c} with b imputed give a MappedValues column for b
					// (missing gives 1) and indicators for a and c whose missing value is 0, so
					// exactly one of the three reads 1 on missing input.
					fields.add(new Dummy(col, level, 0.0));
				}
				processed.add(col);
			}
		}
		
		// One MappedValues field is emitted per encoding dimension j, named output[i][j], with
		// defaults[i][j] for unseen categories.
		if (categoricalEncoder != null) {
			String[] cols = categoricalEncoder.getColumns();
			String[][] output = categoricalEncoder.getOutputNames();
			List<Map<String, double[]>> mappings = categoricalEncoder.getEncodings();
			double[][] defaults = categoricalEncoder.getDefaults();
			for (int i = 0; i < cols.length; i++) {
				String feature = cols[i];
				Object imputeValue = imputeMapping.get(feature);
				if (imputeValue == null) {
					throw new IllegalArgumentException("No imputed value for target-encoded feature (" + feature + "), unsupported for PMML.");
				}
				// Each column has one output per encoding dimension
				Map<String, double[]> mapping = mappings.get(i);
				// The imputed category's encoding becomes the missing-value vector; when that
				// category is not a key, the column's defaults row is used instead.
				double[] missingVals = mapping.getOrDefault(imputeValue, categoricalEncoder.getDefaults()[i]);
				
				// First, we reformat the mapping for each column in the output
				for (int j = 0; j < missingVals.length; j++) {
					// Example: encodings {x: [0.2, 0.7], y: [0.5, 0.1]} with y imputed give
					// missing values [0.5, 0.1]; dimension 0 maps x to 0.2 and y to 0.5, and
					// dimension 1 maps x to 0.7 and y to 0.1.
					Map<String, Double> localMapping = new HashMap<>();
					for (String key : mapping.keySet()) {
						localMapping.put(key, mapping.get(key)[j]);
					}
					fields.add(new MappedValues(output[i][j], feature, localMapping, defaults[i][j], missingVals[j], castToFloat));
				}
				processed.add(feature);
			}
		}
		
		// Numeric imputes are skipped by this check because they were already emitted by the
		// numeric side.
		for (String column : imputeMapping.keySet()) {
			if ((imputeMapping.get(column) instanceof String) && !processed.contains(column)) {
				throw new IllegalArgumentException("Found imputed feature without processing : " + column);
			}
		}
		return fields;
	}
	
	/**
	 * Only String values produce fields here; numeric imputes come from numericalFeaturesHandling.
	 */
	private static List<PMMLDerivedField> allCategoricalImputes(ImputeWithValue imputer) {
		List<PMMLDerivedField> fields = new ArrayList<>();
		for (Map.Entry<String, Object> entry : imputer.getColumnMapping().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof String)
				fields.add(new ImputedCategorical(entry.getKey(), (String) value));
		}
		return fields;
	}
	
	public static class ImputedNumerical extends NumericalDerivedField {
		@Element
		public PMMLFieldRefWithMapMissingTo FieldRef = new PMMLFieldRefWithMapMissingTo();
		
		
		
		/**
		 * The derived field takes the transformed name while FieldRef points at the raw column,
		 * and mapMissingTo is written as the double's string form, e.g. 3.0 becomes "3.0".
		 */
		public ImputedNumerical(String name, double mapMissingTo) {
			super(getTransformedName(name));
			FieldRef.field = name;
			FieldRef.mapMissingTo = "" + mapMissingTo;
		}
	}
	
	public static class ImputedCategorical extends CategoricalDerivedField {
		@Element
		public PMMLFieldRefWithMapMissingTo FieldRef = new PMMLFieldRefWithMapMissingTo();
		
		/**
		 * The output keeps the raw column name, so the imputed field reuses the input's name.
		 */
		public ImputedCategorical(String name, String mapMissingTo) {
			super(name);
			FieldRef.field = name;
			FieldRef.mapMissingTo = mapMissingTo;
		}
	}
	
	public static class Dummy extends NumericalDerivedField {
		@Element
		public PMMLNormDiscrete NormDiscrete = new PMMLNormDiscrete();
		
		/**
		 * The indicator method yields 1 when the input equals level and 0 otherwise; mapMissingTo
		 * sets the value used for missing input.
		 */
		public Dummy(String inputCol, String level, double mapMissingTo) {
			super(Dummifier.dummifyName(inputCol, level));
			NormDiscrete.field = inputCol;
			NormDiscrete.value = level;
			NormDiscrete.mapMissingTo = mapMissingTo;
		} 
		
		/**
		 * Each non-null field becomes an attribute of the NormDiscrete element, named after the
		 * Java field.
		 */
		public static class PMMLNormDiscrete {
			
			@Attribute
			public String field;
			@Attribute
			public String value;
			@Attribute
			public double mapMissingTo;
			
			@Attribute
			public String method = "indicator";
		}
	}
	
	public static class OtherDummy extends NumericalDerivedField {
		
		@Element
		public PMMLApplyIf Apply;
		
		/**
		 * Produces 0 for inputs among the known levels and 1 for anything else. With an imputed
		 * value, missing input becomes that value and the missing result is 0 when it is a known
		 * level, otherwise 1. Without one, missing input becomes the first level in the set's
		 * iteration order (null for an empty set) and the missing result is 0.
		 */
		public OtherDummy(String inputCol, Set<String> levels, String imputedValue, boolean castToFloat) {
			super(Dummifier.dummifyName(inputCol, "__Others__"), castToFloat);
			String missingReplacement;
			double mapMissingTo;
			if (imputedValue != null) {
				missingReplacement = imputedValue;
				mapMissingTo = levels.contains(imputedValue) ? 0.0 : 1.0;
			} else {
				missingReplacement = levels.isEmpty() ? null : levels.iterator().next();
				mapMissingTo = 0.0;
			}
			
			Apply = new PMMLApplyIf(
					new PMMLApplyIsIn(inputCol, levels, missingReplacement),
					mapMissingTo);
		}
		
		/**
		 * The PMML if function returns its second argument when the condition holds and its third
		 * otherwise, so the constants 0.0 and 1.0 are written in that order after the condition.
		 */
		public static class PMMLApplyIf {
			
			@Attribute
			public final String function = "if";
			
			@Attribute
			public final double mapMissingTo;
			
			@Element
			public final PMMLApplyIsIn Apply;
			
			@Element
			public final List<PMMLDoubleConstant> Constant;
			
			public PMMLApplyIf(PMMLApplyIsIn condition, double mapMissingTo) {
				this.mapMissingTo = mapMissingTo;
				this.Apply = condition;
				this.Constant = Lists.newArrayList(PMMLDoubleConstant.from(0.0), PMMLDoubleConstant.from(1.0));
			}
			
		}
		
		public static class PMMLApplyIsIn {
			
			@Attribute
			public final String function = "isIn";

			@Element
			public final PMMLFieldRefWithMapMissingTo FieldRef = new PMMLFieldRefWithMapMissingTo();

			@Element
			public final List<PMMLStringConstant> Constant;
			
			/**
			 * One string constant is written per level, in the set's iteration order, after the
			 * field reference.
			 */
			public PMMLApplyIsIn(String inputCol, Set<String> levels, String mapMissingTo) {
				FieldRef.field = inputCol;
				FieldRef.mapMissingTo = mapMissingTo;
				this.Constant = new ArrayList<>(levels.size());
				for (String level : levels) {
					Constant.add(new PMMLStringConstant(new PMMLStringTagContent(level)));
				}
			}
		}
	}
	
	public static class Rescaled extends NumericalDerivedField {
		@Element
		public PMMLApplyMultiplication Apply = new PMMLApplyMultiplication();
		
		/**
		 * Computes (input - offset) * invScale. mapMissingTo arrives unscaled and is scaled here,
		 * e.g. offset 10, invScale 0.5 and value 14 give 2.
		 */
		public Rescaled(String name, double offset, double invScale, double mapMissingTo, boolean castToFloat) {
			super(getTransformedName(name), castToFloat);
			Apply.Apply = PMMLApplySubtraction.from(name, offset);
			Apply.Constant = PMMLDoubleConstant.from(invScale);
			Apply.mapMissingTo = (mapMissingTo - offset) * invScale;
		}
	}
	
	
	static class MappedValues extends NumericalDerivedField {
		@Element
		PMMLMapValues MapValues;
		/**
		 * Looks up the input category in an inline table, falling back to defaultValue for
		 * categories not listed and to mapMissingTo for missing input.
		 */
		public MappedValues(String outputName, String col, Map<String, Double> mapping, double defaultValue, double mapMissingTo, boolean castToFloat) {
			super(outputName);
			MapValues = new PMMLMapValues(col, mapping, defaultValue, mapMissingTo, castToFloat);
		}
				
		static class PMMLMapValues {
			
			@Attribute
			String outputColumn = "value";
			
			@Attribute
			String dataType = "double";
			
			@Attribute
			double mapMissingTo;
			
			@Attribute
			double defaultValue;
			
			@Element
			PMMLFieldColumnPair FieldColumnPair;
			
			@Element
			PMMLInlineTable InlineTable;
			
			
			/**
			 * The field is paired with the table's category column and the result is read from its
			 * value column; castToFloat changes only the declared dataType.
			 */
			public PMMLMapValues(String col, Map<String, Double> mapping,
					double defaultValue, double mapMissingTo, boolean castToFloat) {
				this.defaultValue = defaultValue;
				this.mapMissingTo = mapMissingTo;
				this.FieldColumnPair = new PMMLFieldColumnPair();
				FieldColumnPair.field = col;
				InlineTable = new PMMLInlineTable(mapping);
				if (castToFloat) dataType = "float";
			}

			static class PMMLFieldColumnPair {
				@Attribute
				String field;
				@Attribute
				String column = "category";
			}
			
			
			static class PMMLInlineTable {
				@Element
				List<Row> row = new ArrayList<>();
				
				/**
				 * Rows follow the map's iteration order; each row holds a category element and a
				 * value element.
				 */
				public PMMLInlineTable(Map<String, Double> mapping) {
					for (Map.Entry<String, Double> entry : mapping.entrySet()) {
						Row r = new Row();
						r.category = entry.getKey();
						r.value = entry.getValue();
						row.add(r);
					}
				}
				
				static class Row {
					@Element
					String category;
					@Element
					Double value;
				}
			}
		}
	}
}
