/*
 * Outcome of creating tests from a dataset: the ids of the created tests and an error message
 * field.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
@PartOfPublicAPI
public class AgentReviewCreateTestsFromDatasetResult {
    public List<String> createdTestIds;
    public String error;
}
