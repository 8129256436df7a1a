/*
 * Describes how to sample a dataset, as a method plus its record limit, ratio, seed and column,
 * and offers factories for a head sample and a full read.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.utils.JSON;

import javax.annotation.Nullable;

public class SamplingParam {
	public enum SamplingMethod {
		FULL(false), 
		HEAD_SEQUENTIAL(false), 
		TAIL_SEQUENTIAL(false), 
		RANDOM_FIXED_NB(false), 
		RANDOM_FIXED_RATIO(false), 
		/**
		 * Only the column-based, stratified, class-rebalance and column-ordered methods pass true
		 * here.
		 */
		COLUMN_BASED(true),
		STRATIFIED_TARGET_NB_EXACT(true), 
		STRATIFIED_TARGET_RATIO_EXACT(true),
		CLASS_REBALANCE_TARGET_NB_APPROX(true), 
		CLASS_REBALANCE_TARGET_RATIO_APPROX(true),
		RANDOM_FIXED_NB_EXACT(false), 
		RANDOM_FIXED_RATIO_EXACT(false),
		COLUMN_ORDERED(true);

		/** Whether the method reads the column named in SamplingParam.column */
		public final boolean needsColumn;

		SamplingMethod(boolean needsColumn) {
			this.needsColumn = needsColumn;
		}
	}
	
	public SamplingMethod samplingMethod = SamplingMethod.FULL;
	/**
	 * Defaults to -1, which newFull keeps and newHEADOnly replaces with 50000.
	 */
	public long maxRecords = -1;
	public double targetRatio = 0.02;
	/** Seed of the random sampling methods; null for a random seed */
	@Nullable public Long seed = null;
	@Nullable public String column = null;
	/** Sort direction of COLUMN_ORDERED */
	public boolean ascending;
	public long withinFirstN = -1;
	public long maxReadUncompressedBytes = -1;
	
	@Override
	public String toString() {
		return JSON.pretty(this);
	}
	
	/**
	 * Sets the sequential head method with maxRecords 50000; every other field keeps its default,
	 * so targetRatio stays 0.02 and seed null.
	 */
	public static SamplingParam newHEADOnly() {
		SamplingParam sp = new SamplingParam();
		sp.samplingMethod = SamplingMethod.HEAD_SEQUENTIAL;
		sp.maxRecords = 50000;
		return sp;
	}
	
	public static SamplingParam newFull() {
		SamplingParam sp = new SamplingParam();
		sp.samplingMethod = SamplingMethod.FULL;
		return sp;
	}
}
