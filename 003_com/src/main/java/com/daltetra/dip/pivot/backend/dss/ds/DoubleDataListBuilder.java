/*
 * Fills a DoubleDataList slot by slot through a running index, widening its max and min with each
 * stored value.
 */
package com.daltetra.dip.pivot.backend.dss.ds;

import com.daltetra.dip.pivot.backend.dss.DoubleDataList;

public class DoubleDataListBuilder {
    
    private DoubleDataList list;
    
    public DoubleDataListBuilder(int len) {
        list = new DoubleDataList(len);
    }

    public int idx;

    public void add(double data) {
        list.data[idx++] = data;
        if (data > list.max) {
            list.max = data;
        }
        if (data < list.min) {
            list.min = data;
        }
    }
    
    /**
     * Skips a slot unwritten, leaving it and the bounds unchanged.
     */
    public void addEmptyData() {
        idx++;
    }
    
    public DoubleDataList build() {
        return list;
    }

}
