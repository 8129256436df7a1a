/*
 * Loads and saves the general settings through the DAO, and combines them with licensing,
 * authentication and environment data into the AppConfig model returned to the UI. At startup,
 * setup reads the settings once inside a read transaction to set process-wide security flags, then
 * subscribes to settings-change events. save encrypts sensitive fields, stores the settings and
 * publishes an event holding both the previous and new settings, so the listener reconfigures the
 * audit trail only when that part differs. The static justAfterRegister flag is shared state:
 * setJustAfterRegister sets it and each getConfigurationInternal call that returns clears it.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.server.services.CloudStacksCloud;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DKUApp.DSSVersion;
import com.daltetra.dip.DKUApp.LicensingMode;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings.SSOProtocol;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.services.DeploymentMode;
import com.daltetra.dip.server.services.InstanceLicenseKind;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsageDataReporting.UsageDataReportingMode;
import com.daltetra.dip.server.services.UsageDataReporting.UsageDataReportingPrivacyMode;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.gh.dao.GeneralSettingsDAO.PostLogoutBehavior;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.GroupPermissions;
import com.daltetra.dip.dao.UsersDAO.User;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.gh.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.daltetra.gh.server.services.licensing.SAASInstanceService;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.annotation.PostConstruct;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GeneralSettingsService{

    /**
     * Static, so it is shared by every instance. It is reported as firstLoginAfterRegister only to
     * requests with no authenticated user, and it is reset at the end of each
     * getConfigurationInternal call that returns.
     */
    private static boolean justAfterRegister = false;
    
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    
    @Autowired
    private PubSubService pubSub;


    @Autowired
    private LicenseEnforcementService enforcementService;
    @Autowired
    private LicenseStatusService licenseService;

    @Autowired
    private UIAuthService authService;
    
    @Autowired
    private UsersDAO userDAO;

    @Autowired
    private UsersService usersService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private AuditTrailService auditTrailService;
    
    /**
     * Runs once after injection. The settings read is wrapped in a read transaction that
     * try-with-resources closes before the listener is registered.
     */
    @PostConstruct
    public void setup() throws IOException{
        logger.debug("Init settings service");
        try(Transaction tx = transactionService.beginRead()){
            GeneralSettings generalSettings = read();
            // Within this class these three flags are set only here at startup; the change
            // listener below does not update them when the security settings are saved again.
            DKUApp.setSecurityFlags(generalSettings.security.hideErrorStacks, generalSettings.security.secureCookies, generalSettings.security.sameSiteNoneCookies);
        }
        logger.debug("Done init settings service");
        pubSub.subscribe("general-settings-changed", new DSSEventListener<GeneralSettingsChangedEvent>() {
            @Override
            public void on(GeneralSettingsChangedEvent evt) throws Exception {
                // Compares the audit settings by JSON content rather than by identity, so saving
                // unrelated settings does not trigger a reconfigure.
                if(! JSON.jsonEquals(evt.previousSettings.auditTrailSettings, evt.newSettings.auditTrailSettings)){
                    logger.info("Audit settings changed, reconfiguring");
                    auditTrailService.reconfigure(evt.newSettings.auditTrailSettings);
                }
            }
        });
    }
    
    public GeneralSettings read() throws IOException{
        return generalSettingsDAO.read();
    }
    
    /**
     * Works out the usage-data reporting mode and privacy mode sent to the UI. License features
     * override the stored mode in a fixed order: lockedTracking forces DEFAULT, then
     * forbiddenTracking forces NO, then mandatoryMinimalTracking turns NO into OPEN_ONLY. For
     * example, a license with both forbiddenTracking and mandatoryMinimalTracking ends at
     * OPEN_ONLY. Without license features the stored mode is ignored, and DEFAULT with LINK
     * privacy is used.
     */
    private void fillResultingUDRFlags(AppConfig c, GeneralSettings gs, LicenseFeaturesStatus licensedFeatures) {
    	c.udrMode = gs.udrMode;
    	
        if(licensedFeatures != null) {
        	if(licensedFeatures.lockedTracking) {
        		c.udrMode = UsageDataReportingMode.DEFAULT;
        	}
        	if(licensedFeatures.forbiddenTracking) {
        		c.udrMode = UsageDataReportingMode.NO;
        	}
        	if(licensedFeatures.mandatoryMinimalTracking && c.udrMode == UsageDataReportingMode.NO) {
        		c.udrMode = UsageDataReportingMode.OPEN_ONLY;
        	}
        	
        	c.udrPrivacyMode = licensedFeatures.udrPrivacyMode;

            // Licenses that give no privacy mode fall back to LINK.
            if(c.udrPrivacyMode == null) {
            	c.udrPrivacyMode = UsageDataReportingPrivacyMode.LINK;
            }
        } else {
        	c.udrMode = UsageDataReportingMode.DEFAULT;
        	c.udrPrivacyMode = UsageDataReportingPrivacyMode.LINK;
        }
    	
        // backdoor to override
    	String overridePrivacyMode = DKUApp.getParams().getParam("dku.tracking.usageDataPrivacyMode");
    	// A non-blank parameter replaces the computed privacy mode; valueOf needs the exact enum
    	// constant name and throws IllegalArgumentException for anything else.
    	if(StringUtils.isNotBlank(overridePrivacyMode)) {
    		c.udrPrivacyMode = UsageDataReportingPrivacyMode.valueOf(overridePrivacyMode);
    	}
    	
        // When the parameters are not set, ping tracking defaults to on, with an interval of
        // 120000.
        c.pingTracking = ApplicationConfigurator.getParams().getBoolParam("dku.tracking.pingTracking", true);
    	c.pingTrackingInterval = ApplicationConfigurator.getParams().getIntParam("dku.tracking.pingTrackingInterval", 120000);
    }
    
    /**
     * Model serialized to the UI by getConfigurationInternal. Several fields marked UINullable are
     * left null or cleared for anonymous requests, or when the environment gives no value.
     */
    @UIModel
    public static class AppConfig{
        String nodeType;
    	InstanceLicenseKind licenseKind;
        
        String dipInstanceId;
        String installId;
        @UINullable
        DSSVersion version;
        @UINullable
        String launcherVersion;
        
        @UINullable
        DeploymentMode deploymentMode;
        
        boolean ssoLoginEnabled;
        SSOProtocol ssoProtocol;

        PostLogoutBehavior postLogoutBehavior;
        String postLogoutCustomURL;
        boolean loggedIn;
        @UINullable
        String login;
        @UINullable
        PublicUser user;
        boolean debug;
        boolean devInstance;
        
        LicensingStatus licensing;
        
        UsageDataReportingMode udrMode;
        UsageDataReportingPrivacyMode udrPrivacyMode;
        
        boolean pingTracking;
        int pingTrackingInterval;

        boolean admin;
        @UINullable
        LicensedProfile userProfile;
        GroupPermissions globalPermissions;
        public LicensingMode licensingMode;
        boolean saasAuth;
        String saasUserURL;
        boolean firstLoginAfterRegister;
        
        String saasManagerURL;
        SAASInstanceService.UserAccessSummary saasAccess;
        String xsrfCookieName;
        String nodeId;
        String studioForgotPasswordUrl;
        String studioAdminContact;
        boolean communityEdition;
        boolean ceEntrepriseTrial;
        @UINullable
        LicenseFeaturesStatus licensedFeatures;
        public boolean governAllowed;
        boolean offlineFrontend;
        boolean unattendedMode;
        String customJS;
        @UINullable
        String distrib;
        @UINullable
        String distribVersion;
        boolean noLoginMode;
        
        boolean anonRegistrationAllowed;
        @UINullable
        String registrationChannel;
        String dssExternalURL;
        String nodeName;
    }
    
    /**
     * Returns the value of the first cookie with the given name, or null when the request has no
     * cookies or none matches.
     */
    private static String getCookieValue(HttpServletRequest req, String name) {
        Cookie[] cookies = req.getCookies();
        if(cookies != null) {
            for(Cookie cookie : cookies) {
                if(name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }        
        return null;
    }
    
    /**
     * Builds the configuration for one UI request from environment variables, application
     * parameters, stored settings, the authenticated user and the license status. What anonymous
     * callers see is reduced: license content, sublicense and feature status are cleared,
     * post-logout and custom JS data are filled only for logged-in users, and version strings are
     * removed when the settings ask for it.
     */
    public AppConfig getConfigurationInternal(HttpServletRequest req, HttpServletResponse resp) throws Exception{
        AppConfig c = new AppConfig();
        GeneralSettings generalSettings = read();
        c.version = ApplicationConfigurator.getDSSVersion();
        
        if(System.getenv("DKUDISTRIB") != null) {
        	String distribEnv = System.getenv("DKUDISTRIB"); // distribution name, then a space, then its version
        	// The variable holds a name, a space, then a version. For example, "name 1.2" gives
        	// distrib "name", and distribVersion "1.2" is taken from the character after that
        	// first token.
        	c.distrib = StringUtils.split(distribEnv, ' ')[0];
        	c.distribVersion = distribEnv.substring(c.distrib.length() + 1);
        } else {
        	c.distrib = "unknown";
        	c.distribVersion = "unknown";
        }
        
        if(System.getenv("DKU_LAUNCHER_VERSION") != null) {
        	c.launcherVersion = System.getenv("DKU_LAUNCHER_VERSION");
        }
        
        if (DKUApp.getCloudStacksCloud() != CloudStacksCloud.NONE){
            c.deploymentMode = DeploymentMode.CLOUDSTACKS;
        } else {
            c.deploymentMode = DeploymentMode.CUSTOM;
        }
        c.nodeType = DKUApp.getInstallNodeType();
        
        c.dipInstanceId = ApplicationConfigurator.dipInstanceId();
        c.installId = ApplicationConfigurator.getInstallId();
        c.registrationChannel = ApplicationConfigurator.getParams().getParam("dku.registration.channel", null);        
        
        // Only the exact cookie value "true" enables unattended mode; a missing cookie gives null
        // and therefore false.
        boolean unattendedMode = "true".equals(getCookieValue(req, "dku_unattended"));
        c.unattendedMode = unattendedMode;
        
        c.debug = ApplicationConfigurator.debugEnabled();
        c.devInstance = System.getenv("DSS_DEV") != null;
        
        c.xsrfCookieName = UIAuthService.getXSRFCookieName();
        c.nodeName = generalSettings.nodeName;
        c.studioForgotPasswordUrl = generalSettings.studioForgotPasswordUrl;
        c.dssExternalURL = generalSettings.studioExternalUrl;
        
        c.offlineFrontend = ApplicationConfigurator.getParams().getBoolParam("dku.offlineFrontend", false);

        c.ssoLoginEnabled = generalSettings.ssoSettings.enabled;
        c.ssoProtocol = generalSettings.ssoSettings.protocol;
        
        c.noLoginMode = generalSettings.noLoginMode;

        c.saasAuth = ApplicationConfigurator.isSAASAuth();
        if (c.saasAuth) {
            c.saasUserURL = ApplicationConfigurator.getMandatoryProperty("saasUserURL");
            // The access token and XSRF salt are cleared on the object returned by JSON.deepCopy,
            // so they are not sent in the configuration.
            c.saasAccess = (SAASInstanceService.UserAccessSummary) JSON.deepCopy(authService.getSAASAccess(req));
            c.saasAccess.xsrfTokenSalt = null;
            c.saasAccess.accessToken = null;
        }
        c.saasManagerURL = ApplicationConfigurator.getProperty("saasManagerURL", "https://my.daltetra.com/saas/api");
        
        AuthCtx authCtx = authService.getUserNoXSRF(req);
        if (authCtx != null){
        	// Only sessions opened from the UI are accepted here; any other auth source aborts the
        	// whole request with a security exception.
        	if (authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI){
        		throw new DKUSecurityException("Unexpected auth source: " + authCtx.getAuthSource());
        	}
        	c.loggedIn = true;
        	c.login = authCtx.getAssociatedDSSUserMand();
        	c.user = usersService.getPublicUser(c.login); 
        	c.admin = authCtx.isAdmin();
        	// Only set the XSRF cookie for logged-in UI requests, not for API key calls
        	if (req.getHeader("X-DKU-APIKey") == null) {
        	    authService.setXSRFCookie(req, resp);
        	}
        	
        	User user = userDAO.getOrNullUnsafe(c.login);
        	// Resolves the stored profile name through the license enforcement service.
        	// globalPermissions then holds the user's effective group permissions in resolved
        	// form.
        	c.userProfile = licenseEnforcementService.getUserProfileByNameOrFallback(user.userProfile); 
        	c.globalPermissions = usersService.getUserEffectiveGroupPermissions(user).getResolved(); 
        } else {
            c.firstLoginAfterRegister = justAfterRegister;
        }
        
        c.licensing = licenseService.getLicensingStatus();
        // Properties are removed from the status before it goes into the model, whether or not the
        // caller is logged in.
        c.licensing.properties = null;
        
        c.communityEdition = c.licensing.community;
        c.ceEntrepriseTrial = c.licensing.ceEntrepriseTrial;
        
        LicenseFeaturesStatus licensedFeatures = null;
        // The license kind comes from the license content when present, else COMMUNITY for
        // community edition. With no license it is NONE, and a license matching neither case ends
        // as UNKNOWN below. valueOf throws if the stored kind is not an InstanceLicenseKind name.
        if(c.licensing.hasLicense) {
        	licensedFeatures = enforcementService.getFeaturesStatus();
        	if(c.licensing.licenseContent.licenseKind != null) {
        		c.licenseKind = InstanceLicenseKind.valueOf(c.licensing.licenseContent.licenseKind);
        	} else if (c.communityEdition) {
        		c.licenseKind = InstanceLicenseKind.COMMUNITY;
        	}
        	c.licensedFeatures = licensedFeatures;
        	c.governAllowed = licensedFeatures.governAllowed;
        } else {
        	c.licenseKind = InstanceLicenseKind.NONE;
        }
        
        if(c.licenseKind == null) {
        	c.licenseKind = InstanceLicenseKind.UNKNOWN;
        }
        
        c.licensingMode = ApplicationConfigurator.getLicensingMode();
        // override the mode when on-premise disconnected but no license has ever been installed
        if(c.licensingMode == LicensingMode.ON_PREMISE_DISCONNECTED && !c.licensing.hasLicense) {
            c.licensingMode = LicensingMode.NONE;
            // The main node id is exposed only in this case, when the mode is switched to NONE.
            c.nodeId = LicenseUtils.getMainNodeId();
        }

        c.anonRegistrationAllowed = ApplicationConfigurator.getParams().getBoolParam("dku.registration.anonAllowed", false);
        
        // Runs after licenseKind has been derived from licenseContent, which is cleared here for
        // anonymous callers. The local licensedFeatures variable is kept, so the usage reporting
        // flags below still see the license features.
        if(!c.loggedIn) {
        	c.licensing.licenseContent = null;
        	c.licensing.sublicense = null;
        	c.licensedFeatures = null;
        }
        
        fillResultingUDRFlags(c, generalSettings, licensedFeatures);
        
        if(c.loggedIn) {
            c.postLogoutBehavior = generalSettings.security.postLogoutBehavior;
            c.postLogoutCustomURL = generalSettings.security.postLogoutCustomURL;
            c.studioAdminContact = generalSettings.studioAdminContact;
        }

        if(c.loggedIn) { // only for logged-in users
	        File customJSFile = ApplicationConfigurator.getFile("local/custom.js");
	        // Read only when the path is a regular file; a missing file leaves customJS null.
	        if(customJSFile.isFile()) {
	            c.customJS = FileUtils.readFileToString(customJSFile, "utf8");
	        }
        }
        
        // Runs after every field above has been filled, so it overrides the version and deployment
        // values set earlier.
        if(!c.loggedIn && generalSettings.security.hideVersionStringsWhenNotLogged) {
        	// hide version information from anonymous users
        	c.distrib = null;
        	c.distribVersion = null;
        	c.version = null;
        	c.launcherVersion = null;
        	c.deploymentMode = null;
        }
        
        // Cleared on every call that reaches this point, whether or not the user is logged in.
        justAfterRegister = false;
        return c;
    }

    /**
     * Builds the headers attached to usage tracking: the instance id, the version, the license
     * kind derived the same way as in getConfigurationInternal, and the distribution when
     * DKUDISTRIB is set. When a user is given, a hash of the login is sent instead of the login
     * itself.
     */
    public Map<String, String>getCustomHeadersForTracking(AuthCtx authCtx) {
    	Map<String, String> headers = Maps.newHashMap();
    	
    	headers.put("dipInstanceId", ApplicationConfigurator.dipInstanceId());
    	// Concatenating with "" turns a null version into the string "null" instead of failing.
    	headers.put("dssVersion", "" + ApplicationConfigurator.getDSSVersion());
    	
        LicensingStatus licensing = licenseService.getLicensingStatus();
        
        InstanceLicenseKind licenseKind = null;
        if(licensing.hasLicense) {
        	if(licensing.licenseContent.licenseKind != null) {
        		licenseKind = InstanceLicenseKind.valueOf(licensing.licenseContent.licenseKind);
        	} else if (licensing.community) {
        		licenseKind = InstanceLicenseKind.COMMUNITY;
        	}
        } else {
        	licenseKind = InstanceLicenseKind.NONE;
        }
        if(licenseKind == null) {
        	licenseKind = InstanceLicenseKind.UNKNOWN;
        }

    	headers.put("dssLicenseKind", licenseKind.name());
    	
        if(System.getenv("DKUDISTRIB") != null) {
        	String distribEnv = System.getenv("DKUDISTRIB"); // distribution name, then a space, then its version
        	String distrib = StringUtils.split(distribEnv, ' ')[0];
        	headers.put("bkdDistrib", distrib);
        	headers.put("bkdDistribVersion", distribEnv.substring(distrib.length() + 1));
        }
        
        if(authCtx != null) {
        	headers.put("dssUser", "" + dkuHashCode(authCtx.getAssociatedDSSUserMandNoExc()));
        }
        
        return headers;
    }
    
    /**
     * Computes hash = hash * 31 + c over the characters, since (hash << 5) - hash equals 31 *
     * hash, with int overflow wrapping silently. For "ab" it gives 97, then 97 * 31 + 98 = 3105;
     * an empty string gives 0.
     */
    private int dkuHashCode(String s) {
    	int hash = 0;
    	for(int i = 0; i < s.length(); i ++) {
    		char c = s.charAt(i);
    		hash = ((hash << 5) - hash) + c;
    	}
    	return hash;
    }
    
    /**
     * Reads the previous settings before saving so the published event carries both versions.
     * Sensitive fields of the LDAP, SSO and OpenID settings, and of every integration channel
     * configuration, are encrypted in place on gs before it is stored. The change event is then
     * queued with publishAfterTransaction.
     */
    public void save(AuthCtx authCtx, GeneralSettings gs) throws Exception{
        GeneralSettings previous = generalSettingsDAO.read();
        
        if(gs.ldapSettings != null && gs.ldapSettings.enabled) {
            // Only enabled LDAP settings go through checkLdapAllowed, and that check runs before
            // any encryption or storage.
            enforcementService.checkLdapAllowed();
        }
        
        gs.ldapSettings.encryptFields(authCtx, symetricCryptoService);
        gs.ssoSettings.encryptFields(authCtx, symetricCryptoService);
        gs.ssoSettings.openIDParams.encryptFields(authCtx, symetricCryptoService);
        gs.integrationChannels.stream().map(IntegrationChannel::getConfiguration).forEach( conf -> conf.encryptFields(authCtx, symetricCryptoService));
        generalSettingsDAO.save(Preconditions.checkNotNull(gs));
        pubSub.publishAfterTransaction(new GeneralSettingsChangedEvent(previous, gs));
    }
    
    /**
     * Sets the shared flag that getConfigurationInternal reports to callers with no authenticated
     * user until its next completed call.
     */
    public static void setJustAfterRegister(boolean justAfterRegister) {
        GeneralSettingsService.justAfterRegister = justAfterRegister;
    }
    
    /**
     * Logger under the dku.config category, used by setup and the audit listener.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.config");
    
}
