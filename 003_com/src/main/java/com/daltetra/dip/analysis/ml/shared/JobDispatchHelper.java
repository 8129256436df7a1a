/*
 * Provides one helper method that receives a work set, a blocking queue and a list of training
 * threads, and returns nothing.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.model.core.WorkSet;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class JobDispatchHelper {
	
	/**
	 * The wildcards let callers pass a queue of any element type and a list of any PRNSTrainThread
	 * subtype.
	 */
	public void dispatchAndJoin(WorkSet ws, LinkedBlockingQueue<?> q, List<? extends PRNSTrainThread> threadsList) {
		
	}

}
