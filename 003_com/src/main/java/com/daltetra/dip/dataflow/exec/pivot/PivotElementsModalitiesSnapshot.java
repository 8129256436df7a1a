/*
 * Holds, for each pivot element, the modalities collected for it, along with an engine type
 * string. applySafeSuffixing rewrites in place every modality name, every pivoted value-column
 * name and every non-blank global count column name. Each one goes through the given suffixer with
 * an empty suffix, in list order. Modalities passed to one suffixer therefore have their names
 * processed one after another.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.dataflow.exec.pivot.PivotedModality.PivotedColumn;
import com.daltetra.dip.datasets.SchemaUtils.SafeColumnIdentifierSuffixer;

import java.util.List;

import static com.google.common.collect.Lists.newArrayList;
import static org.apache.commons.lang.StringUtils.isNotBlank;

public class PivotElementsModalitiesSnapshot {

	public static class PivotElementsModalities {
		public final PivotElement pivotElement;
		public final List<PivotedModality> pivotedModalities;

		public PivotElementsModalities(PivotElement pivotElement, List<PivotedModality> pivotedModalities) {
			this.pivotElement = pivotElement;
			this.pivotedModalities = pivotedModalities;
		}

		/**
		 * Changes the modalities it holds. Name and globalCountColumn are reassigned in place.
		 * valueColumns is replaced by a new list of new PivotedColumn objects that keep each
		 * source and take the suffixed pivoted name.
		 */
		public void applySafeSuffixing(SafeColumnIdentifierSuffixer safeColumnIdentifierSuffixer) {
			for (PivotedModality pivotedModality : pivotedModalities) {
				pivotedModality.name = safeColumnIdentifierSuffixer.addSuffix(pivotedModality.name, "");

				final List<PivotedColumn> safePivotedColumns = newArrayList();
				for(PivotedColumn pivotedColumn : pivotedModality.valueColumns) {
					safePivotedColumns.add(new PivotedColumn(pivotedColumn.source,
							safeColumnIdentifierSuffixer.addSuffix(pivotedColumn.pivoted, "")));
				}
				// A null or blank count column means the modality has no count column, so it is
				// skipped rather than suffixed.
				if (isNotBlank(pivotedModality.globalCountColumn)) {
					pivotedModality.globalCountColumn = safeColumnIdentifierSuffixer.addSuffix(pivotedModality.globalCountColumn,
							"");
				}
				pivotedModality.valueColumns = safePivotedColumns;
			}
		}
	}

	public String engineType;
	public List<PivotElementsModalities> pivotElementsModalities = newArrayList();

}
