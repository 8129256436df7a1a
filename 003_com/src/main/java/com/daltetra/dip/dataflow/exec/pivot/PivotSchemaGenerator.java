/*
 * Builds the output schema of a pivot recipe from its input schema. It first adds the recipe's
 * computed columns to a schema built from the input. It then collects, with no duplicates, the
 * identifier columns, the other columns and each pivot's key and order columns into a filtered
 * schema, and fails on any name the extended schema lacks. Each modalities snapshot then reshapes
 * that filtered schema in turn, and the grouping schema generator turns the result into the final
 * output. A set of already-added names is shared across these passes so that each column appears
 * once, in the order it is first met.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.ComputedColumnUtils;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.server.recipes.GroupingSchemaGenerator;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class PivotSchemaGenerator {

	private final PivotRecipePayloadParams params;

	public PivotSchemaGenerator(PivotRecipePayloadParams params) {
		this.params = params;
	}

	/**
	 * Adds each computed column, in list order, to a new Schema built from the input; a null or
	 * empty list yields that schema with no additions.
	 */
	public Schema generateForPivotStage(Schema inputSchema) {
		Schema schema = new Schema(inputSchema);
		if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
			for (ComputedColumn computedColumn : params.computedColumns) {
				ComputedColumnUtils.addToSchema(schema, computedColumn);
			}
		}
		return schema;
	}

	public Schema generate(Schema inputSchema, List<String> identifiers, List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities,
			Integer identifierMaxLength, boolean lowercaseColumnNames) throws Exception {

		Schema pivotStageSchema = generateForPivotStage(inputSchema);

		// Names already placed in filteredSchema. generateForPivot shares this set, so a column
		// listed as an identifier, as another column and as a pivot key is added only once.
		Set<String> keyColumns = Sets.newHashSet();
		Schema filteredSchema = new Schema();
		// Identifiers go first, so they lead the filtered schema. A repeated identifier is
		// skipped: identifiers [a, a, b] add a, then b.
		for (String key : identifiers) {
			if (keyColumns.contains(key)) {
				continue;
			}
			keyColumns.add(key);
			// Lookups use the extended schema, so identifiers may name computed columns; an
			// unknown name stops the build with the unknown-column code.
			SchemaColumn column = pivotStageSchema.getColumn(key);
			if (column == null) {
				throw new CodedException(RecipeCodes.ERR_RECIPE_PIVOT_UNKNOWN_COLUMN, "Identifier column '" + key + "' not found");
			}
			filteredSchema.addColumn(column);
		}

		for (GroupingRecipePayloadParams.GroupingValue otherColumn : params.otherColumns) {
			if (keyColumns.contains(otherColumn.column)) {
				continue;
			}
			keyColumns.add(otherColumn.column);
			SchemaColumn column = pivotStageSchema.getColumn(otherColumn.column);
			if (column == null) {
				throw new CodedException(RecipeCodes.ERR_RECIPE_PIVOT_UNKNOWN_COLUMN, "Other column '" + otherColumn.column + "' not found");
			}
			filteredSchema.addColumn(column);
		}

		// Pivots run after identifiers and other columns, so their key and order columns come last
		// and are skipped if they were already added.
		for (PivotElement pivot : params.pivots) {
			generateForPivot(pivotStageSchema, keyColumns, filteredSchema, pivot);
		}

		// Each snapshot gets a fresh element generator over the extended schema, and its output
		// replaces filteredSchema, so snapshots apply one after another on the previous result.
		for (PivotElementsModalitiesSnapshot.PivotElementsModalities pivotElementModalities : pivotElementsModalities) {
			PivotElementSchemaGenerator pivotElementSchemaGenerator = new PivotElementSchemaGenerator(pivotStageSchema);
			filteredSchema = pivotElementSchemaGenerator.generate(filteredSchema, pivotElementModalities.pivotedModalities);
		}

		// Grouping params are derived from the final filtered schema, so every pivot step above
		// must run before this.
		GroupingRecipePayloadParams groupingParams = params.generateGroupingRecipeParams(identifiers, pivotElementsModalities, filteredSchema);
		GroupingSchemaGenerator schemaGenerator = GroupingSchemaGenerator.withSchemalessSuffixing(filteredSchema);
		Schema groupedSchema = schemaGenerator.getBaseOutputSchema(groupingParams, identifierMaxLength);
		
		// Lowercasing runs after grouping, so it covers every column of the grouped output,
		// including generated ones.
		if(lowercaseColumnNames) {
			for (SchemaColumn schemaColumn : groupedSchema.getColumns()) {
				schemaColumn.setName(schemaColumn.getName().toLowerCase());
			}
		}

		return groupedSchema;
	}

	/**
	 * Adds a pivot's key columns, then the order columns of any value that asks for first or last,
	 * recording each name in keyColumns; names already recorded are skipped without a lookup.
	 */
	private void generateForPivot(Schema pivotStageSchema, Set<String> keyColumns, Schema filteredSchema, PivotElement pivot) throws Exception {

		for (String key : pivot.keyColumns) {
			if (keyColumns.contains(key)) {
				continue;
			}
			keyColumns.add(key);
			SchemaColumn column = pivotStageSchema.getColumn(key);
			if (column == null) {
				throw new CodedException(RecipeCodes.ERR_RECIPE_PIVOT_UNKNOWN_COLUMN, "Key column '" + key + "' not found");
			}
			filteredSchema.addColumn(column);
		}

		for (GroupingRecipePayloadParams.GroupingValue value : pivot.valueColumns) {
			// Only first and last aggregations need an order column; any other value adds nothing
			// here.
			if (!value.first && !value.last) {
				continue;
			}
			if (keyColumns.contains(value.orderColumn)) {
				continue;
			}

			keyColumns.add(value.orderColumn);

			SchemaColumn column = pivotStageSchema.getColumn(value.orderColumn);
			if (column == null) {
				throw new CodedException(RecipeCodes.ERR_RECIPE_PIVOT_UNKNOWN_COLUMN, "Key column '" + value.orderColumn + "' not found");
			}

			filteredSchema.addColumn(column);

		}

	}

}
