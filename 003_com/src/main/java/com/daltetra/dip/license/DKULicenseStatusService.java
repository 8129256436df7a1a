/*
 * Gets the licensing status from the local backend through a privileged intercom POST and keeps
 * the first successful answer for the life of the instance. failIfLocked builds on it and denies
 * the action when that status is not valid.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.google.gson.JsonObject;

import org.apache.log4j.Logger;

public class DKULicenseStatusService implements LicenseStatusService {
    private LicensingStatus cachedLicense;
    @Override
    public synchronized LicensingStatus getLicensingStatus() {
        // Once a status is cached it is never fetched again; a failed call caches nothing, so the
        // next call retries.
        if (cachedLicense != null) return cachedLicense;
        try (LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient()) {
            cachedLicense = apiClient.postObject("/dip/api/intercom/get-licensing-status", LicensingStatus.class, new JsonObject());
            return cachedLicense;
        } catch(Exception e) {
            logger.warn("Could not retrieve license details", e);
            throw new RuntimeException("Could not retrieve license details", e);
        }
    }

    @Override
    public void failIfLocked() {
        LicensingStatus ls = getLicensingStatus();
        if (!ls.valid) throw new SecurityException("License error. Action denied");
    }

    private static Logger logger = Logger.getLogger("dku.licensing");
}
