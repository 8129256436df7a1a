package com.daltetra.dip.llm.governance;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseFeaturesStatusBuilder;
import com.daltetra.dip.util.AnyLoc;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LLMUsageControlService {

    @Autowired
    private LicenseStatusService licenseStatusService;

    /**
     * Reads the license status on every call, so each new enforcer reflects the current licensed
     * features. usedDataset may be null.
     */
    public LLMUsageEnforcer getEnforcer(AuthCtx user, EnrichedLLMStructuredRef llm,
                                        String contextProjectKey, @Nullable AnyLoc usedDataset) throws Exception {
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);
        return new LLMUsageEnforcer(user, llm, contextProjectKey, usedDataset, featuresStatus);
    }
}
