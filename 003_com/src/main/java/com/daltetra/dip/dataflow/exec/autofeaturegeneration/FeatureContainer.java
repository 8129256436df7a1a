/*
 * Describes one generated feature: its input column and type, the feature applied, the output
 * alias, the resulting schema and variable types, and a description. convertToColumn turns it into
 * a ColumnForComputation named after the alias. Two constructors derive the output type from the
 * feature, while the third copies a column's types with no feature set.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.datasets.Type;

public class FeatureContainer {
	public final String inputColumn;
	public final String groupByColumnName;
	public final AutoFeatureGenerationRecipePayloadParams.Feature featureToApply;
	public final String alias;
	public final VariableType variableType;
	public final Type schemaType;
	public final Type inputColumnType;
	/**
	 * The only mutable field; convertToColumn copies its current value.
	 */
	public String description;

	public FeatureContainer(ColumnForComputation columnForComputation, AutoFeatureGenerationRecipePayloadParams.Feature featureToApply, String alias, String description) {
		this(columnForComputation, null, featureToApply, alias, description);
	}

	public FeatureContainer(ColumnForComputation columnForComputation, String groupByColumnName, AutoFeatureGenerationRecipePayloadParams.Feature featureToApply, String alias, String description) {
		// A null column leaves inputColumn null and sets the input type to STRING, while
		// getSchemaTypeForFeature receives null.
		this.inputColumn = columnForComputation == null ? null : columnForComputation.name;
		this.inputColumnType = columnForComputation == null ? Type.STRING : columnForComputation.schemaType;
		this.groupByColumnName = groupByColumnName;
		this.featureToApply = featureToApply;
		this.alias = alias;
		this.schemaType = featureToApply.getSchemaTypeForFeature(columnForComputation == null ? null : columnForComputation.schemaType);
		// The output is NUMERIC when the feature returns a numerical value and CATEGORY otherwise.
		if (featureToApply.returnsNumericalValue) {
			this.variableType = VariableType.NUMERIC;
		} else {
			this.variableType = VariableType.CATEGORY;
		}
		this.description = description;
	}

	/**
	 * Keeps the column's schema and variable types, renames it to name, and leaves featureToApply
	 * null.
	 */
	public FeatureContainer(ColumnForComputation column, String name, String description) {
		this.inputColumn = column.name;
		this.inputColumnType = column.schemaType;
		this.groupByColumnName = null;
		this.alias = name;
		this.schemaType = column.schemaType;
		this.variableType = column.variableType;
		this.featureToApply = null;
		this.description = description;
	}

	/**
	 * The alias becomes the column name, so the feature appears in its node under its output
	 * alias.
	 */
	public ColumnForComputation convertToColumn() {
		return new ColumnForComputation(alias, variableType, schemaType, description);
	}
}
