/*
 * Finds the time range of an axis column by reading the column store block by block. Only rows
 * that pass every active request filter are counted. For each block, a keep mask is built by
 * applying the cached filters, and the axis column block is read. Each kept, defined value is then
 * added to a `TimeInterval`. The binning mode computer here is the plain `BinningModeComputer`.
 */
package com.daltetra.dip.pivot.backend.common.automaticbin;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.PivotTableBuilder;
import com.daltetra.dip.pivot.backend.dss.facets.AxisFilter;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.RowFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class DssEngineAutomaticRequestHandler<TRequest extends PivotTableRequest> extends AbstractAutomaticRequestHandler<TRequest>{
	private final LinoReader linoReader;
	private List<AxisFilter> axisFilters;

	protected DssEngineAutomaticRequestHandler(TRequest request, LinoReader linoReader) {
		super(request);
		this.linoReader = linoReader;
	}
	
	/**
	 * Logs the axis before scanning it with the reader given at construction.
	 */
	@Override
    protected TimeInterval buildTimeInterval(AxisDef axisDef) throws IOException {
		logTimeInterval(axisDef);
		return buildTimeInterval(linoReader, axisDef);
	}

	@Override
	protected BinningModeComputer buildBinningModeComputer(int maxBinNumberForAutomaticMode) {
		return new BinningModeComputer(maxBinNumberForAutomaticMode);
	}
	
	/**
	 * The `(long)` cast truncates toward zero, so a stored value of 1500.9 is added as 1500.
	 * Blocks are visited in index order.
	 */
	private TimeInterval buildTimeInterval(LinoReader linoReader, AxisDef axisDef) throws IOException {
		TimeInterval result = new TimeInterval();
		for (int blockIndex = 0; blockIndex < linoReader.nblocks(); blockIndex++) {
			// row rejections
			boolean[] keptRecords = buildBlockFullFilter(linoReader, blockIndex);

			// get time column
			ColumnBlock columnBlock = linoReader.readColumnBlock(axisDef.column, blockIndex);
			for (int recordIndex = 0; recordIndex < columnBlock.doubles.length; recordIndex++) {
				// The mask is indexed by the record position inside the current block.
				if (keptRecords[recordIndex]) { // keep only validated rows
					double storedTimestamp = columnBlock.doubles[recordIndex];
					// NaN marks a missing timestamp. Such rows are skipped even when kept by the
					// filters, so an all-NaN column yields an interval with no timestamps.
					boolean isDefined = !Double.isNaN(storedTimestamp);
					if (isDefined) {
						result.addTimestamp((long) storedTimestamp);
					}
				}
			}
		}

		return result;
	}

	private boolean[] buildBlockFullFilter(LinoReader linoReader, int blockIndex) throws IOException {
		// The mask length comes from `nbRecords` and every entry starts as true. Each filter then
		// clears entries for rejected rows, so the filters combine with AND.
		boolean[] filters = new boolean[(int) linoReader.nbRecords()];
		Arrays.fill(filters, true);

		for (AxisFilter axisFilter : getActiveAxisFilters(linoReader)) {
			axisFilter.filter(linoReader, blockIndex, filters);
		}

		return filters;
	}

	/**
	 * Built on the first call and stored in the field. Later calls return the cached list and do
	 * not use their `linoReader` argument.
	 */
	private List<AxisFilter> getActiveAxisFilters(LinoReader linoReader) {
		if (axisFilters != null) {
			return axisFilters;
		}
		axisFilters = new ArrayList<>();

		for (RowFilter filter : request.filters) {
			// Inactive filters are skipped, so they never reject rows.
			if (!filter.active)
				continue;
			axisFilters.add(PivotTableBuilder.buildLinoAxisFilter(linoReader, filter));
		}
		return axisFilters;
	}
}
