/*
 * Declares how to fetch the licensing status and declares a no-argument, no-result failIfLocked
 * call. The status is a flat UI model holding license content, validity, expiry, trial and
 * community flags, instance details and user profiles. The constant is a property key string.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.utils.Params;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

public interface LicenseStatusService {
    
    @UIModel
    public static class LicensingStatus {
        public License.Content licenseContent;
        /**
         * Defaults to true, so a freshly built status reports a license until whoever fills it
         * clears this flag.
         */
        public boolean hasLicense = true;        
        public boolean valid;
        public boolean expired;

        public long expiresOn;
        public String invalidMessage;
        public String refreshStatusMessage; // Some wording to explain what's wrong with the attempt at refreshing the license

        public Params properties;
        
        public boolean ceEntrepriseTrial;
        public long ceEntrepriseTrialUntil;
        public boolean community;
        public boolean wasCEEntrepriseTrial;
        public String ceInstanceId;
        public String ceRegistrationEmail;
        
        public List<String> userProfiles = new ArrayList<String>();
    }
    
    public final static String PROP_COMMUNITY_TRIAL_UNTIL = "community.eeTrialUntil";
    
    public LicensingStatus getLicensingStatus();

    public void failIfLocked();
    
}
