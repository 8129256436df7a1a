/*
 * Records an installation's outcome: a success flag, the project key, and the error in both
 * serialized and plain-text form.
 */
package com.daltetra.dip.projects;

import com.daltetra.common.server.SerializedError;

public class InstallationResult {
	public boolean success;
	public String projectKey;
	
	public SerializedError installationError;
	public String errorMessage;
}
