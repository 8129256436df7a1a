/*
 * Kernel reply to one hook run; artifact holds the changed artifact as JSON text, or null.
 */
package com.daltetra.gh.core.services.logical_hooks;

import java.util.List;
import java.util.Map;

public class LogicalHookResponse {

	public String artifact;

	public LogicalHookStatus status;

	public String message;

	public Map<String,String> fieldMessages;

	public List<String> artifactIdsToUpdate;
}
