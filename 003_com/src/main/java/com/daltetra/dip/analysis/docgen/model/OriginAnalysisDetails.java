/*
 * Finds the analysis a model id belongs to and exposes that analysis's id, ML task id and session
 * id. An id of type ANALYSIS is used as given. Any other type is looked up through the ML task,
 * and the fullModelId of the details' smOrigin is parsed and used instead.
 */
package com.daltetra.dip.analysis.docgen.model;

import com.daltetra.dip.analysis.docgen.helpers.ModelDetailsBaseUtil;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;

import java.io.IOException;

import org.apache.log4j.Logger;

public class OriginAnalysisDetails {

	public final String analysisId;
	public final String mlTaskId;
	public final String sessionId;
	public FullModelId fmi;

	public OriginAnalysisDetails(FullModelId fmi, MLTask mlTask) throws IOException {
		if (fmi.getType() == FullModelId.Type.ANALYSIS) {
			this.fmi = fmi;
		} else {
			ModelDetailsBase modelDetailsBase;

			try {
				modelDetailsBase = ModelDetailsBaseUtil.getModel(mlTask, fmi);
			} catch (IOException e) {
				// Logs and rethrows, so the constructor fails with the original IOException.
				logger.warn("Unable to get the details from fullModelId");
				throw e;
			}
			String smOriginFmi = modelDetailsBase.smOrigin.fullModelId;
			this.fmi = FullModelId.parse(smOriginFmi);
		}
		// Reads from this.fmi, so both branches fill these fields the same way.
		this.analysisId = this.fmi.getTaskLoc().analysisId;
		this.mlTaskId = this.fmi.getTaskLoc().mlTaskId;
		this.sessionId = this.fmi.getSessionId();
	}

	private static Logger logger = Logger.getLogger("dku.analysis.docgen");

}
