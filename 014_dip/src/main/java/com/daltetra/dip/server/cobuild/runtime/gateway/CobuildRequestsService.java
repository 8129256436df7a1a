/*
 * Fills the instance and caller fields that gateway requests carry. fillInstanceContext copies
 * license details and instance identity. fillRequestContext runs it first and then adds the user
 * login, profile and trial flag, looking the user up inside a read transaction. Logins are written
 * to the request only as hashes.
 */
package com.daltetra.dip.server.cobuild.runtime.gateway;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.aigateway.RequestWithInstanceContextFields;
import com.daltetra.dip.server.aigateway.RequestWithRequestContextFields;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.Pair;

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

    /**
     * Reads the current licensing status on every call. The node type goes through String.valueOf,
     * so a null node type becomes the text null.
     */
    public void fillInstanceContext(RequestWithInstanceContextFields req) {
        License.Content content = licenseStatusService.getLicensingStatus().licenseContent;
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

        // Fixed values are written for such a key, and no transaction is opened.
        if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_GLOBAL && authCtx.getAssociatedDSSUser() == null) {
            // Global API key without an associated user: there is no user to look up
            req.userLogin = "NO_USER";
            req.userProfile = "TECHNICAL_ACCOUNT";
            req.isTrialUser = false;
        } else {
            // Try-with-resources closes the transaction. Checked IOException and
            // DKUSecurityException from the lookup are rethrown unchecked, so a failed lookup
            // aborts the whole call.
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                UsersDAO.User u = usersDAO.getMandatoryUnsafe(authCtx.getAssociatedDSSUserMand());
                GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
                Pair<LicenseEnforcementService.TrialTokenStatus, String> tts = UsersService.computeTrialStatusAndResultingUserProfile(gs, u);

                req.userLogin = hashUserLogin(u.login);
                req.userProfile = tts.second;
                // A trial counts only when the token both exists and is valid. The profile comes
                // from the same computation.
                req.isTrialUser = tts.first.exists && tts.first.valid;
            } catch (IOException | DKUSecurityException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lowercases with Locale.ENGLISH before MD5, so Alice and ALICE give the same 32-character hex
     * digest whatever the server's default locale is.
     */
    public static String hashUserLogin(String userLogin) {
        return DigestUtils.md5Hex(userLogin.toLowerCase(Locale.ENGLISH));
    }
}
