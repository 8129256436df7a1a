/*
 * Base for actions run after a job that holds the project and job keys and autowires each instance
 * through SpringUtils on construction.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.server.SpringUtils;

public abstract class PostJobAction {
	protected final String projectKey;
	protected final String jobId;
	
	public PostJobAction(String projectKey, String jobId) {
		this.projectKey = projectKey;
		this.jobId = jobId;
		SpringUtils.getInstance().autowire(this);
	}

	public abstract void run() throws Exception;
	
}
