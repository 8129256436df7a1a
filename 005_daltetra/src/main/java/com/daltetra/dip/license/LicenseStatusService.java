/*
 * Exposes the current licensing status as a mutable data holder. Two helpers read it and tolerate
 * nulls: one tests whether the license properties set agentManagementAccountingMode to FIXED, and
 * the other extracts the license id. failIfLocked is left to implementations.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.utils.Params;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface LicenseStatusService {

    String PROP_COMMUNITY_TRIAL_UNTIL = "community.eeTrialUntil";

    /**
     * Public fields filled by implementations. hasLicense defaults to true and userProfiles to an
     * empty list, so those two are never null on a fresh instance.
     */
    @UIModel
    public static class LicensingStatus {
        public License.@Nullable Content licenseContent;
        public @Nullable JsonObject sublicense;
        public boolean hasLicense = true;
        public boolean valid;
        public boolean expired;
        public long expiresOn;
        public @Nullable String invalidMessage;
        public @Nullable String refreshStatusMessage;
        public @Nullable Params properties;
        public boolean ceEntrepriseTrial;
        public long ceEntrepriseTrialUntil;
        public boolean community;
        public boolean wasCEEntrepriseTrial;
        public @Nullable String ceInstanceId;
        public @Nullable String ceRegistrationEmail;
        public boolean trialsExplicitlyEnabled;
        public List<String> userProfiles = new ArrayList<>();
        public @Nullable String fallbackProfile;
    }

    /**
     * Returns false for a null status, null properties, a missing parameter, or any value other
     * than exactly FIXED, compared case-sensitively.
     */
    public static boolean isAgentManagementFixedAccountingMode(LicenseStatusService.LicensingStatus status) {
        return  status != null && status.properties != null && "FIXED".equals(status.properties.getParam("agentManagementAccountingMode", null));
    }

    LicenseStatusService.LicensingStatus getLicensingStatus();

    /**
     * Returns null when there is no status or no license content.
     */
    default public String getLicenceIdOrNull() {
        LicensingStatus ls = getLicensingStatus();
        return ls != null && ls.licenseContent != null ? ls.licenseContent.licenseId : null;
    }
    
    void failIfLocked();
}
