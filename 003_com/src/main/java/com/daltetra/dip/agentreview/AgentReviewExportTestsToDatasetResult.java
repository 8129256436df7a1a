/*
 * Outcome of exporting tests to a dataset: the count of tests exported and an error message field.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public class AgentReviewExportTestsToDatasetResult {
    public long exportedTestCount;
    public String error;
}
