/*
 * Builds a licensing status from the license JSON under the application base folder, re-parsing it
 * only when the file's modification time changes. The status is marked valid after verification,
 * may then lose validity in the expiration and node checks, and may switch to an enterprise trial
 * in the community check. Licensed profile names are added last.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.services.licensing.LicenseLimitsParser;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.ExpireUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** ONLY handles local files, without any refreshing needed */
public class LocalOnlyBackendLicenseStatusService implements  LicenseStatusService {

    /**
     * Last parsed license, reused while the file timestamp equals cachedTS; both are written in
     * getLocalFile, which getLicensingStatus calls under the instance lock.
     */
    private License cachedLicense;
    private long cachedTS;

    @Override
    public synchronized LicensingStatus getLicensingStatus() {
        return getLocalFile();
    }

    protected LicensingStatus getLocalFile() {
        try(DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("services.licenses.getLocalFile")) {
            LicensingStatus ls = new LicensingStatus();

            File f = new File(ApplicationConfigurator.getBaseFolderF(), "config/license.json");
            if (!f.isFile()) {
                ls.hasLicense = false;
                ls.invalidMessage = "No license found";
                return ls;
            }

            long ts = f.lastModified();
            // A parse failure leaves cachedTS unchanged, so the next call retries the file; that
            // call's status is returned with valid still false.
            if (ts != cachedTS) {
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
                // Signature verification runs only when the DKU_HA_LICENSE environment variable is
                // unset; otherwise the license is marked valid without it.
                if (System.getenv("DKU_HA_LICENSE") == null) {
                    LicenseUtils.verify(cachedLicense);
                }
                ls.valid = true;
            } catch (Exception e) {
                logger.info("Validation failed", e);
                ls.invalidMessage = e.getMessage();
            }

            ls.licenseContent = (License.Content) JSON.deepCopy(cachedLicense.content);

            // A license without properties gets an empty Params, so later getParam calls need no
            // null check.
            if (ls.licenseContent.properties != null) {
                ls.properties = new Params(ls.licenseContent.properties);
            } else {
                ls.properties = new Params();
            }

            // Expiration and node checks can still clear valid after verification; checkCommunity
            // reads the properties set just above.
            checkExpiration(ls);
            checkNodeLocking(ls);
            checkCommunity(ls);

            // Set a fake LicenseLimitsStatus for listing user profiles.
            LimitsStatusComputer.LicenseLimitsStatus fakeLimitsStatusForListingProfiles = new LimitsStatusComputer.LicenseLimitsStatus();
            // A throwaway limits status only collects the licensed profiles, and just their names
            // are kept.
            LicenseLimitsParser.parseLicensedProfiles(ls, fakeLimitsStatusForListingProfiles);
            ls.userProfiles = Lists.newArrayList(fakeLimitsStatusForListingProfiles.licensedProfiles.keySet());
            return ls;
        }
    }

    /**
     * For a community license, a community.eeTrialUntil date later than now turns the status into
     * an enterprise trial, while a past date only records that a trial existed. A blank value or a
     * parse error leaves plain community status.
     */
    public static void checkCommunity(LicensingStatus ls) {
        boolean isCommunityLicense = "true".equals(ls.licenseContent.communityEdition);
        if (isCommunityLicense) {
            ls.community = true;
            ls.ceInstanceId = ls.licenseContent.instanceId;
            ls.ceRegistrationEmail = ls.licenseContent.licensee.email;
            String ceTrialUntil = ls.properties.getParam("community.eeTrialUntil", null);
            try {
                if (!StringUtils.isBlank(ceTrialUntil)) {
                    Date endOfTrial = ExpireUtils.parseStrAsExpires(ceTrialUntil);
                    Date now = new Date();
                    if (endOfTrial.after(now)) {
                        ls.community = false;
                        ls.ceEntrepriseTrial = true;
                        ls.ceEntrepriseTrialUntil = endOfTrial.getTime();
                    } else {
                        ls.wasCEEntrepriseTrial = true;
                    }
                }
            } catch (Exception e) {
                logger.warn("Bad license trial data", e);
            }
        }
    }

    /**
     * The license is failed only when node verification returns false; an exception during the
     * check leaves validity as it was.
     */
    protected void checkNodeLocking(LicensingStatus ls) {
        if (ls.licenseContent.allowedNodes != null) {
            try {
                if (!LicenseUtils.verifyNode(ls.licenseContent.allowedNodes)) {
                    ls.valid = false;
                    ls.invalidMessage = "Your license is not authorized on this node";
                }
            } catch (Exception e) {
                // We allow for broken node locking in this case.
            }
        }
    }

    /**
     * expiresOn is parsed in basic ISO date form (year, month and day digits, no separators). Past
     * that instant the license is flagged expired but stays valid during a grace of 7 × 24 × 3600
     * × 1000 = 604,800,000 ms; being expired by eight days makes it invalid.
     */
    public static void checkExpiration(LicensingStatus ls) {
        if (ls.licenseContent.expiresOn != null) {
            long now = System.currentTimeMillis();
            ls.expiresOn = ISODateTimeFormat.basicDate().parseMillis(ls.licenseContent.expiresOn);
            if (now > ls.expiresOn) {
                ls.expired = true;
                if (now - ls.expiresOn > 7 * 24 * 3600 * 1000) {
                    ls.valid = false;
                    ls.invalidMessage = "License has expired";
                }
            }
        }
    }

    /**
     * Each call re-reads status, so a replaced license file takes effect at the next check.
     */
    @Override
    public void failIfLocked() {
        if (!getLicensingStatus().valid) {
            throw new SecurityException("License error. Action denied");
        }
    }

    private static org.apache.log4j.Logger logger = Logger.getLogger("dku.licensing");
}
