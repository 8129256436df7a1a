/*
 * Fills a LongDataList slot by slot, each add writing at the private index and widening max and
 * min.
 */
package com.daltetra.dip.pivot.backend.dss.ds;

import com.daltetra.dip.pivot.backend.dss.LongDataList;

public class LongDataListBuilder {
	
	private LongDataList list;
	private int idx;
	
	public LongDataListBuilder(int len) {
		list = new LongDataList(len);
	}
	
	public void add(long data) {
		list.data[idx++] = data;
		if (data > list.max) {
			list.max = data;
		}
		if (data < list.min) {
			list.min = data;
		}
	}
	
	public void addEmptyData() {
	    idx++;
	}
	
	/**
	 * Hands out the builder's own list; later adds still change it.
	 */
	public LongDataList build() {
		return list;
	}
}
