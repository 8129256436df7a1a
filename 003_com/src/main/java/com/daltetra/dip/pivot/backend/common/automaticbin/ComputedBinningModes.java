/*
 * Collects the binning mode computed for each pivot axis, keyed by axis index. `add` appends each
 * pair to an insertion-ordered list and records the index in a sorted set. The set lets callers
 * walk the axis indices from highest to lowest. Lookups by index scan the list.
 * `setOrCreateIterator` must run before `getIterator`, or `getIterator` returns null.
 */
package com.daltetra.dip.pivot.backend.common.automaticbin;

import com.daltetra.dip.pivot.backend.model.DateAxisParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

public class ComputedBinningModes {
	/**
	 * Keeps insertion order and accepts repeated axis indices. When an index appears twice,
	 * `getSafe` returns the first pair added for it.
	 */
	private List<AxisComputedBinningMode> axisComputedBinningModes = new ArrayList<>();
	/**
	 * A TreeSet drops repeated indices and sorts them ascending. For example, adding 0, 2, 1 makes
	 * the descending iterator yield 2, 1, 0.
	 */
	private final TreeSet<Integer> sortedAxesIndices = new TreeSet<>();

	private ComputedBinningModesIterator iterator;

	/**
	 * A null argument builds a fresh iterator bound to this instance. Otherwise the given iterator
	 * is stored as is, possibly shared with another instance.
	 */
	void setOrCreateIterator(ComputedBinningModesIterator computedBinningModesIterator) {
		this.iterator = (computedBinningModesIterator == null ? new ComputedBinningModesIterator(this) : computedBinningModesIterator);
	}

	public ComputedBinningModesIterator getIterator() {
		return iterator;
	}

	/**
	 * Returns this, so several adds can be chained.
	 */
	public ComputedBinningModes add(int axisIndex, ComputedBinningMode computedBinningMode) {
		axisComputedBinningModes.add(new AxisComputedBinningMode(axisIndex, computedBinningMode));
		sortedAxesIndices.add(axisIndex);
		return this;
	}

	/**
	 * Returns the field itself, so changes made by callers are seen by `get`, `getSafe` and
	 * `isEmpty`. They are not seen by the sorted index set.
	 */
	List<AxisComputedBinningMode> axisModes() {
		return axisComputedBinningModes;
	}

	public boolean isEmpty() {
		return axisComputedBinningModes.isEmpty();
	}

	Iterator<Integer> getDescendingAxesIndicesIterator() {
		return sortedAxesIndices.descendingIterator();
	}

	/**
	 * Throw exception if we did not find any computed binning mode of the axis
	 * 
	 * @return a computed binning mode
	 */
	public AxisComputedBinningMode get(int axisIndex) {
		Optional<AxisComputedBinningMode> result = getSafe(axisIndex);
		if (result.isPresent()) {
			return result.get();
		} else {
			throw new IllegalArgumentException(String.format("Could not find computed binning mode for axis index %s", axisIndex));
		}
	}
	
	/**
	 * Linear scan in insertion order. Returns an empty Optional when no pair has the index,
	 * including when nothing was added.
	 */
	public Optional<AxisComputedBinningMode> getSafe(int axisIndex) {
		for (AxisComputedBinningMode axisComputedBinningMode : axisComputedBinningModes) {
			if (axisComputedBinningMode.axisIndex == axisIndex) {
				return Optional.of(axisComputedBinningMode);
			}
		}
		return Optional.empty();
	}

	/**
	 * Pairs an axis index with its computed mode. The mode and bin count getters delegate to the
	 * wrapped `ComputedBinningMode`.
	 */
	public static class AxisComputedBinningMode {
		private int axisIndex;
		private ComputedBinningMode computedBinningMode;

		AxisComputedBinningMode(int axisIndex, ComputedBinningMode computedBinningMode) {
			this.axisIndex = axisIndex;
			this.computedBinningMode = computedBinningMode;
		}

		int getAxisIndex() {
			return axisIndex;
		}

		public DateAxisParams.BinningMode getMode() {
			return computedBinningMode.getMode();
		}

		public int getNumberOfBin() {
			return computedBinningMode.getNumberOfBin();
		}

	}
}
