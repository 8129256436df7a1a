/*
 * Serves two admin-only endpoints for AI credit usage. The credits-status call checks that the
 * caller is an admin, loads general settings and all users in a read transaction, then asks the
 * gateway for credit data. It merges that data with local users, matched on hashed logins, into
 * the UI response types nested below. The test-usability call checks admin rights the same way,
 * then passes settings parsed from the request, with the terms flags and operation mode, to the
 * gateway. Both gateway calls run after their transaction has closed.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.cobuild.CobuildExtraCreditsLimitsService;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildByoCreditGatewayService;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildRequestsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AIServicesController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private CobuildByoCreditGatewayService cobuildByoCreditGatewayService;

    @AuditedCall({"msgType", "admin-read-ai-usage"})
    @RequestMapping("/api/admin/ai-services/credits-status")
    @ResponseBody
    public CreditsStatusUIResponse getAIServicesCreditsStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        GeneralSettingsDAO.GeneralSettings generalSettings;
        List<UsersDAO.User> users;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Authorization comes right after authentication, so a non-admin fails before any
            // settings or user list is read.
            authService.failIfNotAdmin(authCtx);

            generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            users = usersDAO.listUsersUnsafe();
        }

        // The settings passed here are those loaded inside the transaction. The gateway's reply is
        // logged before it is reshaped for the UI.
        CobuildByoCreditGatewayService.CreditsStatusResponse gatewayResponse = cobuildByoCreditGatewayService.getCreditsStatus(authCtx, generalSettings);
        logger.infoV("Retrieved credits status from gateway: %s", JSON.log(gatewayResponse));
        return buildCreditsStatusUIResponse(gatewayResponse, users, generalSettings);
    }

    @RequestMapping("/api/admin/ai-services/test-usability")
    @ResponseBody
    public CobuildByoCreditGatewayService.UsabilityCheckResult testAIServicesUsability(HttpServletRequest req,
                                                        HttpServletResponse resp,
                                                        boolean daltetraTermsOfUseAccepted,
                                                        boolean byoTermsOfUseAccepted,
                                                        String operationMode,
                                                        String data) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(authCtx);
        }

        // These settings come from the request's data parameter, not from stored configuration, so
        // the check runs against the submitted values.
        GeneralSettingsDAO.GeneralSettings generalSettings = JSON.parse(data, GeneralSettingsDAO.GeneralSettings.class);
        return cobuildByoCreditGatewayService.testUsability(
            authCtx,
            generalSettings,
            daltetraTermsOfUseAccepted,
            byoTermsOfUseAccepted,
            operationMode);
    }

    /**
     * Copies the gateway totals, purchases and per-user usage into UI objects. Each gateway user
     * is resolved to a local user through the login hash.
     */
    private CreditsStatusUIResponse buildCreditsStatusUIResponse(CobuildByoCreditGatewayService.CreditsStatusResponse gatewayResponse,
                                                                 List<UsersDAO.User> users,
                                                                 GeneralSettingsDAO.GeneralSettings generalSettings) {
        // The gateway identifies users only by a login hash, so local users are indexed by the
        // same hash. Users with blank logins are skipped. If two logins hash alike, the later user
        // in the list replaces the earlier one.
        Map<String, UsersDAO.User> usersByHashedLogin = new HashMap<>();
        for (UsersDAO.User user : users) {
            if (StringUtils.isNotBlank(user.login)) {
                usersByHashedLogin.put(CobuildRequestsService.hashUserLogin(user.login), user);
            }
        }

        CreditsStatusUIResponse response = new CreditsStatusUIResponse();
        response.totalAvailableExtraCredits = gatewayResponse.totalAvailableExtraCredits;
        response.consumedExtraCreditsCurrentMonth = gatewayResponse.consumedExtraCreditsCurrentMonth;
        response.usersOutOfIncludedUsageCount = gatewayResponse.usersOutOfIncludedUsageCount;

        // A null purchases list from the gateway is treated as empty, so the response still holds
        // an empty list.
        for (CobuildByoCreditGatewayService.CreditsStatusPurchase purchase : gatewayResponse.purchases != null ? gatewayResponse.purchases : List.<CobuildByoCreditGatewayService.CreditsStatusPurchase>of()) {
            CreditsStatusPurchaseUI purchaseUI = new CreditsStatusPurchaseUI();
            purchaseUI.id = purchase.id;
            purchaseUI.label = purchase.label;
            purchaseUI.initialDate = purchase.initialDate;
            purchaseUI.expirationDate = purchase.expirationDate;
            purchaseUI.initialCreditsCount = purchase.initialCreditsCount;
            purchaseUI.consumedCreditsCount = purchase.consumedCreditsCount;
            purchaseUI.remainingCreditsCount = purchase.remainingCreditsCount;
            purchaseUI.expired = purchase.expired;
            response.purchases.add(purchaseUI);
        }

        // A null users list is treated as empty in the same way.
        for (CobuildByoCreditGatewayService.CreditsStatusUser user : gatewayResponse.users != null ? gatewayResponse.users : List.<CobuildByoCreditGatewayService.CreditsStatusUser>of()) {
            CreditsStatusUserUI userUI = new CreditsStatusUserUI();
            // This is null for a gateway user with no matching local user, such as a deleted
            // account. The fallbacks below handle that case.
            UsersDAO.User dssUser = usersByHashedLogin.get(user.userLoginHash);

            userUI.userLoginHash = user.userLoginHash;
            // For an unmatched hash "ab12" this gives "Unknown user (ab12)". A null hash gives
            // "Unknown user (missing-hash)".
            userUI.login = dssUser != null ? dssUser.login : "Unknown user (" + StringUtils.defaultString(user.userLoginHash, "missing-hash") + ")";
            userUI.displayName = dssUser != null ? dssUser.displayName : StringUtils.defaultIfBlank(user.displayUserLogin, userUI.login);
            userUI.consumedIncludedUsageCurrentMonth = user.consumedIncludedUsageCurrentMonth;
            userUI.consumedExtraCreditsCurrentMonth = user.consumedExtraCreditsCurrentMonth;
            userUI.consumedExtraCreditsAllTime = user.consumedExtraCreditsAllTime;
            // A limit is computed only for matched users, from the AI settings, the login and the
            // user's groups as a set. Unmatched users get null.
            userUI.monthlyExtraCreditsLimit = dssUser != null
                ? CobuildExtraCreditsLimitsService.getMonthlyExtraCreditsLimit(
                generalSettings.aiDrivenAnalyticsSettings,
                dssUser.login,
                new HashSet<>(dssUser.groups)
            ) : null;
            response.users.add(userUI);
        }

        return response;
    }

    /**
     * The lists start empty, so the builder can add to them and an empty result serializes as
     * empty arrays rather than null.
     */
    public static class CreditsStatusUIResponse {
        public List<CreditsStatusPurchaseUI> purchases = new ArrayList<>();
        public Double totalAvailableExtraCredits;
        public Double consumedExtraCreditsCurrentMonth;
        public List<CreditsStatusUserUI> users = new ArrayList<>();
        /**
         * Copied as-is from the gateway reply.
         */
        public int usersOutOfIncludedUsageCount;
    }

    public static class CreditsStatusPurchaseUI {
        public int id;
        public String label;
        public String initialDate;
        public String expirationDate;
        public Double initialCreditsCount;
        public Double consumedCreditsCount;
        public Double remainingCreditsCount;
        public boolean expired;
    }

    /**
     * One row per gateway user. The hash always comes from the gateway, while login and display
     * name come from the local user or the fallbacks.
     */
    public static class CreditsStatusUserUI {
        public String userLoginHash;
        public String login;
        public String displayName;
        public Double consumedIncludedUsageCurrentMonth;
        public Double consumedExtraCreditsCurrentMonth;
        public Double consumedExtraCreditsAllTime;
        /**
         * Null when the gateway user has no matching local user.
         */
        public Double monthlyExtraCreditsLimit;
    }
}
