/*
 * Defines the contract for reading the current licensing state. A nested data class carries the
 * full status. A default method pulls the license id out of that status and returns null when the
 * status or its content is missing.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.utils.Params;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public interface LicenseStatusService {

    /**
     * Property key, presumably looked up in LicensingStatus.properties.
     */
    public static final String PROP_COMMUNITY_TRIAL_UNTIL = "community.eeTrialUntil";
    @UIModel
    public static class LicensingStatus {
        public License.Content licenseContent;
        public JsonObject sublicense;
        /**
         * Defaults to true; an instance must set it to false explicitly.
         */
        public boolean hasLicense = true;
        public boolean valid;
        public boolean expired;
        public long expiresOn;
        public String invalidMessage;
        public String refreshStatusMessage;
        public Params properties;
        public boolean ceEntrepriseTrial;
        public long ceEntrepriseTrialUntil;
        public boolean community;
        public boolean wasCEEntrepriseTrial;
        public String ceInstanceId;
        public String ceRegistrationEmail;
        public boolean trialsExplicitlyEnabled;
        /**
         * Starts as an empty list, never null, for new instances.
         */
        public List<String> userProfiles = new ArrayList<>();
        public String fallbackProfile;
    }

    LicensingStatus getLicensingStatus();

    default String getLicenceIdOrNull() {
        LicensingStatus ls = getLicensingStatus();

        // Gives null, not an exception, when either the status or its license content is null.
        return ls != null && ls.licenseContent != null ? ls.licenseContent.licenseId : null;
    }

    void failIfLocked();
}
