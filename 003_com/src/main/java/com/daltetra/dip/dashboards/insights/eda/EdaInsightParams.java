/*
 * Parameters of an EDA insight; the handler hashes their JSON to tell whether a cached card result
 * is still current.
 */
package com.daltetra.dip.dashboards.insights.eda;

import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.eda.compute.sampling.DataSpec;
import com.daltetra.dip.eda.worksheets.cards.Card;

public class EdaInsightParams implements InsightParams {
    public Card card;
    public DataSpec dataSpec;
    public boolean isSampleWholeDataset = false;
}
