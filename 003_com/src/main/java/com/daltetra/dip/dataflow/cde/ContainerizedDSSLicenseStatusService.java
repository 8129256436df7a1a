/*
 * Licensing status holder for the containerized engine: it returns whatever was last set, or null
 * before any set. failIfLocked always throws NotImplementedException.
 */
package com.daltetra.dip.dataflow.cde;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.utils.NotImplementedException;

public class ContainerizedDSSLicenseStatusService implements LicenseStatusService {


    private LicenseStatusService.LicensingStatus licensingStatus;

    public void setLicensingStatus(LicenseStatusService.LicensingStatus licensingStatus) {
        this.licensingStatus = licensingStatus;
    }

    @Override
    public LicenseStatusService.LicensingStatus getLicensingStatus() {
        return this.licensingStatus;
    }

    @Override
    public void failIfLocked() {
        throw new NotImplementedException();
    }
}
