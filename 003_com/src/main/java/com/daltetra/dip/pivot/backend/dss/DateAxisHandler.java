/*
 * Collects the distinct date bin ids of one column's values, from rows or from column blocks, and
 * then maps each record to a zero-based bin index along the axis. The bin interval and the axis
 * elements are computed from the collected ids on first request and cached. All observation must
 * therefore finish before getNbBins, getBins or getAxisElts is called, because later observations
 * do not change the cached results.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.common.datebinner.BinInterval;
import com.daltetra.dip.pivot.backend.common.datebinner.IDateBinner;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.DateAxisParams;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.google.common.annotations.VisibleForTesting;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.List;

public class DateAxisHandler implements AxisHandler {

	private final IDateBinner dateBinner;
	private TLongSet binIds = new TLongHashSet(100);
	private Column col;
	private AnyTemporal anyTemporalType = new AnyTemporal();
	private BinInterval binInterval;
	private List<AxisElt> axisElts;
	
	DateAxisHandler(Column col, DateAxisParams.BinningMode mode) {
		this.col = col;
        this.dateBinner = mode.getDateBinner();
    }
	
	@VisibleForTesting
	void binify(long ts) {
		// The set keeps each bin id once, however many timestamps fall into it.
		long binId = dateBinner.getBinId(ts);
		if (binIds.contains(binId)) {
			return;
		}
		binIds.add(binId);
	}
	
	@Override
	public void observe(Row row) {
		String v = row.get(col);
		if (v == null || v.isEmpty()) {
			return;
		}
		long ts = anyTemporalType.longValue(v);
		// Values for which the temporal parser returns Long.MAX_VALUE are skipped like empty ones.
		if (ts == Long.MAX_VALUE) {
			return;
		}
		binify(ts);
	}
	
	@Override
	public void observe(ColumnBlock block, boolean[] filters) {
		for (int i = 0; i < block.nbRecords(); i++) {
			if (filters != null && !filters[i]) {
				continue;
			}
			// Blocks carry timestamps as doubles with NaN for missing values; the cast truncates
			// any fraction.
			double d = block.doubles[i];
			if (Double.isNaN(d)) {
				continue;
			}
			long ts = (long)d;
			binify(ts);
		}
	}
	
	@Override
	public int getNbBins() {
		return getBinInterval().getNbBins();
	}
	
	@VisibleForTesting
	public BinInterval getBinInterval() {
		if (binInterval == null) {
			binInterval = dateBinner.getBinIntervalFromBinIds(binIds);
		}
		return binInterval;
	}
	
	@Override
	public void getBins(ColumnBlock block, int[] ret, boolean[] filters) {
		for (int i = 0; i < block.nbRecords(); i++) {
			if (filters != null && !filters[i]) {
				// Filtered-out records get 0, missing timestamps get -1, and every other record
				// gets its offset from the lowest bin. With a minimum bin of 100, bin id 103
				// becomes 3.
				ret[i] = 0;
				continue;
			}
			double d = block.doubles[i];
			if (Double.isNaN(d)) {
				ret[i] = -1;
				continue;
			}
			long ts = (long)d;
			
	        long binId = dateBinner.getBinId(ts);
			int binIndex = (int)(binId - getBinInterval().getMinBin());
	        ret[i] = binIndex;
		}
	}
	
	@Override
	public List<AxisElt> getAxisElts() {
		if (axisElts == null) {
			axisElts = dateBinner.getNaturallyOrderedAxisElementsFromBinIdRange(binIds);
		}
		return axisElts;
	}

}
