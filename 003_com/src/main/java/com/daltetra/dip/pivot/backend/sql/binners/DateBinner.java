/*
 * Bins date values for a pivot axis by handing the per-granularity work to an IDateBinner obtained
 * from the binning mode. The constructor records the bin ids of the smallest and largest values
 * and, when the order is not natural, the distinct bin ids in the order they first appear.
 * getAxisElts lazily builds and caches the elements from that range, reorders them if needed, and
 * appends the total bin. assign resolves a value's bin to the position of the element whose label
 * matches it. Because elements are built on first use, assign calls getAxisElts before reading the
 * total bin.
 */
package com.daltetra.dip.pivot.backend.sql.binners;

import com.daltetra.dip.pivot.backend.common.datebinner.IDateBinner;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.DateAxisElt;
import com.daltetra.dip.pivot.backend.model.DateAxisParams;
import com.google.common.annotations.VisibleForTesting;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.List;

public class DateBinner implements LongAxisBinner {

	private boolean generateTotalBin;
	private TLongSet binIds = new TLongHashSet(100); // Min and max bin IDs of the values
	private boolean naturalOrder; // Natural order if true, order of the values otherwise
	/**
	 * Distinct bin ids in first-seen order, filled only when the order is not natural.
	 */
	private List<Long> sortedBinIds = new ArrayList<>();
	private final IDateBinner binner;

	private List<AxisElt> sortedAxisElements;
	private DateAxisElt totalBin;

	DateBinner(DateAxisParams.BinningMode mode, TLongArrayList values, boolean naturalOrder, boolean generateTotalBin) {
		this.binner = mode.getDateBinner();
		// With no values both flags stay false, so no total bin is ever added.
		if (values.isEmpty()) {
			return;
		}
		this.naturalOrder = naturalOrder;
		this.generateTotalBin = generateTotalBin;

		long minBin = binner.getBinIdFromSqlValue(values.min());
		long maxBin = binner.getBinIdFromSqlValue(values.max());

		binIds.add(minBin);
		binIds.add(maxBin);

		if (!naturalOrder) {
			TLongSet seenBinIds = new TLongHashSet();
			for (int i = 0; i < values.size(); i++) {
				long binId = binner.getBinIdFromSqlValue(values.get(i));
				// add returns false for an id already seen, which keeps each id once and in
				// first-seen order.
				if (seenBinIds.add(binId)) {
					sortedBinIds.add(binId);
				}
			}
		}
	}

	public static int getNbBins(DateAxisParams.BinningMode mode, TLongArrayList values) {
		if (values.isEmpty()) {
			return 0;
		}
		IDateBinner binner = mode.getDateBinner();
		long minBin = binner.getBinIdFromSqlValue(values.min());
		long maxBin = binner.getBinIdFromSqlValue(values.max());
		// Inclusive count of bin ids: minBin 10 and maxBin 12 give 3, with no slot for the total
		// bin.
		return 1 + (int) (maxBin - minBin);
	}

	@VisibleForTesting
	DateAxisElt buildDateAxisEltFromBinId(long binId, int index) {
		return binner.buildDateAxisElt(binId, null, index);
	}

	@VisibleForTesting
	DateAxisElt buildDateAxisEltFromTimestamp(long timestamp, int index) {
		return binner.buildDateAxisElt(null, timestamp, index);
	}

	@Override
	public AxisElt getOtherBin() {
		return null;
	}

	@Override
	public List<AxisElt> getAxisElts() {
		// Built once and cached; the total bin is added after reordering so it is always the last
		// element.
		if (sortedAxisElements == null) {
			List<AxisElt> naturallyOrderedAxisElts = binner.getNaturallyOrderedAxisElementsFromBinIdRange(binIds);
			sortedAxisElements = naturalOrder ? naturallyOrderedAxisElts : sortAxisElts(naturallyOrderedAxisElts);
			if (generateTotalBin) {
				totalBin = new DateAxisElt();
				totalBin.label = "___dku_total_value___";
				totalBin.tsValue = Long.MAX_VALUE;
				totalBin.sortValue = (double) Long.MAX_VALUE;
				totalBin.binIndex = sortedAxisElements.size();
				sortedAxisElements.add(totalBin);
			}
		}
		return sortedAxisElements;
	}

	@Override
	public int assign(Long val) {
		if (val == null && generateTotalBin) {
			// totalBin is only created inside getAxisElts, so that call must come before reading
			// its index.
			getAxisElts();
			return totalBin.binIndex;
		}
		// The index is found by searching the current element order, so it reflects any reordering
		// done for first-seen order.
		return getAxisElementIndex(binner.getBinIdFromSqlValue(val), getAxisElts());
	}

	/**
	 * Elements whose bins were seen in the data come first, in first-seen order, and the rest
	 * follow in natural order. For example, natural [A, B, C] with seen ids for C and A gives [C,
	 * A, B]. Removing each element from the working copy keeps it from being added twice.
	 */
	private List<AxisElt> sortAxisElts(List<AxisElt> naturalAxisElts) {
		List<AxisElt> workingCopyOfNaturallyOrderedAxisElements = new ArrayList<>(naturalAxisElts);
		List<AxisElt> orderedResult = new ArrayList<>();
		for (Long binId : sortedBinIds) {
			int axisElementIndexForBinId = getAxisElementIndex(binId, workingCopyOfNaturallyOrderedAxisElements);
			orderedResult.add(workingCopyOfNaturallyOrderedAxisElements.remove(axisElementIndexForBinId));
		}
		orderedResult.addAll(workingCopyOfNaturallyOrderedAxisElements);
		return orderedResult;
	}

	private int getAxisElementIndex(long binId, List<AxisElt> axisElts) {
		for (int i = 0; i < axisElts.size(); i++) {
			AxisElt axisElt = axisElts.get(i);
			// Elements are matched by label, so the first element whose label equals the bin's
			// label wins.
			if (binner.getLabel(binId).equals(axisElt.label)) {
				return i;
			}
		}
		throw new IllegalStateException(String.format("Could not find axis element for binId %s", binId));
	}
}
