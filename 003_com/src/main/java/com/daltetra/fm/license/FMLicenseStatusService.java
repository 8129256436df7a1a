/*
 * Turns a license into a LicensingStatus. A null license gives a status with no license. A license
 * that fails verification gives a status carrying the failure message. A verified license is
 * marked valid and filled from its content, sublicense and properties. It then goes through the
 * shared expiration and community checks, which work on that filled status.
 */
package com.daltetra.fm.license;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.license.LocalOnlyBackendLicenseStatusService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The status of a license given to the fleet manager: valid only when its signatures verify and it has not
 * expired, as the backend reads its own license.
 */
@Service
public class FMLicenseStatusService {

    public LicenseStatusService.LicensingStatus getLicensingStatus(License license) {
        LicenseStatusService.LicensingStatus ls = new LicenseStatusService.LicensingStatus();
        if (license == null) {
            ls.hasLicense = false;
            ls.invalidMessage = "No license found";
            return ls;
        }
        try {
            // Any exception thrown here is caught below and logged, so verification failures never
            // leave this method. The status is returned before valid is set to true and holds only
            // the exception's message.
            LicenseUtils.verify(license);
        } catch (Exception e) {
            logger.info("Validation failed", e);
            ls.invalidMessage = e.getMessage();
            return ls;
        }
        ls.valid = true;
        ls.licenseContent = JSON.deepCopy(license.content);
        ls.sublicense = license.sublicense;
        // Null properties become an empty Params, so readers of ls.properties need no null check.
        ls.properties = license.content.properties != null ? new Params(license.content.properties) : new Params();
        // These two checks come last and only run for a verified license. They receive a status
        // that is already valid and filled, so any change they make is final.
        LocalOnlyBackendLicenseStatusService.checkExpiration(ls);
        LocalOnlyBackendLicenseStatusService.checkCommunity(ls);
        return ls;
    }

    private static Logger logger = Logger.getLogger("dku.fm.licensing");
}
