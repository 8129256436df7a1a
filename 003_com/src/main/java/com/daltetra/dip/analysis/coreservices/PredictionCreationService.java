/*
 * Lists column names from the cached, unfiltered analysis table that AnalysisDataService builds
 * for the given parameters and user.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.server.MemScriptRunner;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PredictionCreationService {
	@Autowired private AnalysisDataService dataService;
	
	/**
	 * Every column is returned, in the table's column order, with no check on type or content; no
	 * transaction is opened here.
	 */
	public List<String> listPredictableColumns_NT(AnalysisCoreParams acp, AuthCtx user) throws Exception {		
		MemScriptRunner.TableWithReport twr = dataService.getCachedUnfiltered_NOTRANSACTION(acp, user);

		List<String> ret = new ArrayList<String>();

		for (Column c : twr.table.columns()) {
			ret.add(c.getName());
		}

		return ret;
	}
	
	
	private static Logger logger = Logger.getLogger("dku.analysis.prediction");
}
