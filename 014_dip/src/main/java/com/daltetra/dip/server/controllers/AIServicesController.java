/*
 * Serves admin-only endpoints that report and test AI credit usage. Each handler resolves the user
 * and checks admin rights inside a read transaction, and also reads the general settings or the
 * user list when it needs them. Gateway and MIRA services are called only after that transaction
 * closes, using the values captured inside it. The credits-status path joins the gateway's
 * per-user figures, keyed by hashed login, with local user records. This adds readable names and
 * each user's monthly extra-credit limit. The usability test checks settings sent with the request
 * instead of the stored ones.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.mira.MiraCreditsManagementService;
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

	/**
	 * Response for the credits-status endpoint, copied field by field from the gateway response by
	 * buildCreditsStatusUIResponse.
	 */
	public static class CreditsStatusUIResponse {
		public List<CreditsStatusPurchaseUI> purchases = new ArrayList<>();
		public Double totalAvailableExtraCredits;
		public Double consumedExtraCreditsCurrentMonth;
		public List<CreditsStatusUserUI> users = new ArrayList<>();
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

	public static class CreditsStatusUserUI {
		/**
		 * Hash of the login as sent by the gateway; it is the key used to find the matching local
		 * user.
		 */
		public String userLoginHash;
		public String login;
		public String displayName;
		public Double consumedIncludedUsageCurrentMonth;
		public Double consumedExtraCreditsCurrentMonth;
		public Double consumedExtraCreditsAllTime;
		/**
		 * Null when no local user matches the hash, because the limit is computed from that user's
		 * login and groups.
		 */
		public Double monthlyExtraCreditsLimit;
	}
	
	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private UIAuthService authService;

	@Autowired 
	private UsersDAO usersDAO;
	
	@Autowired
	private CobuildByoCreditGatewayService cobuildByoCreditGatewayService;

	@Autowired
	private MiraCreditsManagementService miraCreditsManagementService;

	@AuditedCall({"msgType", "admin-read-ai-usage"})
	@RequestMapping("/api/admin/ai-services/credits-status")
	@ResponseBody
	public CreditsStatusUIResponse getAIServicesCreditsStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		AuthCtx authCtx;
		GeneralSettingsDAO.GeneralSettings generalSettings;
		List<UsersDAO.User> users;
		// The auth context, settings and user list are taken inside the read transaction and kept
		// in locals. The gateway call below then runs without holding it.
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			authService.failIfNotAdmin(authCtx);
			generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
			users = usersDAO.listUsersUnsafe();
		}
		// The gateway receives the settings read above along with the caller's auth context.
		CobuildByoCreditGatewayService.CreditsStatusResponse gatewayResponse = cobuildByoCreditGatewayService.getCreditsStatus(authCtx, generalSettings);
		logger.infoV("Retrieved credits status from gateway: %s", JSON.log(gatewayResponse));
		return buildCreditsStatusUIResponse(gatewayResponse, users, generalSettings);
	}

	@AuditedCall({"msgType", "admin-read-mira-usage"})
	@RequestMapping("/api/admin/mira/credits-usage")
	@ResponseBody
	public MiraCreditsUsageUIResponse getMiraCreditsUsage(HttpServletRequest req) throws Exception {
		AuthCtx authCtx;
		GeneralSettingsDAO.GeneralSettings generalSettings;
		try (Transaction ignored = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			authService.failIfNotAdmin(authCtx);
			generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
		}
		// The monitored agent lists are filled in whatever the accounting mode is.
		MiraCreditsManagementService.MonitoredAgents monitoredAgents = miraCreditsManagementService.buildMonitoredAgentLists();
		MiraCreditsUsageUIResponse response = new MiraCreditsUsageUIResponse();
		// Outside fixed accounting mode, the response also carries the gateway's remaining extra
		// credits and the credits required each month. In fixed mode both stay null.
		if (!miraCreditsManagementService.isFixedAccountingMode_Expensive()) {
			CobuildByoCreditGatewayService.CreditsStatusResponse creditsStatus = cobuildByoCreditGatewayService.getCreditsStatus(authCtx, generalSettings);
			response.totalRemainingCredits = creditsStatus.totalAvailableExtraCredits;
			response.requiredMonthlyCredits = miraCreditsManagementService.testEstate().requiredCredits;
		}
		response.lightMonitored = monitoredAgents.lightMonitored;
		response.advancedMonitored = monitoredAgents.advancedMonitored;
		return response;
	}

	@RequestMapping("/api/admin/ai-services/test-usability")
	@ResponseBody
	public CobuildByoCreditGatewayService.UsabilityCheckResult testAIServicesUsability(HttpServletRequest req, HttpServletResponse resp, boolean daltetraTermsOfUseAccepted, boolean byoTermsOfUseAccepted, String operationMode, String data) throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			authService.failIfNotAdmin(authCtx);
		}
		// Parsed from the request and never saved here, so stored settings are untouched by the
		// test.
		GeneralSettingsDAO.GeneralSettings generalSettings = JSON.parse(data, GeneralSettingsDAO.GeneralSettings.class);
		return cobuildByoCreditGatewayService.testUsability(authCtx, generalSettings, daltetraTermsOfUseAccepted, byoTermsOfUseAccepted, operationMode);
	}

	private CreditsStatusUIResponse buildCreditsStatusUIResponse(
			CobuildByoCreditGatewayService.CreditsStatusResponse gatewayResponse,
			List<UsersDAO.User> users,
			GeneralSettingsDAO.GeneralSettings generalSettings) {
		// Hashes each local login the same way the gateway does, so gateway entries can be matched
		// back to users. Blank logins are skipped, and if two logins gave the same hash the later
		// user would win.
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

		// A null purchase list from the gateway is treated as empty, giving an empty purchases
		// array.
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

		// A null users list is handled the same way; each gateway user yields exactly one row,
		// whether or not a local user matches.
		for (CobuildByoCreditGatewayService.CreditsStatusUser user : gatewayResponse.users != null ? gatewayResponse.users : List.<CobuildByoCreditGatewayService.CreditsStatusUser>of()) {
			CreditsStatusUserUI userUI = new CreditsStatusUserUI();
			UsersDAO.User dssUser = usersByHashedLogin.get(user.userLoginHash);
			userUI.userLoginHash = user.userLoginHash;
			// With no local match, the login becomes a placeholder such as "Unknown user
			// (abc123)", or "Unknown user (missing-hash)" when the hash is null.
			userUI.login = dssUser != null ? dssUser.login : "Unknown user (" + StringUtils.defaultString(user.userLoginHash, "missing-hash") + ")";
			// Without a local user, the gateway's display login is used, falling back to the
			// placeholder login when it is blank.
			userUI.displayName = dssUser != null ? dssUser.displayName : StringUtils.defaultIfBlank(user.displayUserLogin, userUI.login);
			userUI.consumedIncludedUsageCurrentMonth = user.consumedIncludedUsageCurrentMonth;
			userUI.consumedExtraCreditsCurrentMonth = user.consumedExtraCreditsCurrentMonth;
			userUI.consumedExtraCreditsAllTime = user.consumedExtraCreditsAllTime;
			// The limit depends on the stored AI settings plus the user's login and group set;
			// unmatched users get null.
			userUI.monthlyExtraCreditsLimit = dssUser != null
					? CobuildExtraCreditsLimitsService.getMonthlyExtraCreditsLimit(
							generalSettings.aiDrivenAnalyticsSettings,
							dssUser.login,
							new HashSet<>(dssUser.groups))
					: null;
			response.users.add(userUI);
		}

		return response;
	}

	/**
	 * Response for the MIRA credits-usage endpoint; the two credit totals stay null in fixed
	 * accounting mode.
	 */
	public static class MiraCreditsUsageUIResponse {
		public Double totalRemainingCredits;
		public Double requiredMonthlyCredits;
		public List<MiraCreditsManagementService.AgentIdentifier> lightMonitored = new ArrayList<>();
		public List<MiraCreditsManagementService.AgentIdentifier> advancedMonitored = new ArrayList<>();
	}

}
