/*
 * Turns a hook's failure report into a ValidationException message: the hook name, then its
 * message when that is not blank, then one line per field message.
 */
package com.daltetra.gh.core.services.logical_hooks;

import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LogicalHookException extends ValidationException {

	private static final long serialVersionUID = -8942156893880138902L;

	public LogicalHookException(String message, String hookName, Map<String, String> fieldMessages) {
		super(buildMessage(message, hookName, fieldMessages));
	}

	/**
	 * For example, hook "h" with a blank message and fields {f: bad} gives "Error executing hook
	 * h", a line break, then "f: bad" and a line break.
	 */
	private static String buildMessage(String message, String hookName, Map<String,String> fieldMessages) {
		StringBuilder sb = new StringBuilder();
		sb.append("Error executing hook ").append(hookName);
		if (StringUtils.isNotBlank(message)) {
			sb.append(": ").append(message);
		}
		if (fieldMessages != null && !fieldMessages.isEmpty()) {
			sb.append(System.lineSeparator());
			fieldMessages.forEach((fieldId, fieldMessage) -> {
				sb.append(fieldId).append(": ").append(fieldMessage).append(System.lineSeparator());
			});
		}
		return sb.toString();
	}
}
