/*
 * Returns the common charsets from FormatFactory, so the order of the list is FormatFactory's
 * ranking order.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.formats.FormatFactory;

public class DatasetCommonCharsets implements AbstractStaticData {

    @Override
    public String getKey() {
        return "datasetCommonCharsets";
    }

    @Override
    public Object getData() {
        return FormatFactory.getCommonCharsetsInRankingOrder();
    }

}
