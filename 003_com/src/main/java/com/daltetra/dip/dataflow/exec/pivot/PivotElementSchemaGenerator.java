/*
 * Extends an input schema with one output column for each pivoted value column, plus an optional
 * count column for each modality. Each pivoted column copies its source column's definition from
 * the source schema given at construction and takes the pivoted name.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PivotElementSchemaGenerator {
	private final Schema sourceSchema;
	
	public PivotElementSchemaGenerator(Schema sourceSchema) {
		this.sourceSchema = sourceSchema;
	}
	
	public Schema generate(Schema inputSchema, List<PivotedModality> modalities) {
		Schema outputSchema = new Schema(inputSchema);

		for (PivotedModality modality : modalities) {
			for (PivotedModality.PivotedColumn valueColumn : modality.valueColumns) {
				String value = valueColumn.source;
				String output = valueColumn.pivoted;
//				TODO: avoid to incrementally recompute the outputSchema to speed this up				
				SchemaColumn outputColumn = new SchemaColumn(sourceSchema.getColumn(value));
				outputColumn.setName(output);
				outputSchema.addColumn(outputColumn);
			}
	
			// A count column is added only when it is named, after that modality's value columns,
			// and always as BIGINT.
			if (StringUtils.isNotBlank(modality.globalCountColumn)) {
//				TODO: avoid to incrementally recompute the outputSchema to speed this up
				outputSchema.addColumn(new SchemaColumn(modality.globalCountColumn, Type.BIGINT));			
			}					
		}
		
		return outputSchema;
	}
}
