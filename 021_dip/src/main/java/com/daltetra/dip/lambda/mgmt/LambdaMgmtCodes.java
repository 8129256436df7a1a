/*
 * Message codes for building API-node endpoints and for scoring compatibility, each pairing a
 * display title with a fixability category.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.coremodel.InfoMessage;

public enum LambdaMgmtCodes implements InfoMessage.MessageCode {

	ERR_APINODE_BUILDING_ENDPOINT("Unexpected error when building endpoint", InfoMessage.FixabilityCategory.UNKNOWN),

	ERR_APINODE_NOT_COMPATIBLE("Model not compatible with the API node", InfoMessage.FixabilityCategory.IRRELEVANT),

	WARN_APINODE_JAVA_SCORING_NOT_AVAILABLE("Java scoring not available", InfoMessage.FixabilityCategory.IRRELEVANT),

	WARN_APINODE_JAVA_SCORING_NOT_COMPATIBLE("Java scoring not compatible, Python scoring used", InfoMessage.FixabilityCategory.IRRELEVANT);

	private final String title;

	private final InfoMessage.FixabilityCategory fixability;

	private LambdaMgmtCodes(String title, InfoMessage.FixabilityCategory fixability) {
		this.title = title;
		this.fixability = fixability;
	}

	@Override
	public String getCode() {
		// The code string is the constant's own name, so renaming a constant changes the code
		// reported in every message that uses it.
		return name();
	}

	@Override
	public String getCodeTitle() {
		return title;
	}

	@Override
	public InfoMessage.FixabilityCategory getFixability() {
		return fixability;
	}

}
