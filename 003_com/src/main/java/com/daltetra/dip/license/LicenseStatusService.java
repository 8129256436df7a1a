/*
 * Defines a source of the current licensing state as a mutable, UI-exported snapshot plus a lock
 * check. Callers get a LicensingStatus from getLicensingStatus and read its public fields
 * directly; getLicenceIdOrNull builds on that call to pull out the license identifier.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.utils.Params;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface LicenseStatusService {

    public String PROP_COMMUNITY_TRIAL_UNTIL = "community.eeTrialUntil";

    @UIModel
    public static class LicensingStatus {
        public License.@Nullable Content licenseContent;
        public @Nullable JsonObject sublicense;
        /**
         * Starts true, unlike the other flags, which default to false, so a fresh status reports a
         * license until an implementation clears it.
         */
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

    LicensingStatus getLicensingStatus();

    /**
     * Yields null when either the status or its license content is null, so callers need not check
     * both.
     */
    default String getLicenceIdOrNull() {
        LicensingStatus ls = getLicensingStatus();
        return ls != null && ls.licenseContent != null ? ls.licenseContent.licenseId : null;
    }

    void failIfLocked();

}
