/*
 * Asks a remote license server for per-user trial tokens and for the overall trial status. Both
 * methods refuse to run inside an attached transaction, read the timeout and server URL from
 * parameters, and take the license id and instance id from the current licensing status. The
 * payload is signed by TrialTokenRequestUtils.buildRequest with the instance id as key and posted
 * through a NoAuthAPIClient that try-with-resources closes after each call. Server and network
 * failures are turned into coded licensing errors.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.common.rpc.NoAuthAPIClient;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.TrialToken;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrialTokenAcquisitionService {
    private static DKULogger logger = DKULogger.getLogger("dku.licensing.trial");
    
    @Autowired
    private LicenseStatusService licenseStatusService;    

    public TrialToken fetchForUser(UsersDAO.User user) throws CodedException {
        // Fails at once inside a transaction, since the request below is a network call that can
        // wait up to the configured timeout.
        TransactionContext.assertNoAttachedTransaction();

        // Default 20000; the same value is passed for both timeout arguments of the client.
        int trialTokenTimeout = DKUApp.getParams().getIntParam("dku.licensing.trialTokens.network.timeout", 20000);
        ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        License.Content content  = ls.licenseContent;

        String managerURL = DKUApp.getParams().getParam("dku.license.serverURL", "https://my.daltetra.com");
        try(NoAuthAPIClient apiClient = new NoAuthAPIClient(managerURL, false, ApplicationConfigurator.getProxySettings(), trialTokenTimeout, trialTokenTimeout)) {
            logger.info("Fetching trial token for user " + JSON.log(user));

            JsonObject requestPayload = new JsonObject();
            requestPayload.addProperty("login", user.login);
            requestPayload.addProperty("profile", user.userProfile);
            requestPayload.addProperty("licenseId", content.licenseId);

            // Signed with the instance id, the key verifyRequest expects, so the server can check
            // which instance sent the payload.
            TrialTokenRequestUtils.TrialTokenRequest req = TrialTokenRequestUtils.buildRequest(requestPayload, content.instanceId);

            try {
                TrialToken acquiredToken = apiClient.postObject("/api/comm/managed/instance/flex-user-token", TrialToken.class, req);
                logger.info("Successfully got trial token: " + JSON.log(acquiredToken));
                return acquiredToken;
            } catch(APIError.APIErrorException e) {
                logger.warn("Error acquiring trial token", e);
                // An error type ending in FlexTrialRejectedException maps to
                // ERR_LICENSING_TRIAL_REJECTED; any other API error, including one with no error
                // body, maps to ERR_LICENSING_TRIAL_INTERNAL_ERROR with the best message
                // available.
                if (e.error != null && e.error.errorType != null && e.error.errorType.endsWith("FlexTrialRejectedException")) {
                    throw new CodedException(LicensingCodes.ERR_LICENSING_TRIAL_REJECTED, e.error.message);
                } else {
                    throw new CodedException(LicensingCodes.ERR_LICENSING_TRIAL_INTERNAL_ERROR, e.error != null ? e.error.message : e.getMessage());
                }
            } catch(IOException e) {
                // Network failures also map to the internal-error code, with the whole cause chain
                // in the message.
                logger.warn("IO Exception acquiring trial token", e);
                throw new CodedException(LicensingCodes.ERR_LICENSING_TRIAL_INTERNAL_ERROR, "Could not acquire trial token from Daltetra license server: " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
    }
    
    /**
     * Same flow as fetchForUser but the payload holds only the license id; API errors become
     * CodedIOException and IO errors IllegalArgumentException, neither logged here.
     */
    public JsonObject getStatus() throws IOException {
        TransactionContext.assertNoAttachedTransaction();

        int trialTokenTimeout = DKUApp.getParams().getIntParam("dku.licensing.trialTokens.network.timeout", 20000);
        ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        License.Content content  = ls.licenseContent;

        String managerURL = DKUApp.getParams().getParam("dku.license.serverURL", "https://my.daltetra.com");
        try(NoAuthAPIClient apiClient = new NoAuthAPIClient(managerURL, false, ApplicationConfigurator.getProxySettings(), trialTokenTimeout, trialTokenTimeout)) {
            logger.info("Fetching trial token status");

            JsonObject requestPayload = new JsonObject();
            requestPayload.addProperty("licenseId", content.licenseId);

            TrialTokenRequestUtils.TrialTokenRequest req = TrialTokenRequestUtils.buildRequest(requestPayload, content.instanceId);

            try {
                JsonObject status = apiClient.postObject("/api/comm/managed/instance/flex-user-status", JsonObject.class, req);
                logger.info("Successfully got trial status: " + JSON.log(status));
                return status;
            } catch(APIError.APIErrorException e) {
                throw new CodedIOException(LicensingCodes.ERR_LICENSING_TRIAL_STATUS_ERROR, e.error.message);
            } catch(IOException e) {
                throw new IllegalArgumentException("Could not acquire trial status from Daltetra license server", e);
            }
        }
    }
}
