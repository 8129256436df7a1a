/*
 * Holds a fixed-length long array with bound fields and a null flag; nonNullCounts stays null
 * until initNonNullCountsList runs.
 */
package com.daltetra.dip.pivot.backend.dss;

public class LongDataList {
	
	public LongDataList(int len) {
		this.len = len;
		this.data = new long[len];
	}
	
	public static LongDataList createNoMinMax(int len) {
		LongDataList ldl = new LongDataList(len);
		ldl.min = null;
		ldl.max = null;
		return ldl;
	}
	
	public int len;
	public long[] data;
	/**
	 * Bounds start at the opposite extremes of long; createNoMinMax sets both to null instead.
	 */
	public Long min = Long.MAX_VALUE;
	public Long max = Long.MIN_VALUE;
	public boolean hasNullValues = false;
	public long[] nonNullCounts;

	public void initNonNullCountsList() {
		nonNullCounts = new long[len];
	}
}
