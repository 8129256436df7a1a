/*
 * Spring service that stamps gateway requests with context. fillInstanceContext copies the
 * license, instance, node, install and version identifiers. fillRequestContext does that and then
 * adds the calling user's hashed login, profile and trial flag, read inside a read transaction.
 */
package com.daltetra.dip.server.cobuild.runtime.gateway;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.aigateway.RequestWithInstanceContextFields;
import com.daltetra.dip.server.aigateway.RequestWithRequestContextFields;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildRequestsService {
    @Autowired
    private LicenseStatusService licenseStatusService;

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private TransactionService transactionService;

    public void fillInstanceContext(RequestWithInstanceContextFields req) {
        var content = licenseStatusService.getLicensingStatus().licenseContent;

        req.licenseKind = content.licenseKind;
        req.licenseId = content.licenseId;
        req.licenseInstanceId = content.instanceId;

        req.dipInstanceId = ApplicationConfigurator.dipInstanceId();
        req.nodeType = String.valueOf(ApplicationConfigurator.getNodeType());
        req.installId = ApplicationConfigurator.getInstallId();
        req.dssVersion = DKUApp.getDSSVersion().product_version;
    }

    public void fillRequestContext(RequestWithRequestContextFields req, AuthCtx authCtx) {
        fillInstanceContext(req);

        // Reuses an open transaction or begins a read one, which is closed when the block exits.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            var u = usersDAO.getMandatoryUnsafe(authCtx.getAssociatedDSSUserMand());
            var gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            var tts = UsersService.computeTrialStatusAndResultingUserProfile(gs, u);

            // The login is only sent hashed
            req.userLogin = hashUserLogin(u.login);
            req.userProfile = tts.second;
            // True only when a trial exists and is valid, so an expired trial gives false.
            req.isTrialUser = tts.first.exists && tts.first.valid;
        } catch (IOException | DKUSecurityException e) {
            // Checked lookup and security failures are rethrown unchecked, so callers such as the
            // request factory need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Lowercasing with Locale.ENGLISH makes "Alice" and "alice" give the same MD5 hex digest,
     * whatever the default locale is.
     */
    public static String hashUserLogin(String login) {
        return DigestUtils.md5Hex(login.toLowerCase(Locale.ENGLISH));
    }
}
