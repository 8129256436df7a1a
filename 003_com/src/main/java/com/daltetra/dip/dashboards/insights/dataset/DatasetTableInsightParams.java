/*
 * Dataset-source params extended with a shaker script, which defaults to a newly constructed
 * script rather than null.
 */
package com.daltetra.dip.dashboards.insights.dataset;

import com.daltetra.dip.dashboards.insights.chart.DatasetSourceParams;
import com.daltetra.dip.shaker.model.SerializedShakerScript;

public class DatasetTableInsightParams extends DatasetSourceParams {
    public SerializedShakerScript shakerScript = new SerializedShakerScript();
}
