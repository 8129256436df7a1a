/*
 * Message codes for system monitoring, with a single code reporting that nvidia-smi could not be
 * found, classed as admin troubleshooting.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum SystemMonitoringCodes implements MessageCode {

	NVIDIA_SMI_NOT_FOUND("Couldn't find nvidia-smi utility", FixabilityCategory.ADMIN_TROUBLESHOOTING),
	
	;

	private final String title;
	private final FixabilityCategory fixability;
	
	SystemMonitoringCodes(String title, FixabilityCategory fixability) {
		this.title = title;
		this.fixability = fixability;
	}
	
	@Override
	public String getCode() {
		return this.name();
	}


	@Override
	public String getCodeTitle() {
		return title;
	}


	public FixabilityCategory getFixability() {
		return fixability;
	}
	
	
}
