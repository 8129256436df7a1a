package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.Objects;

/*
 * Key identifying a pre-filtered dataset.
 * The equality depends on the dataset location, the grel filter applied (when enabled) and the distinct flag.
 */
public class DatasetPreFilterKey {
	public final boolean distinct;
	public final DatasetLocUtils.DatasetLoc datasetLoc;
	public final String uniqueGrel; // grel expression of the filter, null when the filter is disabled or absent

	public DatasetPreFilterKey(DatasetLocUtils.DatasetLoc datasetLoc, FilterDesc filterDesc) throws Exception {
		this.datasetLoc = datasetLoc;
		if (filterDesc != null) {
			// A disabled filter gives a null grel, so it keys the same as having no filter. The
			// distinct flag is still taken from filterDesc even when the filter is disabled.
			uniqueGrel = filterDesc.enabled ? FilterDescUtils.getGrelExpression(filterDesc, true) : null;
			distinct = filterDesc.distinct;
		} else {
			uniqueGrel = null;
			distinct = false;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		DatasetPreFilterKey that = (DatasetPreFilterKey) o;
		return distinct == that.distinct &&
				Objects.equals(datasetLoc, that.datasetLoc) &&
				Objects.equals(uniqueGrel, that.uniqueGrel);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal keys hash alike and the class can key
		// hash maps.
		return Objects.hash(distinct, datasetLoc, uniqueGrel);
	}
}
