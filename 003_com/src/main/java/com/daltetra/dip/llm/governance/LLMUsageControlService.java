/*
 * Builds an LLMUsageEnforcer for one user, LLM, project key and dataset. It gives the enforcer the
 * license feature status worked out at that moment, and the enforcer uses that status to decide
 * whether license-gated detectors may be created.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus;
import com.daltetra.dip.server.services.licensing.LicenseFeaturesStatusBuilder;
import com.daltetra.dip.util.AnyLoc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LLMUsageControlService {

	@Autowired private LicenseStatusService licenseStatusService;

	public LLMUsageEnforcer getEnforcer(
			AuthCtx user, 
			EnrichedLLMStructuredRef llm,
			String contextProjectKey, 
			AnyLoc usedDataset) throws Exception {
		
		// The licensing status is read again on every call, so each new enforcer reflects the
		// license as it stands when it is built.
		LicensingStatus ls = licenseStatusService.getLicensingStatus();
		LicenseFeaturesStatus featuresStatus = LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);
		
		return new LLMUsageEnforcer(user, llm, contextProjectKey, usedDataset, featuresStatus);
	}

}
