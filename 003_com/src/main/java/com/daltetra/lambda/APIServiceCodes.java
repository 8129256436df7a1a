/*
 * Enumerates API-service error codes for InfoMessage, each pairing a short title with a fixability
 * category. getCode returns the constant's own name, so renaming a constant changes the code
 * string that callers and stored messages see.
 */
package com.daltetra.lambda;

import com.daltetra.dip.coremodel.InfoMessage;

public enum APIServiceCodes implements InfoMessage.MessageCode {
	ERR_INFRASTRUCTURE_INVALID_CONFIG("Invalid infrastructure configuration", InfoMessage.FixabilityCategory.USER_CONFIG),
	ERR_ENDPOINT_INVALID_CONFIG("Invalid endpoint configuration", InfoMessage.FixabilityCategory.USER_CONFIG),
	ERR_API_SERVICE_PACKAGE_INVALID_ID("Invalid API service version ID", InfoMessage.FixabilityCategory.USER_CONFIG),
	ERR_API_SERVICE_INVALID_ID("Invalid API service ID", InfoMessage.FixabilityCategory.USER_CONFIG);

	private final String title;
	private final InfoMessage.FixabilityCategory fixability;

	/**
	 * @param title      Short human-readable description
	 * @param fixability Who is responsible for fixing this problem
	 */
	APIServiceCodes(String title, InfoMessage.FixabilityCategory fixability) {
		this.title = title;
		this.fixability = fixability;
	}

	@Override
	public String getCode() {
		// The constant name doubles as the code, e.g. ERR_API_SERVICE_INVALID_ID yields
		// "ERR_API_SERVICE_INVALID_ID".
		return name();
	}

	@Override
	public String getCodeTitle() {
		return title;
	}

	public InfoMessage.FixabilityCategory getFixability() {
		return fixability;
	}
}
