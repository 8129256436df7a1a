/*
 * Holds the settings for a dataset of metrics or check results: which view to read, how wide the
 * retrieval scope is, and the target name, partition and filter, plus a test of whether a saved
 * dataset's links differ.
 */
package com.daltetra.dip.datasets.jobsdb;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetHandler;

import org.apache.commons.lang.StringUtils;

public class JobsdbDatasetParams implements DatasetHandler.DatasetParams, DatasetHandler.SoftLinkGeneratingDatasetParams {

	private static final long serialVersionUID = 1L;
	
    public enum View {
    	METRICS_HISTORY,
    	METRICS_LAST,
    	CHECKS_HISTORY,
    	CHECKS_LAST
    }
    
    public enum RetrievalScope {
    	SINGLE_OBJECT,
    	PROJECT,
    	PROJECT_WHOLE,
    	INSTANCE
    }
    
    public View view = View.METRICS_HISTORY;
    
    public RetrievalScope scope = RetrievalScope.SINGLE_OBJECT;
    public String smartName;
    public String partition;
    
    public String filter;

    @Override
    public boolean isNotReadyIfEmpty() {
        return false;
    }
    
    @Override
    public String getConnection() {
        return null;
    }

    @Override
    public boolean linksChanged(SerializedDataset preExisting) {
        JobsdbDatasetParams preExistingParams = preExisting.getParamsAs(getClass());
        if (preExistingParams.scope != this.scope) {
            return true;
        }
        // StringUtils.equals treats two nulls as equal, so an unset name on both sides is no
        // change.
        if (!StringUtils.equals(this.smartName, preExistingParams.smartName)) {
        	return true;
        }
        return false;
    }
    
}
