/*
 * Decides whether two pivot axis definitions would produce the same SQL grouping, so an axis
 * computed for one query can be matched against another. produceSameSQLAxis compares a pair of
 * ExtendedAxisDef values, each bundling an axis with the aggregation list that its aggregation
 * sort index points into. It hands the comparison of the sort aggregations to isEquivalent.
 * copyWithGroupingDisabled makes a JSON deep copy and turns off the others category on the copy.
 */
package com.daltetra.dip.pivot.backend.sql.utils;

import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.utils.JSON;

import java.util.List;
import java.util.Objects;

public class AxisUtils {
	/**
	 * Pairs an axis with the aggregation list of its query; sortPrune.aggregationSortId is an
	 * index into aggregations, so both must come from the same query.
	 */
	public static class ExtendedAxisDef {
		public ExtendedAxisDef(AxisDef def, List<Aggregation> aggregations) {
			this.def = def;
			this.aggregations = aggregations;
		}
		public AxisDef def;
		public List<Aggregation> aggregations;
	}

	/** Copies an axis def, with automated grouping disabled (in the case of categorical axes) */
	public static AxisDef copyWithGroupingDisabled(AxisDef def) {
		AxisDef copy = JSON.deepCopy(def);
		// The null check is made on the source because the deep copy mirrors its null fields.
		if(def.sortPrune != null) 
			copy.sortPrune.generateOthersCategory = false;
		return copy;
	}
	
	/**
	 * Returns true only when every setting that shapes the SQL axis matches, and the first
	 * mismatch returns false. Two null defs count as the same axis, and a single null def counts
	 * as different. Settings that don't apply to the current sort or binning mode are skipped:
	 * sortAscending is compared for NATURAL and AGGREGATION sorts but not for CUSTOM.
	 */
	public static boolean produceSameSQLAxis(ExtendedAxisDef axis1, ExtendedAxisDef axis2) {
		if(axis1.def == null || axis2.def == null) {
			return axis1.def == null && axis2.def == null;
		}
		
		if(axis1.def.type != axis2.def.type) return false;
		if(!axis1.def.column.equals(axis2.def.column)) return false;
		
		if(axis1.def.sortPrune.sortType != axis2.def.sortPrune.sortType) return false;
		if(axis1.def.sortPrune.sortType == AxisSortPrune.SortType.NATURAL) {
			if(axis1.def.sortPrune.sortAscending != axis2.def.sortPrune.sortAscending)
				return false;
		}
		
		if(axis1.def.sortPrune.sortType == AxisSortPrune.SortType.CUSTOM) {
			if(!Objects.equals(axis1.def.sortPrune.customSortingValues, axis2.def.sortPrune.customSortingValues))
				return false;
		}
		if(axis1.def.sortPrune.sortType == AxisSortPrune.SortType.AGGREGATION) {
			if(axis1.def.sortPrune.sortAscending != axis2.def.sortPrune.sortAscending) return false;
			// -1 marks an aggregation sort that points to no entry in the list; both sides must
			// agree on this before any index is dereferenced below.
			if((axis1.def.sortPrune.aggregationSortId == -1) != (axis2.def.sortPrune.aggregationSortId == -1)) return false;
		}
		// The two indices may differ; what matters is that the aggregations they point to are
		// equivalent, e.g. index 0 in one list and index 2 in the other both being SUM of the same
		// column.
		if(axis1.def.sortPrune.sortType == AxisSortPrune.SortType.AGGREGATION && axis1.def.sortPrune.aggregationSortId != -1 && axis2.def.sortPrune.aggregationSortId != -1) {
			if(axis1.aggregations == null || axis2.aggregations == null) return false;
			Aggregation agg1 = axis1.aggregations.get(axis1.def.sortPrune.aggregationSortId);
			Aggregation agg2 = axis2.aggregations.get(axis2.def.sortPrune.aggregationSortId);
			if(!isEquivalent(agg1, agg2)) return false;
			if(axis1.def.sortPrune.sortAscending != axis2.def.sortPrune.sortAscending) return false;
		}
		if(axis1.def.sortPrune.sortType == AxisSortPrune.SortType.ORIGINAL) {
			return false; // ORIGINAL sort makes all axes different except maybe within the same query
		}
		if(axis1.def.sortPrune.generateOthersCategory != axis2.def.sortPrune.generateOthersCategory) return false;
		// maxValues is compared only for ALPHANUM axes and for numerical axes in NONE binning
		// mode.
		if(axis1.def.type == AxisDef.Type.ALPHANUM) {
			if(axis1.def.sortPrune.maxValues != axis2.def.sortPrune.maxValues) return false;
		}
		
		
		if(axis1.def.type == AxisDef.Type.NUMERICAL) {
			if(axis1.def.numParams.mode != axis2.def.numParams.mode) return false;
			if(axis1.def.numParams.mode == NumericalAxisParams.BinningMode.FIXED_NB) {
				if(axis1.def.numParams.nbBins != axis2.def.numParams.nbBins) return false;
				if(axis1.def.numParams.niceBounds != axis2.def.numParams.niceBounds) return false;
			}
			if(axis1.def.numParams.mode == NumericalAxisParams.BinningMode.FIXED_SIZE) {
				if(axis1.def.numParams.binSize != axis2.def.numParams.binSize) return false;
			}
			if(axis1.def.numParams.mode == NumericalAxisParams.BinningMode.CUSTOM) {
				if(!axis1.def.numParams.customBinValues.equals(axis2.def.numParams.customBinValues)) return false;
			}
			if(axis1.def.numParams.mode == NumericalAxisParams.BinningMode.NONE) {
				if(axis1.def.sortPrune.maxValues != axis2.def.sortPrune.maxValues) return false;
			}
		} else if(axis1.def.type == AxisDef.Type.DATE) {
			if(axis1.def.dateParams.mode != axis2.def.dateParams.mode) return false;
		}
		
		return true;
	}

	/**
	 * Compares aggregations by what they compute. Unaggregated ones match on column and compute
	 * mode, CUSTOM ones on their expression alone, and the rest on function, percentile and
	 * column. A null column makes non-COUNT aggregations unequal even when both are null, while
	 * two COUNT aggregations with null columns are equivalent.
	 */
	public static boolean isEquivalent(Aggregation agg1, Aggregation agg2) {
		if(agg1.isUnaggregated != agg2.isUnaggregated) return false;
		if(agg1.isUnaggregated) {
			return Objects.equals(agg1.column, agg2.column) && Objects.equals(agg1.uaComputeMode, agg2.uaComputeMode);
		}
		if(agg1.function != agg2.function) return false;
		if(agg1.function == Aggregation.Function.CUSTOM) {
			return Objects.equals(agg1.customFunction, agg2.customFunction);
		}
		if(agg1.function != Aggregation.Function.COUNT) {
			if(agg1.column == null || agg2.column == null) return false;
		}
		if(agg1.percentile != agg2.percentile) return false;
		return Objects.equals(agg1.column, agg2.column);
	}
}
