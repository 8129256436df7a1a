/*
 * Reports the license status for the backend, choosing its source from the licensing mode. In
 * connected on-premise mode a background thread keeps config/license.json fresh from the remote
 * license service, and status reads parse that file. In SaaS mode the license comes from the SaaS
 * instance service and is cached for an hour. In disconnected mode the work goes to the inherited
 * getLocalFile. The connected and SaaS paths share cachedLicense and cachedTS, and the refresh and
 * status methods are synchronized on the instance so the thread and callers never interleave.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.server.services.licensing.RemoteLicenseService;
import com.daltetra.dip.server.services.licensing.SAASInstanceService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;

import jakarta.annotation.PostConstruct;

import java.io.File;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendLicenseStatusService extends LocalOnlyBackendLicenseStatusService {
    /**
     * Holds the last license that was parsed or fetched; null forces the SaaS path to fetch again.
     */
    private License cachedLicense;
    /**
     * In connected mode this holds the license file's lastModified value; in SaaS mode it holds
     * the time of the last fetch in milliseconds.
     */
    private long cachedTS;

    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    public static final long SAAS_LICENSE_CACHE_TIME = 60 * 60 * 1000L; // look for a new license status only every hour for SAAS instances

    @Autowired
    private SAASInstanceService saasIService;

    @Autowired
    private RemoteLicenseService remoteLicenseService;

    @PostConstruct
    public void start() {
        logger.debug("Init License service");
        // Only connected mode starts a refresh thread; SAAS falls through to the same break as
        // NONE and disconnected.
        switch(ApplicationConfigurator.getLicensingMode()) {
            case ON_PREMISE_CONNECTED:
                new ConnectedRefreshThread().start();
                break;
            case SAAS:

            case NONE:
            case ON_PREMISE_DISCONNECTED:
                break;
        }
        logger.debug("Done init License service");
    }

    /**
     * Loops forever, checking the status once a minute; any exception is logged and the loop goes
     * on.
     */
    class ConnectedRefreshThread extends Thread {
        @Override
        public void run() {
            while(true) {
                try {
                    LicensingStatus ls = getLicensingStatus();
                    // 15 * 24 * 3600 * 1000 = 1,296,000,000 ms, so a license that expires within
                    // 15 days is refreshed early; an expiresOn of 0 or less skips the date test.
                    long refreshIfExpiresBefore = System.currentTimeMillis() + 15 * 24 * 3600 * 1000L;
                    if (!ls.valid || ls.expired || (ls.expiresOn > 0 && ls.expiresOn < refreshIfExpiresBefore)) {
                        logger.info("Need to refresh the license");
                        refreshLicenseNow();
                    } else {
                        logger.info("Don't need to refresh the license");
                    }
                } catch(Exception e) {
                    logger.error("Refresh thread error", e);
                }
                // The sleep also runs after a failure, so a failing refresh is retried about once
                // a minute.
                DKUtils.unsafeSleep(60 * 1000L);
            }
        }
    }

    /**
     * On success this writes license.json and removes the status file; on failure it writes the
     * error into the status file, which getConnected returns as refreshStatusMessage.
     */
    protected synchronized void refreshLicenseNow() {
        try {
            License lic = remoteLicenseService.getLicense();
            JSON.prettyToFile(lic, ApplicationConfigurator.getFile("config/license.json"));
            // Removing the file clears a message left by an earlier failed refresh.
            DKUFileUtils.forceDelete(ApplicationConfigurator.getFile("config/license-status.txt"));
        } catch(Exception e) {
            logger.error("Failed to refresh license", e);
            try {
                DKUFileUtils.writeFileUTF8(ApplicationConfigurator.getFile("config/license-status.txt"), "Failed to refresh license : " + e.getMessage());
            } catch(Exception e2) {
                logger.error("And also failed to report it", e2);
            }
        }
    }

    @Override
    public synchronized LicensingStatus getLicensingStatus() {
        // NONE mode throws an Error, so callers must not ask for a status in that mode.
        switch(ApplicationConfigurator.getLicensingMode()) {
            case ON_PREMISE_CONNECTED:
                return getConnected();
            case SAAS:
                return getSAAS();
            case ON_PREMISE_DISCONNECTED:
                return getLocalFile();
            case NONE:
                throw new Error("unreachable");
            default: throw new Error();
        }
    }

    private LicensingStatus getSAAS() {
        LicensingStatus ls = new LicensingStatus();
        // Fetches when nothing is cached or the cache is older than an hour; a failed fetch leaves
        // cachedTS unchanged, so the next call tries again.
        if ((cachedLicense == null)
                || System.currentTimeMillis() - cachedTS > SAAS_LICENSE_CACHE_TIME) {
            logger.info("Need to refresh cached license status");

            try {
                cachedLicense = saasIService.getLicense();
                cachedTS = System.currentTimeMillis();
            } catch (Exception e) {
                logger.error("Failed to get license from SAAS Service", e);
                ls.hasLicense = false;
                ls.invalidMessage = "Failed to retrieve license details. Please contact Daltetra.";
                return ls;
            }

        }
        try {
            // verify signals an invalid license by throwing, and its message becomes
            // invalidMessage.
            LicenseUtils.verify(cachedLicense);
            ls.valid = true;
        } catch (Exception e) {
            logger.info("Validation failed", e);
            ls.invalidMessage = e.getMessage();
            return ls;
        }
        // The deep copy keeps callers who change licenseContent from altering the cached license.
        ls.licenseContent = JSON.deepCopy(cachedLicense.content);
        ls.sublicense = cachedLicense.sublicense;
        if (ls.licenseContent.properties != null) {
            ls.properties = new Params(ls.licenseContent.properties);
        } else {
            ls.properties = new Params();
        }
        checkExpiration(ls);
        // Dropping an expired license makes the next call fetch again at once instead of after the
        // hour.
        if (ls.expired) {
            cachedLicense = null;
        }
        return ls;
    }

    private LicensingStatus getConnected() {
        LicensingStatus ls = new LicensingStatus();

        File f = new File(ApplicationConfigurator.getBaseFolderF(), "config/license.json");
        // When the file is missing, the license is fetched on the calling thread, under this
        // object's lock.
        if (!f.isFile()) {
            refreshLicenseNow();
        }

        File statusFile = new File(ApplicationConfigurator.getBaseFolderF(), "config/license-status.txt");
        if (statusFile.exists()) {
            try {
                ls.refreshStatusMessage = DKUFileUtils.readFileToStringUTF8(statusFile);
            } catch (Exception e) {
                logger.error("Failed to read status message", e);
            }
        }

        /*
         * Try to read the license file. It might not exist or the object cache may be obsolete if
         * it doesn't exist, or if a new file was saved.
         */
        if(!f.isFile()) {
            ls.invalidMessage = "This Studio does not have a license.";
            return ls;
        }
        // The file is parsed again only when its modification time changes, for example after the
        // refresh thread writes a new license. A parse failure leaves cachedTS unchanged, so the
        // next call tries again.
        long ts = f.lastModified();
        if(ts != cachedTS) {
            try {
                cachedLicense = JSON.parseFile(f, License.class);
                cachedTS = ts;
            } catch (Exception e) {
                logger.warn("Failed to read license file", e);
                ls.invalidMessage = "Failed to parse license file. Please check logs.";
                return ls;
            }
        }


        try {
            LicenseUtils.verify(cachedLicense);
            ls.valid = true;
        } catch(Exception e) {
            logger.info("Validation failed", e);
            ls.invalidMessage = e.getMessage();
            return ls;
        }
        ls.licenseContent = JSON.deepCopy(cachedLicense.content);
        ls.sublicense = cachedLicense.sublicense;
        if (ls.licenseContent.properties != null) {
            ls.properties = new Params(ls.licenseContent.properties);
        } else {
            ls.properties = new Params();
        }
        checkExpiration(ls);
        // Node locking is checked only on this connected path, not for SaaS.
        checkNodeLocking(ls);
        return ls;
    }

    private static Logger logger = Logger.getLogger("dku.licensing");


}
