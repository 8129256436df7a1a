/*
 * Message codes for API-node service errors, each with a display title and a fixability category
 * that mark them as API-call problems.
 */
package com.daltetra.lambda;

import com.daltetra.dip.coremodel.InfoMessage;

public enum LambdaAPICodes implements InfoMessage.MessageCode {
    ERR_APINODE_BAD_SERVICE_CREATION_CALL("Bad service creation call", InfoMessage.FixabilityCategory.API_CALL),
    ERR_APINODE_SERVICE_UNKNOWN("Unknown API service", InfoMessage.FixabilityCategory.API_CALL);
    
	
	LambdaAPICodes(String title, InfoMessage.FixabilityCategory fixability) {
		this.title = title;
        this.fixability = fixability;
	}
	
	/**
	 * The code string is the constant's name, so renaming a constant changes the code that callers
	 * see.
	 */
	public String getCode() {
		return name();
	}

	public String getCodeTitle() {
		return title;
	}
	
	public InfoMessage.FixabilityCategory getFixability() {
		return fixability;
	}

	private final String title;
	private final InfoMessage.FixabilityCategory fixability;
}
