/*
 * Manages user and group records: it lists them under visibility rules, converts stored users into
 * UI and API shapes, and creates, edits, enables, disables and deletes users and groups. Stored
 * UsersDAO.User objects become UIUser or APIUser through makeUIUser_NoSensitive or
 * makeAPIUser_NoSensitive, and sensitive fields are copied in only by the methods that ask for
 * them. Most user writes go through saveUser, which runs the pre-save policy hooks, checks
 * power-user credits, forces an admin group when the license disallows user security, persists the
 * user and queues a UserChangedEvent for after the transaction. The prepare*_NT methods run the
 * same edits in a non-committable write transaction, then call checkCurrentState to report
 * admin-loss warnings.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ImagesDAO;
import com.daltetra.dip.dao.SessionsDAO;
import com.daltetra.dip.dao.UserLastActivity;
import com.daltetra.dip.dao.UserProperty;
import com.daltetra.dip.dao.UsersActivityDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.license.TrialToken;
import com.daltetra.dip.mira.MiraCreditsManagementService;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.secretmanager.DKUSecretsManagerService;
import com.daltetra.dip.secretmanager.DKUVaultsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.dip.security.auth.GroupDiff;
import com.daltetra.dip.security.auth.SessionRevokedException;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.GlobalScopePublicAPIKeyWithGroups;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.security.sso.OpenIDHelper;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryService;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.backend.ConnectionChangedEvent;
import com.daltetra.dip.server.notifications.backend.GroupChangedEvent;
import com.daltetra.dip.server.notifications.backend.UserChangedEvent;
import com.daltetra.dip.server.notifications.emails.WelcomeEmailBuilder;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.com.google.common.collect.HashMultimap;
import com.daltetra.dss.shadelib.com.google.common.collect.Multimap;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.Multipart;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import com.daltetra.dip.security.LoginProcessExtensionHookService;
import com.daltetra.dip.util.LdapUtils;

@Service
public class UsersService implements DkuUsersService {

    /**
     * Character set shared by login validation and mention detection: letters, digits and @ . + _
     * -. For example "john.doe@corp" uses only these characters, while "john doe" does not because
     * of the space.
     */
    private static final String baseLoginPatten = "[a-zA-Z0-9@.+_-]+";
    /**
     * Anchored at both ends, so the find() in isValidLogin only succeeds when the whole string
     * matches, which makes it act as a full match.
     */
    private static final Pattern loginPattern = Pattern.compile("^" + baseLoginPatten + "$");

    private static final Pattern mentionPattern = Pattern.compile("@" + baseLoginPatten);

    /**
     * Same character set as logins, limited to 1 to 80 characters and anchored. Any name this
     * accepts has no spaces and is at most 80 long, which agrees with the explicit checks in
     * addGroup.
     */
    private static final Pattern validGroupPattern = Pattern.compile("^[a-zA-Z0-9@.+_-]{1,80}$");

    @Autowired private GeneralSettingsDAO gsDAO;
    @Autowired private ImagesDAO imagesDAO;
    @Autowired private UsersDAO dao;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private ClustersDAO clustersDAO;
    @Autowired private ProjectsService projectService;
    @Autowired private LicenseEnforcementService limitsService;
    @Autowired private PubSubService pubSub;
    @Autowired private TransactionService transactionService;
    @Autowired private UserSettingsService userSettingsService;
    @Autowired private UserDataService userDataService;
    @Autowired private ImpersonationResolverService impersonationResolverService;
    /**
     * Encrypts user secrets and stored credential passwords on write, and decrypts OIDC secrets
     * when they are listed for the API.
     */
    @Autowired private PasswordEncryptionService symetricCryptoService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private ApiNodeInfrasService apiNodeInfrasService;
    @Autowired private AutomationNodeInfrasService automationNodeInfrasService;
    @Autowired private PublishedAPIServicesService publishedAPIServicesService;
    @Autowired private PublishedProjectsService publishedProjectsService;
    @Autowired private UsersActivityDAO usersActivityDAO;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private SessionsDAO sessionDao;
    @Autowired private VariablesService variablesService;
    @Autowired private PublicAPIKeysService publicAPIKeysService;
    @Autowired private EnterpriseAssetLibraryService enterpriseAssetLibraryService;
    /**
     * Injected as a lazy proxy, so the real workspaces bean is only resolved when deleteGroup
     * first calls it.
     */
    @Autowired @Lazy private WorkspacesService workspacesService;
    @Autowired private DKUSecretsManagerService secretsManagerService;
    @Autowired private DKUVaultsService vaultsService;

    /**
     * Fields shared by the UI and API user shapes. trialStatus and resultingUserProfile stay null
     * until computeTrialStatus fills them.
     */
    public static class UserDTOBase {
        public String login;
        public UserSourceType sourceType;
        public String displayName;
        public List<String> groups;
        public String email;
        public String userProfile;
        @UINullable public Long creationDate;
        public NPSSurveyService.NPSSurveySettings npsSurveySettings;
        public ATSurveyService.ATSurveySettings atSurveySettings;
        public Boolean enabled;
        public long objectImgHash;
        public LicenseEnforcementService.TrialTokenStatus trialStatus;
        public String resultingUserProfile;

        /**
         * Works from the userProfile already on this DTO, not from u.userProfile. For a UIUser
         * built by makeUIUser_NoSensitive, that value is the licence-resolved profile, so the
         * result can differ from computeTrialStatusAndResultingUserProfile on the same user.
         */
        public void computeTrialStatus(GeneralSettingsDAO.GeneralSettings gs, UsersDAO.User u) {
            trialStatus = LicenseEnforcementService.getTrialTokenStatus(u);
            resultingUserProfile = UsersService.computeResultingUserProfile(gs, u, userProfile, trialStatus);
        }
    }

    /**
     * User shape sent to and received from the web UI. oldPassword and password are only read when
     * the user is edited from the UI.
     */
    @UIModel
    public static class UIUser extends UserDTOBase {
        public String oldPassword;
        public String password;
        public JsonObject adminProperties;
        public JsonObject userProperties;
        public List<UserProperty> secrets;

        public UserLastActivity activity;
        public @Nullable TrialToken trialToken;

        public UIUser() {}

        /**
         * groups is assigned by reference, so this UIUser and the DAO user share one list until
         * something replaces it. Because of that, addGroupMembership and removeGroupMembership can
         * change the DAO object.
         */
        public UIUser(UsersDAO.User u) {
            login = u.login;
            sourceType = u.sourceType;
            displayName = u.displayName;
            groups = u.groups;
            email = u.email;
            npsSurveySettings = u.npsSurveySettings;
            atSurveySettings = u.atSurveySettings;
            enabled = u.enabled;
            creationDate = u.creationDate;
            userProfile = u.userProfile;
            // note that adminProperties and userProperties are set separately only when justified
            // since those users are given to the frontend
        }

        @Override
        public String toString() {
            // Leaves out the passwords, properties and secrets, so logging a UIUser does not print
            // them.
            return "UIUser{" +
                    "login='" + login + '\'' +
                    ", sourceType=" + sourceType +
                    ", displayName='" + displayName + '\'' +
                    ", groups=" + groups +
                    ", email='" + email + '\'' +
                    '}';
        }

        public String getLogin() {
            return this.login;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getEmail() {
            return this.email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getUserProfile() {
            return this.userProfile;
        }

        public void setUserProfile(String userProfile) {
            this.userProfile = userProfile;
        }

        public UserSourceType getUserSourceType() {
            return this.sourceType;
        }

        public List<String> getGroups() {
            return this.groups;
        }

        /**
         * Appends to the groups list, which may be the DAO user's own list (see the constructor).
         * groups must be non-null.
         */
        public void addGroupMembership(String group) {
            this.groups.add(group);
        }

        public void removeGroupMembership(String group) {
            this.groups.remove(group);
        }

        /**
         * Unboxes the Boolean field, so enabled must be set before this is called; for example a
         * UIUser made with the no-arg constructor has it null.
         */
        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

    }

    /**
     * For callers that only hold a DAO user. Unlike UserDTOBase.computeTrialStatus, it starts from
     * the stored u.userProfile.
     */
    public static Pair<LicenseEnforcementService.TrialTokenStatus,String> computeTrialStatusAndResultingUserProfile(GeneralSettingsDAO.GeneralSettings gs, UsersDAO.User u) {
        LicenseEnforcementService.TrialTokenStatus trialStatus = LicenseEnforcementService.getTrialTokenStatus(u);
        String resultingUserProfile = computeResultingUserProfile(gs, u, u.userProfile, trialStatus);
        return new Pair<>(trialStatus, resultingUserProfile);
    }

    /**
     * Without a trial token the existing profile is returned. With an expired token,
     * SWITCH_TO_OTHER_PROFILE gives the configured target profile, SWITCH_TO_NONE gives "NONE",
     * and any other behaviour keeps the existing profile. With a token that is not expired, the
     * token's own profile wins only when the status is valid and the token names a profile. A
     * token that exists but is neither expired nor valid also keeps the existing profile.
     */
    private static String computeResultingUserProfile(GeneralSettingsDAO.GeneralSettings gs, UsersDAO.User user, String existingUserProfile, LicenseEnforcementService.TrialTokenStatus trialStatus) {
        String resultingUserProfile = existingUserProfile;
        if (trialStatus.exists) {
            if (trialStatus.expired) {
                switch (gs.licensingSettings.trialExpirationBehavior) {
                    case SWITCH_TO_OTHER_PROFILE:
                        resultingUserProfile = gs.licensingSettings.trialExpirationTargetProfile;
                        break;

                    case SWITCH_TO_NONE:
                        resultingUserProfile = "NONE";
                        break;

                    default:
                        break;
                }
            } else {
                if (trialStatus.valid && user.trialToken.content.userProfile != null) {
                    resultingUserProfile = user.trialToken.content.userProfile;
                }
            }
        }
        return resultingUserProfile;
    }

    /**
     * Flattened, all-nullable view of UserSettings for the public API. In the other direction,
     * updateUserSettings applies only the non-null fields, so null means "leave unchanged".
     */
    public static class APIUserPreferences {
        public String uiLanguage;
        public Boolean mentionEmails;
        public Boolean discussionEmails;
        public Boolean accessRequestEmails;
        public Boolean grantedAccessEmails;
        public Boolean grantedPluginRequestEmails;
        public Boolean pluginRequestEmails;
        public Boolean instanceAccessRequestsEmails;
        public Boolean profileUpgradeRequestsEmails;
        public Boolean codeEnvCreationRequestEmails;
        public Boolean grantedCodeEnvCreationRequestEmails;
        public Boolean dailyDigestsEmails;
        public Boolean offlineActivityEmails;
        public Boolean rememberPositionFlow;

        public Boolean loginLogoutNotifications;
        public Boolean watchedObjectsEditionsNotifications;
        public Boolean objectOnCurrentProjectCreatedDeletedNotifications;
        public Boolean anyObjectOnCurrentProjectEditedNotifications;
        public Boolean watchStarOnCurrentProjectNotifications;
        public Boolean otherUsersJobsTasksNotifications;
        public Boolean requestAccessNotifications;
        public Boolean scenarioRunNotifications;
        public Boolean cobuildNeedsUserInputNotifications;
        public Boolean playSoundOnJobCompletion;

        public APIUserPreferences() {}

        /**
         * A null settings object is replaced by a fresh default UserSettings, and a null
         * uiLanguage becomes DEFAULT_LANG. Every field is therefore filled when reading.
         */
        public APIUserPreferences(UserSettingsService.UserSettings settings) {
            if(settings == null) {
                settings = new UserSettingsService.UserSettings();
            }

            this.uiLanguage = settings.uiLanguage == null ? UserSettingsService.UserSettings.DEFAULT_LANG : settings.uiLanguage;

            this.mentionEmails = settings.mentionEmails.enabled;
            this.discussionEmails = settings.discussionEmails.enabled;
            this.accessRequestEmails = settings.accessRequestEmails.enabled;
            this.grantedAccessEmails = settings.grantedAccessEmails.enabled;
            this.grantedPluginRequestEmails = settings.grantedPluginRequestEmails.enabled;
            this.pluginRequestEmails = settings.pluginRequestEmails.enabled;
            this.instanceAccessRequestsEmails = settings.instanceAccessRequestsEmails.enabled;
            this.profileUpgradeRequestsEmails = settings.profileUpgradeRequestsEmails.enabled;
            this.codeEnvCreationRequestEmails = settings.codeEnvCreationRequestEmails.enabled;
            this.grantedCodeEnvCreationRequestEmails = settings.grantedCodeEnvCreationRequestEmails.enabled;

            this.loginLogoutNotifications = settings.frontendNotifications.loginLogout;
            this.watchedObjectsEditionsNotifications = settings.frontendNotifications.watchedObjectsEditions;
            this.objectOnCurrentProjectCreatedDeletedNotifications = settings.frontendNotifications.objectOnProjectCreatedDeleted;
            this.anyObjectOnCurrentProjectEditedNotifications = settings.frontendNotifications.anyObjectOnProjectEdited;
            this.watchStarOnCurrentProjectNotifications = settings.frontendNotifications.watchStar;
            this.otherUsersJobsTasksNotifications = settings.frontendNotifications.otherUsersTasks;
            this.requestAccessNotifications = settings.frontendNotifications.requestAccess;
            this.scenarioRunNotifications = settings.frontendNotifications.scenarioRun;
            this.cobuildNeedsUserInputNotifications = settings.frontendNotifications.cobuildNeedsUserInput;
            this.playSoundOnJobCompletion = settings.frontendNotifications.playSoundOnJobCompletion;

            this.dailyDigestsEmails = settings.digests.enabled;
            this.offlineActivityEmails = settings.offlineQueue.enabled;

            // The stored flag is inverted: rememberPositionFlow is true when zoom tracking is not
            // disabled. updateUserSettings inverts it back.
            this.rememberPositionFlow = !settings.disableFlowZoomTracking;
        }
    }

    /**
     * User shape for the public API. Admin properties, user properties, secrets and credentials
     * are only filled in by the constructors or getters that ask for sensitive data.
     */
    public static class APIUser extends UserDTOBase {
        public JsonObject adminProperties;
        public JsonObject userProperties;
        public List<UserProperty> secrets;
        public Map<String, ICredentialsService.StoredCredential> credentials;
        public String password; // input only
        public @Nullable TrialToken trialToken;
        public int activeWebSocketSesssions;

        public APIUserPreferences preferences;


        private APIUser() {}
        /**
         * When withSensitive is set, this copies adminProperties, userProperties and secrets. It
         * never copies credentials or trialToken; getUserForAPI_NoCheck_WithSensitive adds
         * credentials afterwards.
         */
        public APIUser(UsersDAO.User u, APIUserPreferences userPreferences, boolean withSensitive) {
            login = u.login;
            sourceType = u.sourceType;
            displayName = u.displayName;
            groups = u.groups;
            email = u.email;
            userProfile = u.userProfile;
            npsSurveySettings = u.npsSurveySettings;
            atSurveySettings = u.atSurveySettings;
            enabled = u.enabled;
            creationDate = u.creationDate;

            this.preferences = userPreferences;
            if (withSensitive) {
                adminProperties = u.adminProperties;
                userProperties = u.userProperties;
                secrets = u.secrets;
            }
            // OIDC secrets are not decrypted here, see listAPIUsers_RestrictionCheck_WithSensitive
        }

        /**
         * Non-sensitive variant: only the profile, identity and preference data are filled.
         */
        public APIUser(UsersDAO.User user, APIUserPreferences userPreferences) {
            this(user, userPreferences, false);
        }

        /**
         * Converts a UI user and prefers resultingUserProfile when it has been computed, so the
         * API shows the trial-adjusted effective profile. Secrets are carried over, but
         * adminProperties and userProperties are not.
         */
        public APIUser(UIUser ui) {
            login = ui.login;
            sourceType = ui.sourceType;
            displayName = ui.displayName;
            groups = ui.groups;
            email = ui.email;
            if (ui.resultingUserProfile != null) {
                userProfile = ui.resultingUserProfile;
            } else {
                userProfile = ui.userProfile;
            }
            npsSurveySettings = ui.npsSurveySettings;
            atSurveySettings = ui.atSurveySettings;
            enabled = ui.enabled;
            creationDate = ui.creationDate;
            trialStatus = ui.trialStatus;
            secrets = ui.secrets;
        }
    }

    /**
     * Follows the caseSensitiveLogins setting: when logins are case-insensitive, "Alice" finds the
     * stored user "alice"; otherwise only the exact login matches. Returns null when nothing is
     * found.
     */
    public DkuUser getUserWithCaseSensitiveRule(String login) throws IOException {
        return areLoginsCaseSensitive() ? dao.getOrNull(login) : dao.getUserIgnoreCaseOrNull(login);
    }

    /**
     * Adds a non-local user straight through the DAO. It does not use saveUser, so no pre-save
     * policy hooks or power-user credit checks run. Secrets are encrypted by upsertSecrets before
     * the add. The CREATED event is queued for after the transaction.
     */
    public DkuUser createForeignUser(AuthCtx authCtx, UserSourceType sourceType, String login, String displayName, String email, Set<String> groups, String userProfile, Map<String, String> secrets) throws CodedException, IOException, LimitsStatusComputer.LicenseLimitException {
        UsersDAO.User u = new UsersDAO.User(login, sourceType);
        u.displayName = displayName;
        u.email = email;
        u.userProfile = userProfile;
        u.upsertSecrets(authCtx, symetricCryptoService, secrets);
        u.groups = new ArrayList<>(groups);
        dao.addForeignUser(u);
        pubSub.publishAfterTransaction(new UserChangedEvent(u.login, UserChangedEvent.ActionType.CREATED));
        // Runs after the user has been added and may throw LicenseLimitException to the caller.
        limitsService.checkPermissionChangeIsValid();
        return u;
    }

    public List<? extends DkuGroup> listGroups() throws IOException {
        return dao.listGroups();
    }

    public List<? extends DkuUser> listUsers() throws IOException {
        return dao.listUsers();
    }

    /**
     * Delegates to the DAO's unsafe listing; no visibility filtering happens here.
     */
    public List<? extends DkuUser> listUsersUnsafe() throws IOException {
        return dao.listUsersUnsafe();
    }


    /**
     * Loads the stored user by login and overwrites its identity, groups, enabled flag, email,
     * profile and secrets from the given DkuUser. The argument must actually be a UsersDAO.User
     * because of the cast on secrets. The save uses EXTERNAL_SOURCE_UPDATE with a null AuthCtx, so
     * the pre-save policy hooks are skipped. A missing stored user fails with a
     * NullPointerException.
     */
    public UserDiff updateUser(DkuUser user) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException {
        UsersDAO.User userToUpdate = getInternalUserOrNullUnsafe(user.getLogin());
        userToUpdate.displayName = user.getDisplayName();
        userToUpdate.sourceType = user.getUserSourceType();
        userToUpdate.groups = user.getGroups();
        userToUpdate.enabled = user.isEnabled();
        userToUpdate.email = user.getEmail();
        userToUpdate.userProfile = user.getUserProfile();
        userToUpdate.secrets = ((UsersDAO.User) user).secrets;
        UserSaveContext usc = UserSaveContext.buildExternalSourceUpdate();
        UserDiff userDiff = saveUser(userToUpdate, false, usc, null);
        limitsService.checkPermissionChangeIsValid();
        return userDiff;
    }

    /**
     * Finds the user under the case rule, saves it as disabled, then revokes its sessions with
     * reason USER_DISABLED. Sessions are revoked by the login as passed in, which may differ in
     * case from the stored login when logins are case-insensitive.
     */
    public void disableDkuUser(String userLogin) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException {
        DkuUser syncedUser = getUserWithCaseSensitiveRule(userLogin);
        syncedUser.setEnabled(false);
        updateUser(syncedUser);
        sessionDao.removeExistingSessionsForUser(userLogin, SessionRevokedException.Reason.USER_DISABLED);
    }

    public boolean userHasACommonGroupWithAuthCtx(AuthCtx authCtx, String userLogin) throws IOException {
        UsersDAO.User user = dao.getMandatoryUnsafe(userLogin);
        return userHasACommonGroupWithAuthCtx(authCtx, user);
    }

    /**
     * True as soon as any of the user's groups is among the caller's relevant groups. A user with
     * an empty group list gives false.
     */
    public boolean userHasACommonGroupWithAuthCtx(AuthCtx authCtx, UsersDAO.User user) {
        for (String candidateGroup : user.groups) {
            if (authCtx.getGroupsIfRelevant().contains(candidateGroup))
                return true;
        }
        return false;
    }

    public List<UIUser> listUsersEnabledOnly_RestrictionCheck_NoLeak(AuthCtx authCtx) throws IOException {
        return this.listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx, null);
    }

    public List<UIUser> listUsersWithDisabled_RestrictionCheck_NoLeak(AuthCtx authCtx) throws IOException {
        return listUsers_RestrictionCheck_NoLeak(authCtx, null, true, false);
    }

    public List<UIUser> listUsersEnabledOnly_RestrictionCheck_NoLeak(AuthCtx authCtx, String groupFilter) throws IOException {
        return listUsers_RestrictionCheck_NoLeak(authCtx, groupFilter, false, false);
    }

    /**
     * Admin-only, and checked before any user is read. It computes the trial status of every user
     * and keeps only those whose token is expired.
     */
    public List<UIUser> listExpiredTrialUsers(AuthCtx authCtx) throws IOException, UnauthorizedException {
        List<UIUser> ret = new ArrayList<>();
        if (!authCtx.isAdmin()) {
            throw new UnauthorizedException("Only instance administrators are allowed to list expired trial users", "denied");
        }
        GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        for (UsersDAO.User u : dao.listUsers()) { // no login restriction check here
            UIUser uiu = new UIUser(u);
            uiu.computeTrialStatus(gs, u);
            if (uiu.trialStatus.expired) {
                ret.add(uiu);
            }
        }
        return ret;
    }

    /**
     * Decides whether a user is visible in a listing. The user starts included when enabled, or
     * when includeDisabled is set. Under restrictUsersAndGroupsVisibility, a null AuthCtx is an
     * IOException, and a non-admin only sees users sharing at least one group; users with null
     * groups are hidden. The group filter applies to admins too. Example: a non-admin in group
     * "data" sees a user in [data, ops] with filter "ops", but not with filter "hr".
     */
    private boolean includedInUserList(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings settings, UsersDAO.User user, String groupFilter, boolean includeDisabled) throws IOException {
        boolean addIt = includeDisabled || user.enabled;
        if (settings.security.restrictUsersAndGroupsVisibility) {
            if (authCtx == null) {
                throw new IOException("Cannot verify users and groups visibility. Using this in a free edition ?");
            } else if (!authCtx.isAdmin()) {
                if (user.groups != null) {
                    boolean matchesAGroup = false;
                    for (String candidateGroup : user.groups) {
                        if (authCtx.getGroupsIfRelevant().contains(candidateGroup)) {
                            matchesAGroup = true;
                            break;
                        }
                    }
                    if (!matchesAGroup) {
                        addIt = false;
                    }
                } else {
                    addIt = false;
                }
            }
        }
        // Also the group filter
        if (groupFilter != null && (user.groups == null || !user.groups.contains(groupFilter))) {
            addIt = false;
        }
        return addIt;
    }

    /**
     * Builds each UIUser directly from the DAO user rather than through makeUIUser_NoSensitive.
     * The entries therefore have no image hash and keep the stored profile unless trial
     * computation is requested.
     */
    public List<UIUser> listUsers_RestrictionCheck_NoLeak(AuthCtx authCtx, String groupFilter, boolean includeDisabled, boolean includeProfileAndTrialComputation) throws IOException {
        GeneralSettingsDAO.GeneralSettings settings = gsDAO.getUnsafeAutoTXN();
        List<UIUser> users = new ArrayList<>();
        for (UsersDAO.User user : dao.listUsers()) {
            boolean addIt = includedInUserList(authCtx, settings, user, groupFilter, includeDisabled);
            if (addIt) {
                UIUser uiUser = new UIUser(user);
                if (includeProfileAndTrialComputation) {
                    uiUser.computeTrialStatus(settings, user);
                }
                users.add(uiUser);
            }
        }
        return users;
    }

    /**
     * Uses the same visibility filter as the UI listing. With includeSettings, each entry loads
     * the user's preferences and gets the sensitive fields. Without it, the two-argument
     * constructor leaves the sensitive fields and preferences out.
     */
    public List<APIUser> listAPIUsers_RestrictionCheck_WithSensitive(AuthCtx authCtx, String groupFilter, boolean includeDisabled, boolean includeProfileAndTrialComputation, boolean includeSettings) throws IOException {
        GeneralSettingsDAO.GeneralSettings settings = gsDAO.getUnsafeAutoTXN();
        List<APIUser> users = new ArrayList<>();
        for (UsersDAO.User user : dao.listUsers()) {
            boolean addIt = includedInUserList(authCtx, settings, user, groupFilter, includeDisabled);
            if (addIt) {
                APIUser apiUser;
                if (includeSettings) {
                    apiUser = new APIUser(user, new APIUserPreferences(userSettingsService.getForUser(user.login)), true);
                    // When OIDC token storage is enabled, each OIDC secret is decrypted with a
                    // VISIBLE decryption context bound to the caller, the target login and the
                    // secret's name. Other entries pass through unchanged. Building a new list
                    // keeps the DAO user's secrets list untouched.
                    if (OpenIDHelper.isOIDCStoreTokensEnabled() && apiUser.secrets != null) {
                        List<UserProperty> secretsForAPI = new ArrayList<>(apiUser.secrets.size());
                        for (UserProperty secret : apiUser.secrets) {
                            if (secret instanceof UserProperty.SecretUserProperty encryptedProperty && OpenIDHelper.isOIDCSecret(secret.getName())) {
                                DKUSecretAccessCtx secretAccessCtx = DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE).authCtx(authCtx).user(user.login).field(secret.getName()).build();
                                SecretString decryptedValue = symetricCryptoService.decryptIfEncrypted(secretAccessCtx, encryptedProperty.getSecretString());
                                secretsForAPI.add(UserProperty.SecretUserProperty.build(secret.getName(), decryptedValue));
                            } else {
                                secretsForAPI.add(secret);
                            }
                        }
                        apiUser.secrets = secretsForAPI;
                    }
                } else {
                    apiUser = new APIUser(user, null);
                }
                if (includeProfileAndTrialComputation) {
                    apiUser.computeTrialStatus(settings, user);
                }
                users.add(apiUser);
            }
        }
        return users;
    }

    /**
     * Same listing without preferences or sensitive fields.
     */
    public List<APIUser> listAPIUsers_RestrictionCheck_WithSensitive(AuthCtx authCtx, String groupFilter, boolean includeDisabled, boolean includeProfileAndTrialComputation) throws IOException {
        return listAPIUsers_RestrictionCheck_WithSensitive(authCtx, groupFilter, includeDisabled, includeProfileAndTrialComputation, false);
    }

    /**
     * Only counts enabled users visible to authCtx. Under visibility restriction, a non-admin
     * therefore only finds admins who share a group. It stops at the first admin found.
     */
    public boolean hasAdminUsers(AuthCtx authCtx) throws IOException {
        // Filter on non disabled
        for (UIUser user : this.listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx)) {
            if (isAdmin(user.login)) {
                return true;
            }
        }
        return false;
    }

    /**
     * mayShowAllUsersGroup is true only when users and groups visibility is not restricted.
     */
    @UIModel
    public static class GroupsSecurity {
        public List<String> groups;
        public boolean mayShowAllUsersGroup;
        public GroupsSecurity(List<String> groups, boolean mayShowAllUsersGroup) {
            this.groups = groups;
            this.mayShowAllUsersGroup = mayShowAllUsersGroup;
        }
    }

    public GroupsSecurity listGroupNamesWithSecurity(AuthCtx authCtx, boolean localOnly) throws IOException {
        GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        return new GroupsSecurity(listGroupNames(authCtx, localOnly), !gs.security.restrictUsersAndGroupsVisibility);
    }

    /**
     * Under visibility restriction, a non-admin only gets the groups they belong to; admins get
     * all. localOnly further drops every group whose source is not LOCAL. authCtx is only read
     * when the restriction is on.
     */
    public List<String> listGroupNames(AuthCtx authCtx, boolean localOnly) throws IOException {
        GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        List<String> ret = new ArrayList<>();
        for (UsersDAO.Group g : dao.listGroupsUnsafe()) {
            boolean addIt = true;
            if (gs.security.restrictUsersAndGroupsVisibility && !authCtx.isAdmin()) {
                if (!authCtx.getGroupsIfRelevant().contains(g.name)) {
                    addIt = false;
                }
            }
            if (localOnly) {
                if (g.sourceType != UserSourceType.LOCAL) {
                    addIt = false;
                }
            }
            if (addIt) {
                ret.add(g.name);
            }
        }
        return ret;
    }

    @UIModel
    public static class GroupNameAndDesc {
        public String name;
        public String description;
        public GroupNameAndDesc(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }

    @UIModel
    public static class GroupsNameAndDescSecurity {
        public List<GroupNameAndDesc> groups;
        public boolean mayShowAllUsersGroup;
        public GroupsNameAndDescSecurity(List<GroupNameAndDesc> groups, boolean mayShowAllUsersGroup) {
            this.groups = groups;
            this.mayShowAllUsersGroup = mayShowAllUsersGroup;
        }
    }

    /**
     * Reuses the visibility filter of listGroupNamesWithSecurity, then makes a second pass over
     * the groups to attach descriptions. The order follows the DAO listing, not the filtered name
     * list.
     */
    public GroupsNameAndDescSecurity listGroupsNameAndDescWithSecurity(AuthCtx authCtx, boolean localOnly) throws IOException {
        GroupsSecurity visibleGroups = listGroupNamesWithSecurity(authCtx, localOnly);
        Set<String> visibleNames = new HashSet<>(visibleGroups.groups);

        List<GroupNameAndDesc> groups = new ArrayList<>();
        for (UsersDAO.Group group : dao.listGroupsUnsafe()) {
            if (visibleNames.contains(group.name)) {
                groups.add(new GroupNameAndDesc(group.name, group.description));
            }
        }

        return new GroupsNameAndDescSecurity(groups, visibleGroups.mayShowAllUsersGroup);
    }

    public List<UsersDAO.Group> listGroupsFull() throws IOException {
        return dao.listGroups();
    }

    /**
     * Admins may always change email and display name; other callers only when
     * enableEmailAndDisplayNameModification is on. Unchanged values always pass: a non-admin
     * resubmitting the same email and display name is accepted even with the setting off.
     */
    private void checkCanEditEmailAndDisplayName(AuthCtx authCtx, UserDTOBase existingUser, UserDTOBase newUser) throws IOException, DKUSecurityException {
        GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        if (!authCtx.isAdmin() && ((!Objects.equals(existingUser.email, newUser.email) || !Objects.equals(existingUser.displayName, newUser.displayName)) && !gs.security.enableEmailAndDisplayNameModification)) {
            throw new DKUSecurityException("You are not allowed to edit your email or display name.");
        }
    }

    /**
     * Accepted when both passwords are blank (no password change) or when the old password is
     * given and correct. Example: a blank old password with a new password set fails with
     * ERR_SECURITY_WRONG_PASSWORD. Only email, display name, passwords and non-null properties or
     * secrets come from the input. Groups, profile, enabled flag and source type come from the
     * stored user. adminProperties stays null on the NoLeak copy, so the stored admin properties
     * are kept.
     */
    public UserEditResult editUserFromUI_PasswordCheck_AllowedFieldsOnly(UIUser inputUser, AuthCtx authCtx) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException, DKUSecurityException {
        // For security reasons, don't trust a passed in user object
        if ((StringUtils.isBlank(inputUser.oldPassword) && StringUtils.isBlank(inputUser.password)) ||
                (!StringUtils.isBlank(inputUser.oldPassword) && checkPassword(inputUser.login, inputUser.oldPassword))) {
            UIUser realUser = getUser_NoLeak(inputUser.login);
            // getUser_NoLeak shares the DAO user's groups list. The deep copy gives a user object
            // whose lists are not the DAO's own.
            realUser = (UIUser) JSON.deepCopy(realUser);

            checkCanEditEmailAndDisplayName(authCtx, realUser, inputUser);
            realUser.email = inputUser.email;
            realUser.displayName = inputUser.displayName;
            realUser.oldPassword = inputUser.oldPassword;
            realUser.password = inputUser.password;
            if (inputUser.userProperties != null) {
                realUser.userProperties = inputUser.userProperties;
            }
            if (inputUser.secrets != null) {
                realUser.secrets = inputUser.secrets;
            }
            return editUserFromUI_NoCheck(realUser,authCtx);
        }
        throw new CodedException(SecurityCodes.ERR_SECURITY_WRONG_PASSWORD, "Your old password is wrong");
    }

    /**
     * Does no password check. The clean user comes from storage with its preferences and sensitive
     * fields, and only email, non-null userProperties, secrets and credentials are taken from the
     * input. cleanUser.password is null, so no password change happens. The preferences are
     * re-saved with their current values.
     */
    public UserEditResult editUserFromAPI_AllowedFieldsOnly(APIUser inputUser, AuthCtx authCtx) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException, DKUSecurityException {
        // For security reasons, don't trust a passed in user object
        APIUser cleanUser = getUserForAPI_NoCheck_WithSensitive(authCtx, inputUser.login);
        cleanUser = (APIUser) JSON.deepCopy(cleanUser);
        checkCanEditEmailAndDisplayName(authCtx, cleanUser, inputUser);
        cleanUser.email = inputUser.email;
        if (inputUser.userProperties != null) {
            cleanUser.userProperties = inputUser.userProperties;
        }
        if (inputUser.secrets != null) {
            cleanUser.secrets = inputUser.secrets;
        }
        if (inputUser.credentials != null) {
            cleanUser.credentials = inputUser.credentials;
        }
        return editUserFromAPI_NoCheck(cleanUser,authCtx);
    }

    public boolean checkPassword(String login, String password) throws IOException, CodedException {
        return areLoginsCaseSensitive() ? dao.checkLogin(login, password) : dao.checkLoginIgnoreCase(login, password);
    }

    /**
     * Read from the general settings on every call, so a settings change takes effect without a
     * restart of this bean.
     */
    public boolean areLoginsCaseSensitive() {
        return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().security.caseSensitiveLogins;
    }

    /**
     * Returns null for an unknown login, where getUser_NoLeak relies on dao.getMandatory instead.
     */
    public UIUser getUserOrNull_NoLeak(String login) throws IOException {
        UsersDAO.User user = dao.getOrNull(login);
        return user != null ? makeUIUser_NoSensitive(user) : null;
    }

    public UIUser getUser_NoLeak(String login) throws IOException {
        return makeUIUser_NoSensitive(dao.getMandatory(login));
    }

    /**
     * Makes no visibility check; it adds admin properties, user properties and secrets to the UI
     * view.
     */
    public UIUser getUserForUI_WithSensitive(String login) throws IOException {
        UsersDAO.User user = dao.getMandatory(login);
        UIUser uiUser = makeUIUser_NoSensitive(user);
        uiUser.adminProperties = user.adminProperties;
        uiUser.userProperties = user.userProperties;
        uiUser.secrets = user.secrets;
        return uiUser;
    }

    /**
     * Under visibility restriction, a missing user gives a non-admin the same Unauthorized error
     * as a hidden one. Disabled users are visible here. Only the user viewing their own profile
     * gets userProperties and secrets, and trial status is computed but hidden from non-admins.
     */
    public UIUser getUserForUI_RestrictionCheck_UserSensitive(AuthCtx authCtx, String login, boolean includeProfileAndTrialComputation) throws IOException, DKUSecurityException {
        UsersDAO.User user = dao.getOrNull(login);
        GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        if (user == null && gs.security.restrictUsersAndGroupsVisibility && !authCtx.isAdmin()) {
            throw new UnauthorizedException("You may not view this profile", "profile-forbidden");
        } else if (user == null) {
            throw new NotFoundException("User does not exist");
        }

        boolean allowed = includedInUserList(authCtx, gs, user, null, true);
        if (!allowed) {
            throw new UnauthorizedException("You may not view this profile", "profile-forbidden");
        }
        UIUser uiUser = makeUIUser_NoSensitive(user);

        if (authCtx.getAssociatedDSSUserMand().equals(user.login)) {
            // we could also show the adminProperties to "user.login" but it's meaningless in that case as it cannot be edited from the settings modal
            uiUser.userProperties = user.userProperties;
            uiUser.secrets = user.secrets;
        }
        if (includeProfileAndTrialComputation) {
            uiUser.computeTrialStatus(gs, user);
            if (!authCtx.isAdmin()) {
                uiUser.trialStatus = null;
            }
        }
        return uiUser;

    }

    public void validateUserOrGroupRef(AuthCtx authCtx, @Nullable UserOrGroupRef reference) throws IOException, UnauthorizedException {
        validateUserOrGroupRef(authCtx, reference, null);
    }

    /**
     * A null reference is accepted. Otherwise exactly one of user and group must be set and
     * non-blank: both null, or both set, throws IllegalArgumentException. A reference equal to
     * additionalAllowedReference skips visibility but must still exist. A user reference goes
     * through the restricted profile lookup, which throws Unauthorized or NotFound. An unseen
     * group is Unauthorized for a restricted non-admin, and otherwise "Unknown group".
     */
    public void validateUserOrGroupRef(AuthCtx authCtx, @Nullable UserOrGroupRef reference, @Nullable UserOrGroupRef additionalAllowedReference) throws IOException, UnauthorizedException {
        if (reference == null) {
            return;
        } else if ((reference.user == null) == (reference.group == null) || (reference.user != null && StringUtils.isBlank(reference.user)) || (reference.group != null && StringUtils.isBlank(reference.group))) {
            throw new IllegalArgumentException("Specify exactly one non-empty user login or group name");
        } else if (reference.equals(additionalAllowedReference)) {
            if (reference.user != null) {
                dao.getMandatoryUnsafe(reference.user);
            } else {
                dao.getGroupMandatoryUnsafe(reference.group);
            }
        } else if (reference.user != null) {
            this.getUserForAPI_RestrictionCheck_NoSensitive(authCtx, reference.user);
        } else {
            if (!this.listGroupNames(authCtx, false).contains(reference.group)) {
                if (gsDAO.getUnsafeAutoTXN().security.restrictUsersAndGroupsVisibility && !authCtx.isAdmin()) {
                    throw new UnauthorizedException("You may not select this group", "group-forbidden");
                } else {
                    throw new IllegalArgumentException("Unknown group: " + reference.group);
                }
            }
        }
    }

    /**
     * Same existence and visibility rules as the UI profile lookup, but returns the API shape with
     * preferences and no sensitive fields.
     */
    public APIUser getUserForAPI_RestrictionCheck_NoSensitive(AuthCtx authCtx, String login) throws IOException, UnauthorizedException {
        UsersDAO.User user = dao.getOrNull(login);
        GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        if (user == null && gs.security.restrictUsersAndGroupsVisibility && !authCtx.isAdmin()) {
            throw new UnauthorizedException("You may not view this profile", "profile-forbidden");
        } else if (user == null) {
            throw new NotFoundException("User does not exist");
        }

        boolean allowed = includedInUserList(authCtx, gs, user, null, true);
        if (!allowed) {
            throw new UnauthorizedException("You may not view this profile", "profile-forbidden");
        }
        return makeAPIUser_NoSensitive(user);
    }

    public APIUser getUserForAPI_NoCheck_WithSensitive(AuthCtx authCtx, String login) throws IOException {
        return getUserForAPI_NoCheck_WithSensitive(authCtx, login, false);
    }

    /**
     * Makes no visibility check. Trial status is computed on request but cleared for non-admins.
     * Admin properties, user properties, secrets and credentials are all copied.
     */
    public APIUser getUserForAPI_NoCheck_WithSensitive(AuthCtx authCtx, String login, boolean includeProfileAndTrialComputation) throws IOException {
        UsersDAO.User user = dao.getMandatory(login);
        APIUser uiUser = makeAPIUser_NoSensitive(user);
        if (includeProfileAndTrialComputation) {
            GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
            uiUser.computeTrialStatus(gs, user);
            if (!authCtx.isAdmin()) {
                uiUser.trialStatus = null;
            }
        }
        uiUser.adminProperties = user.adminProperties;
        uiUser.userProperties = user.userProperties;
        uiUser.secrets = user.secrets;
        uiUser.credentials = user.credentials;
        return uiUser;
    }

    /**
     * Replaces userProfile with the trial-adjusted effective profile and copies the user-level
     * sensitive fields only; adminProperties is left out.
     */
    public APIUser getUserForAPI_NoCheck_WithUserSensitive (String login) throws IOException {
        UsersDAO.User user = dao.getMandatory(login);
        APIUser uiUser = makeAPIUser_NoSensitive(user);
        uiUser.userProfile = getResultingUserProfileForTrials(user);
        uiUser.userProperties = user.userProperties;
        uiUser.secrets = user.secrets;
        uiUser.credentials = user.credentials;
        return uiUser;
    }

    /**
     * Adds the user image hash, and replaces userProfile with what the licence service resolves
     * for that name, which may be the fallback profile.
     */
    private UIUser makeUIUser_NoSensitive(UsersDAO.User u) throws IOException {
        assert(u != null);
        UIUser ud = new UIUser(u);
        ud.objectImgHash = imagesDAO.getOriginalImageHash(null, "USER", u.login);
        ud.userProfile = limitsService.getUserProfileByNameOrFallback(u.userProfile).profile;
        return ud;
    }

    /**
     * Loads the user's settings into preferences. Unlike the UI variant, it keeps the stored
     * userProfile.
     */
    private APIUser makeAPIUser_NoSensitive(UsersDAO.User u) throws IOException {
        assert(u != null);
        APIUser ud = new APIUser(u, new APIUserPreferences(userSettingsService.getForUser(u.login)));
        ud.objectImgHash = imagesDAO.getOriginalImageHash(null, "USER", u.login);
        return ud;
    }

    /**
     * If the general settings cannot be read, this logs a warning and falls back to the stored
     * profile instead of failing the caller.
     */
    private String getResultingUserProfileForTrials(UsersDAO.User user) {
        try {
            GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
            Pair<LicenseEnforcementService.TrialTokenStatus, String> trialStatusAndResultingProfile = computeTrialStatusAndResultingUserProfile(gs, user);
            return trialStatusAndResultingProfile.second;
        } catch (IOException e) {
            logger.warn("Failed to retrieve trial status", e);
            return user.userProfile;
        }
    }

    /**
     * True when any of the user's groups exists and is flagged admin; group names missing from the
     * DAO are ignored. An unknown login fails in getMandatoryUnsafe.
     */
    public boolean isAdmin(String login) throws IOException {
        UsersDAO.User u = dao.getMandatoryUnsafe(login);
        for (String groupName : u.groups) {
            UsersDAO.Group g = dao.getGroupUnsafe(groupName);
            if (g != null && g.isAdmin())
                return true;
        }
        return false;
    }

    public boolean isDisabled(String login) throws IOException {
        UsersDAO.User u = dao.getMandatoryUnsafe(login);
        return !u.enabled;
    }

    /**
     * Writes straight through dao.saveUser, so no policy hooks, credit checks or UserChangedEvent
     * are involved.
     */
    private void enableDisableUserAdmin(String login, boolean enable) throws IOException {
        UsersDAO.User u = dao.getMandatory(login);
        u.enabled = enable;
        dao.saveUser(u);
    }

    /**
     * When disabling, the caller's own login is moved to the end of the list, which is modified in
     * place. When enabling, the order is left as given.
     */
    public void enableDisableUsersAdmin(List<String> logins, AuthCtx u, boolean enable) throws IOException {
        if(!enable)  makeCurrentLoginLast(logins, u.getAssociatedDSSUser());
        for(String login : logins) {
            enableDisableUserAdmin(login, enable);
        }
    }

    // Admin doesn't need to keep our user but needs to get rid of credentials and permissions
    public void deleteUserAdmin(String login) throws Exception {
        // Remove user permissions
        for (SerializedProject sp : projectService.listAll()) {
            // Removes every permission item naming this user from each project, and saves only the
            // projects that changed.
            boolean changed = false;
            ListIterator<SerializedProject.PermissionItem> it = sp.permissions.listIterator();
            while(it.hasNext()) {
                SerializedProject.PermissionItem pi = it.next();
                if (pi != null && login.equals(pi.user)) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                logger.info("Changed permissions of project "+sp.projectKey);
                projectService.setPermissions(sp, true);
            }
        }
        // Remove user access to secrets
        secretsManagerService.removeUserAccess(login);
        // Access to secrets is removed from both the secrets manager and the vaults before the
        // user's sessions and records are deleted.
        vaultsService.removeUserAccess(login);

        // Remove existing sessions
        sessionDao.removeExistingSessionsForUser(login, SessionRevokedException.Reason.USER_DELETED);

        // Delete all user related data
        dao.deleteUser(login);
        // The user record, settings, user data and the personal asset collection are each deleted
        // through their own service.
        userSettingsService.deleteUser(login);
        userDataService.deleteUser(login);
        enterpriseAssetLibraryService.deleteMyAssetsCollection(login);
        // The DELETED event is queued to publish only after the surrounding transaction.
        pubSub.publishAfterTransaction(new UserChangedEvent(login, UserChangedEvent.ActionType.DELETED));
    }

    /**
     * Only acts when the edit changed the password. It revokes every session except the one
     * holding accessTokenToKeep, so the caller's current session can survive.
     */
    public void revokeSessionsForUserIfPasswordChanged(UserEditResult editResult, @Nullable String accessTokenToKeep) throws IOException {
        if (editResult.passwordChanged()) {
            sessionDao.removeExistingSessionsForUserExcept(editResult.login, accessTokenToKeep, SessionRevokedException.Reason.PASSWORD_CHANGED);
        }
    }

    /**
     * Revokes every session of each login, with no exception, giving PASSWORD_CHANGED as the
     * reason.
     */
    public void revokeSessionsForUsers(Collection<String> logins) throws IOException {
        for (String login : logins) {
            sessionDao.removeExistingSessionsForUserExcept(login, null, SessionRevokedException.Reason.PASSWORD_CHANGED);
        }
    }

    /**
     * Rejects blank input and anything outside the login character set. For example "alice.b@corp"
     * passes, while "alice b" and "" fail.
     */
    public boolean isValidLogin(String login) {
        if(StringUtils.isBlank(login) || !loginPattern.matcher(login).find()) {
            return false;
        }
        return true;
    }

    /**
     * Returns silently when welcome emails are off, the profile is null or "NONE", or the flag
     * says the email was already sent. Every failure is logged and swallowed, so callers never see
     * an exception.
     */
    @Override
    public void sendWelcomeEmail(DkuUser user) {
        try {
            GeneralSettingsDAO.GeneralSettings generalSettings = gsDAO.getUnsafeAutoTXN();
            GeneralSettingsDAO.WelcomeEmailSettings welcomeEmailSettings = generalSettings.welcomeEmailSettings;
            if (welcomeEmailSettings == null || !welcomeEmailSettings.enabled) {
                return; // if disabled, don't send email
            }
            String profile = user.getUserProfile();
            if (profile == null || "NONE".equals(profile)) {
                return; // no user profile or the NONE profile gives no DSS access
            }
            if (user.isWelcomeEmailSent()) {
                return; // welcome email already sent to this user
            }

            String userLogin = user.getLogin();
            String userEmail = user.getEmail();
            WelcomeEmailBuilder welcomeEmailBuilder = new WelcomeEmailBuilder(variablesService);
            UserSettingsService.EmailNotificationsSettings params = welcomeEmailBuilder.createWelcomeEmailParams(generalSettings);
            String recipient = welcomeEmailBuilder.getRecipient(userLogin, userEmail);
            String emailBody = welcomeEmailBuilder.createWelcomeEmailBody(welcomeEmailSettings);
            Multipart content = welcomeEmailBuilder.makeEmailContent(params, emailBody);
            EmailNotificationsSender sender = new EmailNotificationsSender();

            // Waiting on the future means the sent flag below is only written after a successful
            // send; a failed send throws into the catch and leaves the flag unset.
            Future<InfoMessage.InfoMessages> emailSendingFuture = sender.sendToUser(DSSAuthCtx.internalAdminAuth(), recipient, params, content);
            // Wait for user email to be sent, to make sure we will not send the welcome email twice for this user
            emailSendingFuture.get();
            // Opens its own write transaction as DSS and reloads the user before setting the flag.
            // In addUserAdmin_NT it runs after the creating transaction has committed.
            try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                UsersDAO.User dkuUser = dao.getOrNull(user.getLogin());
                dkuUser.setWelcomeEmailSent();
                dao.saveUser(dkuUser);
                t.commit("Set welcome email sent");
            }
        } catch (Exception e) {
            logger.warn(String.format("Couldn't send email to '%s' because '%s'", StringUtils.isBlank(user.getEmail()) ? user.getLogin() : user.getEmail(), e.getMessage()), e);
        }
    }

    /**
     * Uses the settings passed in rather than the stored ones, sends to the raw address given, and
     * marks nothing as sent. Failures are logged and rethrown so the caller sees them.
     */
    public void testWelcomeEmail(String email, GeneralSettingsDAO.GeneralSettings generalSettings, List<IntegrationChannel> integrationChannels) throws Exception {
        try {
            GeneralSettingsDAO.WelcomeEmailSettings welcomeEmailSettings = generalSettings.welcomeEmailSettings;
            if (welcomeEmailSettings == null || !welcomeEmailSettings.enabled) {
                logger.error("Welcome email settings not enabled");
                throw new IllegalArgumentException("Welcome email settings not enabled");
            }
            // A blank or unknown email channel id fails here, before any email content is built.
            IntegrationChannel channel = getChannel(integrationChannels, generalSettings.notifications.emailChannelId);
            EmailNotificationsSender sender = new EmailNotificationsSender(generalSettings.studioMailAddress, channel);
            WelcomeEmailBuilder welcomeEmailBuilder = new WelcomeEmailBuilder(variablesService);
            UserSettingsService.EmailNotificationsSettings params = welcomeEmailBuilder.createWelcomeEmailParams(generalSettings);
            String emailBody = welcomeEmailBuilder.createWelcomeEmailBody(welcomeEmailSettings);
            Multipart content = welcomeEmailBuilder.makeEmailContent(params, emailBody);
            Future<InfoMessage.InfoMessages> emailSendingFuture = sender.sendToUser(DSSAuthCtx.internalAdminAuth(), email, params, content);
            emailSendingFuture.get();
        } catch (Exception e) {
            logger.warn(String.format("Couldn't send email to '%s' because '%s'", email, e.getMessage()), e);
            throw e;
        }
    }

    /**
     * Re-reads the current user in a read transaction and sends only when the profile changed away
     * from "NONE". Example: NONE to READER sends; READER to NONE does not.
     */
    @Override
    public void sendWelcomeEmailWhenProfileChange(DkuUser oldUser) {
        if (oldUser == null) {
            return;
        }
        DkuUser newUser;
        try (Transaction rt = transactionService.retrieveOrBeginRead()) {
            newUser = dao.getOrNull(oldUser.getLogin());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return;
        }
        if (newUser == null) {
            return;
        }
        if (!Objects.equals(newUser.getUserProfile(), oldUser.getUserProfile()) && "NONE".equals(oldUser.getUserProfile())) {
            sendWelcomeEmail(newUser);
        }
    }


    /**
     * Every validation failure here is raised with the single code
     * ERR_SECURITY_CRUD_INVALID_SETTINGS.
     */
    private void check(boolean condition, String msg) throws CodedException {
        if (!condition) {
            throw new CodedException(SecurityCodes.ERR_SECURITY_CRUD_INVALID_SETTINGS, msg);
        }
    }

    /**
     * Drops null entries and keeps unknown group names with a warning. Example: input [a, null, x]
     * where only "a" exists becomes [a, x], with one warning for the null and one for "x".
     */
    private void filterNullGroups(UserDTOBase inputUser) throws IOException {
        if (inputUser.groups == null) {
            return;
        }
        List<String> filtered = new ArrayList<>();
        Set<String> groups = dao.listGroupsUnsafe().stream().map(UsersDAO.Group::getName).collect(Collectors.toSet());
        for (String group : inputUser.groups) {
            if (group == null) {
                logger.warnV("Null group for user '%s', forgetting", inputUser.login);
            } else {
                filtered.add(group);
                if (!groups.contains(group)) {
                    logger.warnV("Group '%s' not found, added to the user '%s' though", group, inputUser.login);
                }
            }
        }
        inputUser.groups = filtered;
    }

    /**
     * Must be called with no attached transaction, since it opens its own write transaction as the
     * caller. Field validation happens before the transaction, and the admin check is the first
     * step inside it.
     */
    public InfoMessage.InfoMessages addUserAdmin_NT(UIUser inputUser, AuthCtx authCtx) throws Exception {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        TransactionContext.assertNoAttachedTransaction();

        check(StringUtils.isNotBlank(inputUser.displayName), "Display name cannot be empty");
        check(StringUtils.isNotBlank(inputUser.login), "Login cannot be empty");
        check(!inputUser.login.isEmpty(), "Login name is too short (min. 1 character)");
        check(isValidLogin(inputUser.login), "Login is invalid or contains special characters");

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            // Passes a null previous user, so any new user created with the POWER_USER profile
            // goes through the credit check.
            checkPowerUserCreditsBeforeSave(null, inputUser.login, inputUser.userProfile);
            UsersDAO.User usr;
            filterNullGroups(inputUser);
            // The stored record depends on the source type: LOCAL and LOCAL_NO_AUTH users are
            // created through dao.addUser, the latter with a null password, and the listed
            // external types through addForeignUser. A null sourceType fails the switch with a
            // NullPointerException.
            switch (inputUser.sourceType) {
            case LOCAL:
                usr = dao.addUser(inputUser.login, inputUser.password);
                usr.displayName = inputUser.displayName;
                usr.groups = inputUser.groups;
                usr.email = inputUser.email;
                usr.userProfile = inputUser.userProfile;
                // The trial-token helper only applies the token when the caller qualifies for it;
                // otherwise the token in the input is ignored.
                updateUserTrialTokenIfDataikerCloudAdmin(usr, inputUser.trialToken, authCtx);
                break;
            case PAM:
            case LDAP:
            case AZURE_AD:
            case CUSTOM:
                usr = new UsersDAO.User(inputUser.login, inputUser.sourceType);
                usr.displayName = inputUser.displayName;
                usr.email = inputUser.email;
                usr.groups = inputUser.groups;
                usr.userProfile = inputUser.userProfile;
                updateUserTrialTokenIfDataikerCloudAdmin(usr, inputUser.trialToken, authCtx);
                dao.addForeignUser(usr);
                break;
            case LOCAL_NO_AUTH:
                usr = dao.addUser(inputUser.login, null);
                usr.displayName = inputUser.displayName;
                usr.groups = inputUser.groups;
                usr.email = inputUser.email;
                usr.userProfile = inputUser.userProfile;
                // dao.addUser creates the record, then the source type is overridden here to mark
                // it as having no authentication.
                usr.sourceType = UserSourceType.LOCAL_NO_AUTH;
                updateUserTrialTokenIfDataikerCloudAdmin(usr, inputUser.trialToken, authCtx);
                break;
            default:
                throw new DSSInternalErrorException("Invalid  auth source type: " + inputUser.sourceType);
            }
            // allow adminProperties and properties to be set when creating a user
            if (inputUser.adminProperties != null) {
                usr.adminProperties = inputUser.adminProperties;
            }
            if (inputUser.userProperties != null) {
                usr.userProperties = inputUser.userProperties;
            }
            // Only a LOCAL user with a non-blank password gets a context carrying the password, so
            // the pre-save hooks can see it. Every other case saves without one.
            UserSaveContext usc = (inputUser.sourceType == UserSourceType.LOCAL && StringUtils.isNotBlank(inputUser.password)) ? UserSaveContext.buildDefaultWithPassword(inputUser.password) : UserSaveContext.buildDefaultWithoutPassword();
            saveUser(usr, true, usc, authCtx);
            // Users on a trial token, or with the "NONE" profile, are not counted against the user
            // quota. The check runs before the commit, so exceeding the quota means the
            // transaction is never committed.
            boolean userWillUseALicense = usr.trialToken == null && !"NONE".equals(usr.userProfile);
            if (userWillUseALicense)  {  // if the new user has a trial license the license quota should not to be checked
                limitsService.checkUsersOverQuota("create a user");
            }
            t.commit("Created user " + usr.login);
            // Called after the commit, and opens its own transaction to record that the email was
            // sent.
            sendWelcomeEmail(usr);

            return ret;
        }
    }

    /**
     * Removes every occurrence of the current login and appends it once. Example: [me, a, me, b]
     * becomes [a, b, me]. The list is changed in place, and nothing happens when the login is
     * absent.
     */
    private void makeCurrentLoginLast(List<String> logins, String currentLogin) {
        if (logins.contains(currentLogin)) {
            logins.removeAll(Collections.singletonList(currentLogin));
            logins.add(currentLogin);
        }
    }

    /**
     * Saves one user at a time for each (group, user) pair where membership actually changes.
     */
    private void removeUsersFromGroups(List<String> logins, List<String> groupNames, AuthCtx authCtx) throws IOException, CodedException {
        for (String groupName : groupNames) {
            for (String login : logins) {
                removeUserFromGroup(login, groupName, authCtx);
            }
        }
    }

    /**
     * Returns an empty UserDiff without saving when the user is not in the group.
     */
    private UserDiff removeUserFromGroup(String login, String group, AuthCtx authCtx) throws IOException, CodedException {
        UsersDAO.User usr = dao.getMandatory(login);
        if (!usr.groups.contains(group)) {
            return new UserDiff(); // nothing to do
        }
        usr.groups.remove(group);
        return saveUser(usr, false, UserSaveContext.buildDefaultWithoutPassword(), authCtx);
    }

    /**
     * Each group is checked to exist before any user is added to it, and its canonical name from
     * the DAO is what gets stored.
     */
    private void addUsersToGroups(List<String> users, List<String> groupNames, AuthCtx authCtx) throws IOException, CodedException {
        for (String groupName : groupNames) {
            UsersDAO.Group group = getGroupMandatory(groupName);
            for (String user : users) {
                addUserToGroup(user, group.name, authCtx);
            }
        }
    }

    private void addUserToGroup(String login, String group, AuthCtx authCtx) throws IOException, CodedException {
        UsersDAO.User usr = dao.getMandatory(login);
        if (usr.groups.contains(group)) {
            return; // nothing to do
        }
        usr.groups.add(group);
        saveUser(usr, false, UserSaveContext.buildDefaultWithoutPassword(), authCtx);
    }

    // Warning: this user param MUST NOT have been recv from UI
    public UserEditResult editUserFromUI_NoCheck(UIUser inputUser, AuthCtx authCtx) throws IOException, CodedException {
        // Replaces rather than patches: source type, email, display name, enabled flag and profile
        // are all overwritten from the input. The groups become the stored external groups plus
        // the input groups. adminProperties, userProperties and secrets change only when the input
        // provides them.
        check(StringUtils.isNotBlank(inputUser.displayName), "Display name cannot be empty");

        filterNullGroups(inputUser);

        UsersDAO.User usr = dao.getMandatory(inputUser.login);

        updateUserFromDTOBase(usr, inputUser);

        // allow adminProperties and userProperties to be updated from the settings dialog
        if (inputUser.adminProperties != null) {
            usr.adminProperties = inputUser.adminProperties;
        }
        if (inputUser.userProperties != null) {
            usr.userProperties = inputUser.userProperties;
        }

        updateSecretsIfNeeded(authCtx, usr, inputUser.secrets);

        // A new password is applied only for LOCAL users; for any other source type a supplied
        // password is ignored.
        boolean setSecurePassword = !StringUtils.isBlank(inputUser.password) && inputUser.sourceType == UserSourceType.LOCAL;
        if (setSecurePassword) {
            usr.setSecurePassword(inputUser.password);
        }
        UserSaveContext usc = setSecurePassword ? UserSaveContext.buildDefaultWithPassword(inputUser.password) : UserSaveContext.buildDefaultWithoutPassword();
        // passwordChanged in the result is what revokeSessionsForUserIfPasswordChanged later uses
        // to revoke the other sessions.
        return new UserEditResult(usr.login, setSecurePassword, saveUser(usr, false, usc, authCtx));
    }

    /**
     * Same replace semantics as the UI edit, plus preferences and credentials.
     * inputUser.preferences must be non-null because updateUserSettings reads it unconditionally.
     */
    public UserEditResult editUserFromAPI_NoCheck(APIUser inputUser, AuthCtx authCtx) throws IOException, CodedException {
        check(StringUtils.isNotBlank(inputUser.displayName), "Display name cannot be empty");
        filterNullGroups(inputUser);
        UsersDAO.User usr = dao.getMandatory(inputUser.login);

        updateUserSettings(inputUser.login, inputUser.preferences);
        updateUserFromDTOBase(usr, inputUser);

        // allow adminProperties and userProperties to be updated from the settings dialog
        if (inputUser.adminProperties != null) {
            usr.adminProperties = inputUser.adminProperties;
        }
        if (inputUser.userProperties != null) {
            usr.userProperties = inputUser.userProperties;
        }

        updateSecretsIfNeeded(authCtx, usr, inputUser.secrets);

        if (inputUser.credentials != null) {
            // Each credential password is encrypted unless it is already encrypted or empty, using
            // the credential key as the field name. The whole credentials map then replaces the
            // stored one.
            for (Map.Entry<String, ICredentialsService.StoredCredential> e : inputUser.credentials.entrySet()) {
                if (e.getValue().password != null) {
                    e.getValue().password = symetricCryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).user(inputUser.login).field(e.getKey()).build(), e.getValue().password);
                }
            }
            usr.credentials = inputUser.credentials;
        }

        boolean setSecurePassword = !StringUtils.isBlank(inputUser.password) && inputUser.sourceType == UserSourceType.LOCAL;
        if (setSecurePassword) {
            usr.setSecurePassword(inputUser.password);
        }
        UserSaveContext usc = setSecurePassword ? UserSaveContext.buildDefaultWithPassword(inputUser.password) : UserSaveContext.buildDefaultWithoutPassword();
        // For a qualifying caller, a null trialToken in the input clears the user's existing
        // token.
        updateUserTrialTokenIfDataikerCloudAdmin(usr, inputUser.trialToken, authCtx);
        return new UserEditResult(usr.login, setSecurePassword, saveUser(usr, false, usc, authCtx));
    }

    /**
     * Patch semantics: only non-null fields change, and a display name that is given must not be
     * blank. Given groups keep the stored external groups and replace the local ones. The
     * trial-token helper still runs, so a null token clears the stored one for qualifying callers.
     */
    public UserEditResult editUserFromAPIDiff_NoCheck(APIUser userModifications, AuthCtx authCtx) throws IOException, CodedException, IllegalArgumentException {
        UsersDAO.User user = dao.getOrNull(userModifications.login);
        if (user == null) throw new IllegalArgumentException("User '" + userModifications.login + "' does not exist");

        if (userModifications.displayName != null) {
            check(StringUtils.isNotBlank(userModifications.displayName), "Display name cannot be empty");
            user.displayName = userModifications.displayName;
        }

        if (userModifications.preferences != null) {
            updateUserSettings(userModifications.login, userModifications.preferences);
        }

        updateUserFromDTOBaseDiff(user, userModifications);

        // allow adminProperties and userProperties to be updated from the settings dialog
        if (userModifications.adminProperties != null) {
            user.adminProperties = userModifications.adminProperties;
        }

        if (userModifications.userProperties != null) {
            user.userProperties = userModifications.userProperties;
        }

        updateSecretsIfNeeded(authCtx, user, userModifications.secrets);

        if (userModifications.credentials != null) {
            for (Map.Entry<String, ICredentialsService.StoredCredential> e : userModifications.credentials.entrySet()) {
                if (e.getValue().password != null) {
                    e.getValue().password = symetricCryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).user(userModifications.login).field(e.getKey()).build(), e.getValue().password);
                }
            }
            user.credentials = userModifications.credentials;
        }

        boolean setSecurePassword = userModifications.sourceType == UserSourceType.LOCAL && !StringUtils.isBlank(userModifications.password);
        if (setSecurePassword) {
            user.setSecurePassword(userModifications.password);
        }

        UserSaveContext userSaveContext = setSecurePassword ? UserSaveContext.buildDefaultWithPassword(userModifications.password) : UserSaveContext.buildDefaultWithoutPassword();
        updateUserTrialTokenIfDataikerCloudAdmin(user, userModifications.trialToken, authCtx);
        return new UserEditResult(user.login, setSecurePassword, saveUser(user, false, userSaveContext, authCtx));

    }

    /**
     * Read-modify-write of the stored settings: each non-null preference overwrites its field and
     * nulls leave values alone. Example: rememberPositionFlow=false sets disableFlowZoomTracking
     * to true.
     */
    private void updateUserSettings(String login, APIUserPreferences inputUserPreferences) throws IOException {
        UserSettingsService.UserSettings userSettings = userSettingsService.getForUser(login);

        if (inputUserPreferences.uiLanguage != null) {
            userSettings.uiLanguage = inputUserPreferences.uiLanguage;
        }

        if (inputUserPreferences.rememberPositionFlow != null) {
            userSettings.disableFlowZoomTracking = !inputUserPreferences.rememberPositionFlow;
        }

        if (inputUserPreferences.mentionEmails != null) {
            userSettings.mentionEmails.enabled = inputUserPreferences.mentionEmails;
        }

        if (inputUserPreferences.discussionEmails != null) {
            userSettings.discussionEmails.enabled = inputUserPreferences.discussionEmails;
        }

        if (inputUserPreferences.accessRequestEmails != null) {
            userSettings.accessRequestEmails.enabled = inputUserPreferences.accessRequestEmails;
        }

        if (inputUserPreferences.grantedAccessEmails != null) {
            userSettings.grantedAccessEmails.enabled = inputUserPreferences.grantedAccessEmails;
        }

        if (inputUserPreferences.grantedPluginRequestEmails != null) {
            userSettings.grantedPluginRequestEmails.enabled = inputUserPreferences.grantedPluginRequestEmails;
        }

        if (inputUserPreferences.pluginRequestEmails != null) {
            userSettings.pluginRequestEmails.enabled = inputUserPreferences.pluginRequestEmails;
        }

        if (inputUserPreferences.instanceAccessRequestsEmails != null) {
            userSettings.instanceAccessRequestsEmails.enabled = inputUserPreferences.instanceAccessRequestsEmails;
        }

        if (inputUserPreferences.profileUpgradeRequestsEmails != null) {
            userSettings.profileUpgradeRequestsEmails.enabled = inputUserPreferences.profileUpgradeRequestsEmails;
        }

        if (inputUserPreferences.codeEnvCreationRequestEmails != null) {
            userSettings.codeEnvCreationRequestEmails.enabled = inputUserPreferences.codeEnvCreationRequestEmails;
        }

        if (inputUserPreferences.grantedCodeEnvCreationRequestEmails != null) {
            userSettings.grantedCodeEnvCreationRequestEmails.enabled = inputUserPreferences.grantedCodeEnvCreationRequestEmails;
        }

        if (inputUserPreferences.dailyDigestsEmails != null) {
            userSettings.digests.enabled = inputUserPreferences.dailyDigestsEmails;
        }

        if (inputUserPreferences.offlineActivityEmails != null) {
            userSettings.offlineQueue.enabled = inputUserPreferences.offlineActivityEmails;
        }

        if (inputUserPreferences.loginLogoutNotifications != null) {
            userSettings.frontendNotifications.loginLogout = inputUserPreferences.loginLogoutNotifications;
        }

        if (inputUserPreferences.watchedObjectsEditionsNotifications != null) {
            userSettings.frontendNotifications.watchedObjectsEditions = inputUserPreferences.watchedObjectsEditionsNotifications;
        }

        if (inputUserPreferences.objectOnCurrentProjectCreatedDeletedNotifications != null) {
            userSettings.frontendNotifications.objectOnProjectCreatedDeleted = inputUserPreferences.objectOnCurrentProjectCreatedDeletedNotifications;
        }

        if (inputUserPreferences.anyObjectOnCurrentProjectEditedNotifications != null) {
            userSettings.frontendNotifications.anyObjectOnProjectEdited = inputUserPreferences.anyObjectOnCurrentProjectEditedNotifications;
        }

        if (inputUserPreferences.watchStarOnCurrentProjectNotifications != null) {
            userSettings.frontendNotifications.watchStar = inputUserPreferences.watchStarOnCurrentProjectNotifications;
        }

        if (inputUserPreferences.otherUsersJobsTasksNotifications != null) {
            userSettings.frontendNotifications.otherUsersTasks = inputUserPreferences.otherUsersJobsTasksNotifications;
        }

        if (inputUserPreferences.requestAccessNotifications != null) {
            userSettings.frontendNotifications.requestAccess = inputUserPreferences.requestAccessNotifications;
        }

        if (inputUserPreferences.scenarioRunNotifications != null) {
            userSettings.frontendNotifications.scenarioRun = inputUserPreferences.scenarioRunNotifications;
        }

        if (inputUserPreferences.cobuildNeedsUserInputNotifications != null) {
            userSettings.frontendNotifications.cobuildNeedsUserInput = inputUserPreferences.cobuildNeedsUserInputNotifications;
        }

        if (inputUserPreferences.playSoundOnJobCompletion != null) {
            userSettings.frontendNotifications.playSoundOnJobCompletion = inputUserPreferences.playSoundOnJobCompletion;
        }

        // The whole settings object is written back, even when every input field was null.
        userSettingsService.setUserSettings(login, userSettings);
    }

    /**
     * Patch variant of updateUserFromDTOBase: fields that are null in the DTO keep their stored
     * values, and groups are rebuilt only when the DTO provides a list.
     */
    private void updateUserFromDTOBaseDiff(UsersDAO.User user, UserDTOBase dto) throws IOException {
        if (dto.sourceType != null) user.sourceType = dto.sourceType;
        if (dto.email != null) user.email = dto.email;
        if (dto.displayName != null) user.displayName = dto.displayName;
        if (dto.enabled != null) user.enabled = dto.enabled;
        if (dto.groups != null) {
            List<String> newGrps = new ArrayList<>();
            if (user.groups != null) {
                for (String groupName : user.groups) {
                    if (!newGrps.contains(groupName)) {
                        UsersDAO.Group group = dao.getGroupUnsafe(groupName);
                        if (group != null && group.sourceType != UserSourceType.LOCAL) {
                            // keep external groups
                            newGrps.add(groupName);
                        }
                    }
                }
            }
            for (String groupName : dto.groups) {
                if (!newGrps.contains(groupName)) {
                    newGrps.add(groupName);
                }
            }
            user.groups = newGrps;
        }
        if (dto.userProfile != null) {
            user.userProfile = dto.userProfile;
        }
    }

    /**
     * Groups are rebuilt as the stored groups whose DAO record exists with a non-LOCAL source,
     * followed by the DTO groups, without duplicates. Example: stored [ldap-eng, local-a], where
     * ldap-eng is an LDAP group, with DTO [local-b] gives [ldap-eng, local-b]. A stored group
     * missing from the DAO is dropped unless the DTO lists it again.
     */
    private void updateUserFromDTOBase(UsersDAO.User user, UserDTOBase dto) throws IOException {
        user.sourceType = dto.sourceType;
        user.email = dto.email;
        user.displayName = dto.displayName;
        user.enabled = dto.enabled;

        List<String> newGrps = new ArrayList<>();
        if (user.groups != null) {
            for (String groupName : user.groups) {
                if (!newGrps.contains(groupName)) {
                    UsersDAO.Group group = dao.getGroupUnsafe(groupName);
                    if (group != null && group.sourceType != UserSourceType.LOCAL) {
                        // keep external groups
                        newGrps.add(groupName);
                    }
                }
            }
        }
        if (dto.groups != null) {
            for (String groupName : dto.groups) {
                if (!newGrps.contains(groupName)) {
                    newGrps.add(groupName);
                }
            }
        }
        user.groups = newGrps;
        user.userProfile = dto.userProfile;
    }

    /**
     * A null list leaves the stored secrets as they are. Any non-null list, even an empty one,
     * replaces them entirely, so secrets left out of the input are removed.
     */
    private void updateSecretsIfNeeded(AuthCtx authCtx, UsersDAO.User user, List<UserProperty> secrets) {
        if (secrets == null) {
            // consider no secrets info make no change to current secrets
            return;
        }

        // Indexes the currently stored secret values by name, so the crypto service can compare
        // each incoming value with the stored one under the same name.
        Map<String, SecretString> secretMap = new HashMap<>();
        if (user.secrets != null) {
            for (UserProperty property : user.secrets) {
                if (property instanceof UserProperty.SecretUserProperty encryptedProperty) {
                    secretMap.put(property.getName(), encryptedProperty.getSecretString());
                }
            }
        }

        List<UserProperty> encryptedSecrets = new ArrayList<>(secrets.size());
        for (UserProperty secret : secrets) {
            if (secret instanceof UserProperty.SecretUserProperty encryptedProperty) {
                // Each secret gets an encryption context bound to the caller, the login and its
                // name. Plain properties pass through unchanged.
                DKUSecretAccessCtx secretAccessCtx = DKUSecretAccessCtx.forEncryption().authCtx(authCtx).user(user.login).field(secret.getName()).build();
                SecretString encryptedValue = symetricCryptoService.encryptIfNotEncryptedOrChanged(secretAccessCtx, encryptedProperty.getSecretString(), secretMap.get(secret.getName()));
                encryptedSecrets.add(UserProperty.SecretUserProperty.build(secret.getName(), encryptedValue));
            } else {
                encryptedSecrets.add(secret);
            }
        }
        user.secrets = encryptedSecrets;
    }

    /**
     * Does nothing for callers who fail the permissions check. A given token must name exactly
     * this login and the user's current profile, which by now is the edited one. Example: a token
     * for login "a" with profile "X", applied while the user's profile is being set to "Y", throws
     * IllegalArgumentException.
     */
    private void updateUserTrialTokenIfDataikerCloudAdmin(UsersDAO.User user, @Nullable TrialToken trialToken, AuthCtx authCtx) {
        if (!permissionsService.isCloudDataikerAdmin(authCtx)) {
            return;
        }

        if (trialToken != null) { // check trial content is coherent
            TrialToken.Content tokenContent = trialToken.content;
            if (!Objects.equals(tokenContent.login, user.login) || !Objects.equals(tokenContent.userProfile, user.userProfile)) {
                throw new IllegalArgumentException("Trial token content does not match user information");
            }
        }

        user.trialToken = trialToken;
    }

    public UsersDAO.Group getGroup(String groupName) throws IOException {
        return dao.getGroup(groupName);
    }

    public UsersDAO.Group getGroupMandatory(String groupName) throws IOException {
        return dao.getGroupMandatory(groupName);
    }

    /**
     * Checks run in order: non-blank, no spaces, at most 80 characters, pattern, and a source type
     * other than SAAS or PAM. Example: "data team" fails on the space and an 81-character name
     * fails on length. The CREATED event is queued before the add but only published after the
     * transaction.
     */
    public void addGroup(UsersDAO.Group group) throws IOException, CodedException {
        check(StringUtils.isNotBlank(group.name), "Empty group name");
        check(!group.name.contains(" "), "Group name must not contain spaces");
        check(group.name.length() <= 80, "Group name is too long (80 characters maximum)");
        check(validGroupPattern.matcher(group.name).find(), "Group name is invalid or contains special characters");
        check(group.sourceType != UserSourceType.SAAS && group.sourceType != UserSourceType.PAM, "Invalid group source type");
        pubSub.publishAfterTransaction(new GroupChangedEvent(group.name, GroupChangedEvent.ActionType.CREATED));
        dao.addGroup(group);
    }

    /**
     * Fails fast if the group does not exist, then strips the group from every place that can
     * reference it before deleting the group record itself.
     */
    public InfoMessage.InfoMessages deleteGroup(AuthCtx user, String groupName) throws Exception {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

        dao.getGroupMandatoryUnsafe(groupName);

        // 1. Remove the group from its users
        for (UsersDAO.User u : dao.listUsers()) {
            // List.remove returns true only when the group was present, so only the users who were
            // members are saved. Each save goes through the policy hooks with the caller's
            // context.
            if (u.groups.remove(groupName)) {
                UserSaveContext usc = UserSaveContext.buildDefaultWithoutPassword();
                saveUser(u, false, usc, user);
            }
        }

        // 2. Remove the group from global API keys
        for (AbstractGlobalScopePublicAPIKey publicAPIKey : publicAPIKeysService.listGlobalAPIKeys()) {
            if (publicAPIKey instanceof GlobalScopePublicAPIKeyWithGroups apiKeyWithGroups) {
                List<String> keyGroups = apiKeyWithGroups.getGroups();
                if (keyGroups.contains(groupName)) {
                    // Builds a new key object with the remaining groups instead of modifying the
                    // listed key, then updates it by id.
                    List<String> newGroups = keyGroups.stream().filter(g -> !groupName.equals(g)).toList();
                    GlobalScopePublicAPIKeyWithGroups keyWithoutGroup = new GlobalScopePublicAPIKeyWithGroups(apiKeyWithGroups, newGroups);
                    publicAPIKeysService.updateGlobalAPIKeyById(keyWithoutGroup);
                }
            }
        }

        // Remove group connections permissions
        Map<String, DSSConnection> connections = connectionsDAO.list();
        List<Map.Entry<String, DSSConnection>> changedConnections = new ArrayList<>();
        for (Map.Entry<String, DSSConnection> connectionEntry : connections.entrySet()) {
            DSSConnection connection = connectionEntry.getValue();
            // Both the usage groups and, when present, the details-readability groups are cleaned.
            // The whole connection map is written once if any connection changed.
            boolean usagePermissionsChanged = connection.allowedGroups.removeIf(groupName::equals);
            boolean detailsPermissionsChanged = false;
            if (connection.detailsReadability != null) {
                detailsPermissionsChanged = connection.detailsReadability.allowedGroups.removeIf(groupName::equals);
            }
            if (!usagePermissionsChanged && !detailsPermissionsChanged) continue;
            changedConnections.add(connectionEntry);
        }
        if (!changedConnections.isEmpty()) {
            connectionsDAO.writeList(connections);
            // user may be null. In that case the connection events carry no deleting user or
            // display name.
            String  deletingUser = user == null ? null : user.getIdentifier();
            String deletingUserDisplayName = null;
            if (user != null) {
                PublicUser deletingUserPublicUser = getPublicUser(user.getAssociatedDSSUserOrIdentifier());
                deletingUserDisplayName = deletingUserPublicUser == null ? null : deletingUserPublicUser.displayName;
            }

            for (Map.Entry<String, DSSConnection> connectionEntry : changedConnections) {
                DSSConnection connection = connectionEntry.getValue();
                pubSub.publishAfterTransaction(new ConnectionChangedEvent(connectionEntry.getKey(), connection.getType(),
                        deletingUser, deletingUserDisplayName, ConnectionChangedEvent.ActionType.EDITED));
            }
        }

        // 3. Remove project permissions
        for (SerializedProject sp : projectService.listAll()) {
            // Removes the project permission items that name this group, and saves only the
            // projects that changed.
            boolean changed = false;
            ListIterator<SerializedProject.PermissionItem> it = sp.permissions.listIterator();
            while(it.hasNext()) {
                SerializedProject.PermissionItem pi = it.next();
                if (pi != null && groupName.equals(pi.group)) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                logger.info("Changed permissions of project "+sp.projectKey);
                projectService.setPermissions(sp);
            }
        }
        // 4. Remove project folder permissions
        for (ProjectFolder pf : projectFoldersService.listAll_Uncheck()) {
            // Items with a null group are skipped explicitly before the name comparison.
            boolean changed = false;
            ListIterator<ProjectFolder.PermissionItem> it = pf.permissions.listIterator();
            while(it.hasNext()) {
                ProjectFolder.PermissionItem pi = it.next();
                if (pi != null && pi.group != null && pi.group.equals(groupName)) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                logger.info("Changed permissions of project folder "+pf.name + " (" + pf.id + ")");
                projectFoldersService.saveProjectFolder_Uncheck(pf);
            }
        }
        // 5. Remove workspace permissions
        workspacesService.removeGroupFromPermissions_Uncheck(groupName, user);

        // 6. Remove cluster permissions
        for (Cluster cluster : clustersDAO.list()) {
            // removeIf returns true only when an entry was removed, so only the clusters that
            // changed are saved.
            if (cluster.permissions != null && cluster.permissions.removeIf(permission -> permission != null && groupName.equals(permission.group))) {
                clustersDAO.save(cluster);
            }
        }

        // 7. Remove infrastructure permissions
        apiNodeInfrasService.removeGroupFromPermissions_Uncheck(groupName);
        automationNodeInfrasService.removeGroupFromPermissions_Uncheck(groupName);

        // 8. Remove API services permissions
        publishedAPIServicesService.removeGroupFromPermissions_Uncheck(groupName);

        // 9. Remove published projects permissions
        publishedProjectsService.removeGroupFromPermissions_Uncheck(groupName);

        // 10. Remove group from secrets management permissions
        secretsManagerService.removeGroupAccess(groupName);
        vaultsService.removeGroupAccess(groupName);

        // 11. Remove the group
        dao.deleteGroup(groupName);
        pubSub.publishAfterTransaction(new GroupChangedEvent(groupName, GroupChangedEvent.ActionType.DELETED));
        // When impersonation is enabled, the result carries an info message saying that HDFS ACLs
        // may need a resync.
        if (impersonationResolverService.isEnabled()) {
            ret.withInfo(UserCodes.INFO_USER_GLOBAL_HDFS_ACL_RESYNC_REQUIRED, "After group deletion, you might need to resync all HDFS ACLs");
        }
        return ret;
    }

    /**
     * Fails if the group does not exist, then saves it and queues an EDITED event.
     */
    public GroupDiff updateGroup(UsersDAO.Group group) throws IOException {
        dao.getGroupMandatory(group.name);
        GroupDiff groupDiff = dao.saveGroup(group);
        pubSub.publishAfterTransaction(new GroupChangedEvent(group.name, GroupChangedEvent.ActionType.EDITED));
        return groupDiff;
    }

    /**
     * INSTANCE_INIT and EXTERNAL_SOURCE_UPDATE skip the pre-save policy hooks in saveUser; both
     * DEFAULT types run them.
     */
    public enum UserSaveContextType { INSTANCE_INIT, EXTERNAL_SOURCE_UPDATE, DEFAULT_WITHOUT_PASSWORD, DEFAULT_WITH_PASSWORD }

    /**
     * Only buildDefaultWithPassword carries a password, which reaches the pre-save hooks through
     * this context. Every other factory leaves it null.
     */
    public static class UserSaveContext {

        public final UserSaveContextType type;
        public final String password;

        private UserSaveContext(final UserSaveContextType type, final String password) {
            this.type = type;
            this.password = password;
        }

        public static UserSaveContext buildInstanceInit() {
            return new UserSaveContext(UserSaveContextType.INSTANCE_INIT, null);
        }

        public static UserSaveContext buildExternalSourceUpdate() {
            return new UserSaveContext(UserSaveContextType.EXTERNAL_SOURCE_UPDATE, null);
        }

        public static UserSaveContext buildDefaultWithoutPassword() {
            return new UserSaveContext(UserSaveContextType.DEFAULT_WITHOUT_PASSWORD, null);
        }

        public static UserSaveContext buildDefaultWithPassword(String pwd) {
            return new UserSaveContext(UserSaveContextType.DEFAULT_WITH_PASSWORD, pwd);
        }
    }

    /**
     * Returned by the edit methods so callers can decide whether to revoke sessions.
     */
    public record UserEditResult(String login, boolean passwordChanged, UserDiff userDiff) {}

    public UserDiff saveUser(UsersDAO.User u, boolean isCreationActionType, UserSaveContext usc, AuthCtx authCtx) throws IOException, CodedException {
        return saveUser(u, isCreationActionType ? UserChangedEvent.ActionType.CREATED : UserChangedEvent.ActionType.EDITED, usc, authCtx);
    }

    /**
     * Steps run in order: policy hooks (skipped for init and external-source contexts), then the
     * power-user credit check against the stored user for edits only. Creation is checked earlier,
     * in addUserAdmin_NT. Next comes the forced admin group when the license disallows user
     * security, then the DAO save and a queued UserChangedEvent.
     */
    public UserDiff saveUser(UsersDAO.User u, UserChangedEvent.ActionType actionType, UserSaveContext usc, AuthCtx authCtx) throws IOException, CodedException {
        if (usc.type != UserSaveContextType.INSTANCE_INIT && usc.type != UserSaveContextType.EXTERNAL_SOURCE_UPDATE) {
            // not INSTANCE_INIT or EXTERNAL_SOURCE_UPDATE => reachable from UI, so the custom policy hooks are consulted
            customPolicyHooksRegistry.onPreUserSave(authCtx, dao.getOrNull(u.login), u, usc);
        }
        if (actionType != UserChangedEvent.ActionType.CREATED) {
            UsersDAO.User previousUser = dao.getOrNull(u.login);
            checkPowerUserCreditsBeforeSave(previousUser, u.login, u.userProfile);
        }
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus lls = limitsService.getFeaturesStatus();
        if (!lls.userSecurityAllowed) {
            logger.infoV("Security not enabled, making the user an administrator: %s", u.login);
            boolean alreadyAnAdmin = false;
            for (String existingGroup : u.groups) {
                UsersDAO.Group g = dao.getGroupUnsafe(existingGroup);
                if (g != null && g.isAdmin()) {
                    alreadyAnAdmin = true;
                    break;
                }
            }
            if (!alreadyAnAdmin) {
                logger.info("Not currently in an admin group, creating a new one");
                // The new group is named from the login, "-admin-" and a six-character generated
                // suffix, so repeated calls do not reuse a name.
                String newGroupName = String.format("%s-admin-%s", u.login, SecretKeyGenerator.generate(6));
                UsersDAO.Group g = new UsersDAO.Group();
                g.sourceType = UserSourceType.LOCAL;
                g.name = newGroupName;
                g.withAdmin(true);
                dao.saveGroup(g);
                u.groups.add(newGroupName);
            }
        }
        UserDiff userDiff = dao.saveUser(u);
        pubSub.publishAfterTransaction(new UserChangedEvent(u.login, actionType));
        return userDiff;
    }

    /**
     * Only applies under agent management. It returns early when the previous user was already a
     * power user, or when the new profile is not "POWER_USER". Example: READER to POWER_USER is
     * checked, POWER_USER to POWER_USER is not, and a null previous user with POWER_USER is
     * checked.
     */
    private void checkPowerUserCreditsBeforeSave(UsersDAO.@Nullable User previousUser, String login, String newProfile) throws IOException, CodedException {
        if (!ApplicationConfigurator.isAgentManagement()) {
            return;
        }

        if (MiraCreditsManagementService.isPowerUser(previousUser) || !"POWER_USER".equals(newProfile)) {
            // not adding a new power user.
            return;
        }

        // The credits service is looked up from the Spring context at call time rather than
        // injected.
        MiraCreditsManagementService miraCreditsManagementService = SpringUtils.getBean(MiraCreditsManagementService.class);
        if (miraCreditsManagementService.wouldAddingPowerUserMakeCreditsNegative(login)) {
            throw new CodedException(SecurityCodes.ERR_SECURITY_POWER_USER_CREDITS_EXHAUSTED, "You don't have enough credits to add this power user.");
        }
    }

    /**
     * Starts from the base permissions for a union and merges in each group the user belongs to.
     * Group names unknown to the DAO add nothing.
     */
    public UsersDAO.GroupPermissions getUserEffectiveGroupPermissions(UsersDAO.User user) throws IOException {
        UsersDAO.GroupPermissions computed = UsersDAO.GroupPermissions.baseGroupPermissionsForUnion();
        for (UsersDAO.Group group : dao.listGroupsUnsafe()) {
            if (user.groups.contains(group.name)) {
                computed = computed.union(group);
            }
        }
        return computed;
    }

    /**
     * Runs the deletions in a write transaction opened as non-committable, then reports the
     * warnings the resulting state would raise. The caller's own login is moved last in the given
     * list.
     */
    public InfoMessage.InfoMessages prepareDeleteUsers_NT(List<String> logins, AuthCtx user) throws Exception {
        try (var rwt = transactionService.beginNonCommittableWriteAsDSS()) {
            // always keep the current user last
            makeCurrentLoginLast(logins, user.getAssociatedDSSUser());
            for (String login : logins) {
                deleteUserAdmin(login);
            }
            return checkCurrentState(user);
        }
    }

    /**
     * Same preview pattern for disabling, and it also reorders the given logins list.
     */
    public InfoMessage.InfoMessages prepareDisableUsers_NT(List<String> logins, AuthCtx user) throws IOException, DKUSecurityException {
        try (var ignored = transactionService.beginNonCommittableWriteAsDSS()) {
            enableDisableUsersAdmin(logins, user, false);
            return checkCurrentState(user);
        }
    }

    public InfoMessage.InfoMessages prepareDeleteGroup_NT(String groupName, AuthCtx user) throws Exception {
        try (var rwt = transactionService.beginNonCommittableWriteAsDSS()) {
            deleteGroup(user, groupName);
            return checkCurrentState(user);
        }
    }

    public InfoMessage.InfoMessages prepareEditUser_NT(UsersService.UIUser uiUser, AuthCtx user) throws LimitsStatusComputer.LicenseLimitException, IOException, DKUSecurityException, CodedException {
        try (var rwt = transactionService.beginNonCommittableWriteAsDSS()) {
            editUserFromUI_NoCheck(uiUser, user);
            return checkCurrentState(user);
        }
    }

    /**
     * Removals run before additions, as in assignUsersToGroups. Unlike that method, the current
     * login is not moved last.
     */
    public InfoMessage.InfoMessages prepareAssignUsersToGroups_NT(List<String> logins, List<String> groupsToAdd, List<String> groupsToRemove, AuthCtx user) throws IOException, DKUSecurityException, CodedException {
        try (var rwt = transactionService.beginNonCommittableWriteAsDSS()) {
            removeUsersFromGroups(logins, groupsToRemove, user);
            addUsersToGroups(logins, groupsToAdd, user);
            return checkCurrentState(user);
        }
    }

    /**
     * Performs the deletions inside whatever transaction the caller holds, and returns no
     * warnings.
     */
    public void deleteUsersAdmin(List<String> logins, AuthCtx user) throws Exception {
        // always keep the current user last
        makeCurrentLoginLast(logins, user.getAssociatedDSSUser());
        for (String login : logins) {
            deleteUserAdmin(login);
        }
    }

    /**
     * Removals run before additions, so a group listed in both groupsToAdd and groupsToRemove ends
     * up added.
     */
    public void assignUsersToGroups(List<String> logins, List<String> groupsToAdd, List<String> groupsToRemove, AuthCtx user) throws IOException, CodedException {
        // always keep the current user last
        makeCurrentLoginLast(logins, user.getAssociatedDSSUser());
        removeUsersFromGroups(logins, groupsToRemove, user);
        addUsersToGroups(logins, groupsToAdd, user);
    }

    /**
     * Each user is saved separately, with the policy hooks and the power-user credit check. The
     * profile name itself is not validated here.
     */
    public void assignUsersToProfile(List<String> logins, String newProfile, AuthCtx authCtx) throws IOException, CodedException {
        // always keep the current user last
        makeCurrentLoginLast(logins, authCtx.getAssociatedDSSUser());
        for (String login : logins) {
            UsersDAO.User user = dao.getMandatory(login);
            user.userProfile = newProfile;
            saveUser(user, false, UserSaveContext.buildDefaultWithoutPassword(), authCtx);
        }
    }

    public InfoMessage.InfoMessages prepareUpdateGroup_NT(UsersDAO.Group group, AuthCtx user) throws Exception {
        try (var rwt = transactionService.beginNonCommittableWriteAsDSS()) {
            updateGroup(group);
            return checkCurrentState(user);
        }
    }

    /**
     * The missing-admin warning is added independently. The self warnings are exclusive and
     * checked in order: own account gone, own admin rights lost, own account disabled. Example: a
     * caller who removes themselves from the only admin group gets WARN_USER_REVOKING_OWN_ADMIN,
     * plus WARN_USER_REMOVING_LAST_ADMIN if no admin remains.
     */
    private InfoMessage.InfoMessages checkCurrentState(AuthCtx user) throws IOException, DKUSecurityException {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();

        if (!hasAdminUsers(user)) {
            messages.withWarning(UserCodes.WARN_USER_REMOVING_LAST_ADMIN, null).summarize();
        }
        String dssUser = user.getAssociatedDSSUserMand();
        if (getUserOrNull_NoLeak(dssUser) == null) {
            messages.withWarning(UserCodes.WARN_USER_DELETING_OWN_ACCOUNT, null).summarize();
        } else if (!isAdmin(dssUser)) {
            messages.withWarning(UserCodes.WARN_USER_REVOKING_OWN_ADMIN, null).summarize();
        } else if (isDisabled(dssUser)) {
            messages.withWarning(UserCodes.WARN_USER_DISABLING_OWN_ADMIN, null).summarize();
        }

        return messages;
    }


    public Set<String> getMentions(String s) throws IOException {
        Set<String> ret = new HashSet<>();
        if (StringUtils.isBlank(s)) {
            return ret;
        }
        Matcher matcher = mentionPattern.matcher(s);
        while (matcher.find()) {
            String matched = matcher.group();
            String login = matched.substring(1);
            if (!ret.contains(login)) {
                // check user exists
                if (dao.getOrNull(login) != null) {
                    ret.add(login);
                }
            }
        }
        return ret;
    }

    /**
     * Return the set of mentions in s. This doesn't check that the user exists.
     */
    public Set<String> getMentionsNoExistenceCheck(String s) {
        // Unlike getMentions, there is no blank guard here, so s must be non-null.
        Set<String> ret = new HashSet<>();
        Matcher matcher = mentionPattern.matcher(s);
        while (matcher.find()) {
            String matched = matcher.group();
            String login = matched.substring(1);
            ret.add(login);
        }
        return ret;
    }

    public List<PublicUser> getPublicUsers(Collection<String> logins) throws IOException {
        return dao.getPublicUsers(logins);
    }

    public UsersDAO.User getInternalUserOrNullUnsafe(String login) throws IOException {
        return dao.getOrNullUnsafe(login);
    }

    public UsersDAO.User getInternalMandatoryUnsafe(String login) throws IOException {
        return dao.getMandatoryUnsafe(login);
    }

    /**
     * Filters the unsafe DAO listing down to enabled users, with no visibility check.
     */
    public List<UsersDAO.User> listUsersInternalUnsafeEnabledOnly() throws IOException {
        List<UsersDAO.User> res = new ArrayList<>();
        for (UsersDAO.User user : dao.listUsersUnsafe()) {
            if (user.enabled) {
                res.add(user);
            }
        }
        return res;
    }

    /**
     * Keeps enabled users whose groups contain the exact group name. Every user's groups list must
     * be non-null.
     */
    public List<UsersDAO.User> listUsersInternalUnsafeEnabledOnlyForGroup(String groupName) throws IOException {
        List<UsersDAO.User> res = new ArrayList<>();
        for (UsersDAO.User user : dao.listUsersUnsafe()) {
            if (user.enabled && user.groups.contains(groupName)) {
                res.add(user);
            }
        }
        return res;
    }

    /**
     * The logins are copied into a set for constant-time lookups; unknown logins are simply absent
     * from the result.
     */
    public List<UsersDAO.User> getUsersInternalUnsafeEnabledOnlyByLogins(Collection<String> logins) throws IOException {
        Set<String> loginsSet = new HashSet<>(logins);
        List<UsersDAO.User> res = new ArrayList<>();
        for (UsersDAO.User user : dao.listUsersUnsafe()) {
            if (user.enabled && loginsSet.contains(user.login)) {
                res.add(user);
            }
        }
        return res;
    }

    /**
     * Goes through dao.listUsers rather than the unsafe listing used by the methods above.
     */
    public List<UsersDAO.User> listUsersInternalEnabledOnly() throws IOException {
        return dao.listUsers().stream().filter(user -> user.enabled).collect(Collectors.toList());
    }

    public PublicUser getPublicUser(String login) throws IOException {
        return dao.getPublicUser(login);
    }

    public UserLastActivity getUserLastActivity(String login) throws IOException {
        return usersActivityDAO.getUserLastActivity(login);
    }

    public Map<String, UserLastActivity> getAllUsersActivity(boolean recreateOnError) throws IOException {
        return usersActivityDAO.getAllUsersActivity(recreateOnError);
    }

    public static Multimap<String, String> buildLoginsByEmailMap(List<? extends DkuUser> users) {
        Multimap<String, String> loginsByEmails = HashMultimap.create();
        users.forEach(user -> {
            String login = user.getLogin();
            String email = user.getEmail();
            if (StringUtils.isNotBlank(email)) {
                loginsByEmails.put(email.toLowerCase(Locale.ROOT), login);
            }
            // Logins that look like email addresses are indexed too
            if (StringUtils.indexOf(login, '@') > 0) {
                loginsByEmails.put(login.toLowerCase(Locale.ROOT), login);
            }
        });
        return loginsByEmails;
    }

    /**
     * A blank id is a configuration error, and an id with no matching channel is
     * NotFoundException; the first channel with the id wins.
     */
    private static @NonNull IntegrationChannel getChannel(List<IntegrationChannel> integrationChannels, String channelId) throws IOException {
        if (StringUtils.isBlank(channelId)) {
            throw new IllegalConfigurationException("The messaging channel for notification emails is not configured.");
        }
        IntegrationChannel channel = integrationChannels.stream().filter(chan -> channelId.equals(chan.id)).findFirst().orElse(null);
        if (channel == null) {
            throw new NotFoundException("The messaging channel configured for notification emails does not exist: " + channelId);
        }
        return channel;
    }

    /**
     * Shared by every method above for warnings about groups, emails, permissions and trial
     * status.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.users");

    /**
     * Read the user (must have admin rights)
     */
    public APIUser getUserForAPI_NoCheck_WithSensitive(String login) throws IOException {
        // Same data as the AuthCtx variant, without trial computation and with no caller context
        // at all.
        UsersDAO.User user = dao.getMandatory(login);
        APIUser uiUser = makeAPIUser_NoSensitive(user);
        uiUser.adminProperties = user.adminProperties;
        uiUser.userProperties = user.userProperties;
        uiUser.secrets = user.secrets;
        uiUser.credentials = user.credentials;
        return uiUser;
    }

    /**
     * The quota and login checks run before anything is built. The profile comes from the
     * groupProfiles entries matching the user's LDAP groups: the first licensed profile, in
     * licensedProfiles iteration order, that is among the granted ones wins. Granted profiles that
     * are not licensed leave the fallback profile, with a warning. With no mapped groups, the LDAP
     * default profile is used when set.
     */
    public UsersDAO.User importLdapUser(LdapUtils.LdapUser ldapUser) throws LimitsStatusComputer.LicenseLimitException, IOException, CodedException {
        limitsService.checkUsersOverQuota("import a user from LDAP");

        check(isValidLogin(ldapUser.username), "Login is invalid or contains special characters");

        com.daltetra.dip.security.ldap.LdapSettings ldapSettings = ApplicationConfigurator.getGeneralSettings().ldapSettings;
        String displayName = StringUtils.isBlank(ldapUser.displayName) ? ldapUser.username : ldapUser.displayName;

        LimitsStatusComputer.LicenseLimitsStatus ls = limitsService.getLimitsStatus();

        HashSet<String> profilesGranted = new HashSet<>();

        for (String group : ldapUser.groups) {
            for (LdapUtils.GroupProfile gp : ldapSettings.groupProfiles) {
                if (gp.group.equals(group)) {
                    try {
                        profilesGranted.add(gp.profile);
                    } catch (Exception e) {
                        logger.warn("couldn't lookup profile for " + gp.group, e);
                    }
                }
            }
        }

        String resultingProfile = ls.fallbackProfile;
        if (!profilesGranted.isEmpty()) {
            boolean found = false;
            for (LimitsStatusComputer.LicensedProfile lp : ls.licensedProfiles.values()) {
                if (profilesGranted.contains(lp.profile)) {
                    resultingProfile = lp.profile;
                    found = true;
                    break;
                }
            }
            if (!found) {
                logger.warn("Did not find granted profile: " + JSON.json(profilesGranted));
            }
        } else if (ldapSettings.defaultUserProfile != null) {
            resultingProfile = ldapSettings.defaultUserProfile;
        }
        UsersDAO.User u = new UsersDAO.User(ldapUser.username, UserSourceType.LDAP);
        u.displayName = displayName;
        u.email = ldapUser.email;
        u.userProfile = resultingProfile;

        // Adds the DSS groups whose LDAP names match, then lets the login-process hooks enrich the
        // user before it is added. The add bypasses saveUser, so no policy hooks or credit checks
        // run.
        Set<String> groups = ldapGroups(ldapUser);
        if (groups != null) {
            u.groups.addAll(groups);
        }
        authProcessHookService.enrichDSSUserFromLdapUserForCreation(u, ldapUser);
        dao.addForeignUser(u);
        limitsService.checkPermissionChangeIsValid();

        return u;
    }

    /** @return true if the user was modified */
    public boolean updateLdapUser(String originalUserLogin, LdapUtils.LdapUser ldapUser) throws LimitsStatusComputer.LicenseLimitException, IOException, CodedException {
        // Only LDAP-sourced groups are synchronised; all other memberships are kept. Example:
        // groups [local-a, ldap-x], with the LDAP groups now mapping to {ldap-y}, become [local-a,
        // ldap-y], and the user is marked modified.
        UsersDAO.User user = dao.getMandatory(originalUserLogin);
        check(user.sourceType == UserSourceType.LDAP, "User '" + user.login + "' is not of type LDAP");
        boolean modified = false;

        Set<String> allLdapGroups = new HashSet<>();
        for (UsersDAO.Group g : dao.listGroups()) {
            if (g.sourceType == UserSourceType.LDAP) {
                allLdapGroups.add(g.name);
            }
        }

        Set<String> curGroups = new HashSet<>();
        for (String g : user.groups) {
            if (allLdapGroups.contains(g))
                curGroups.add(g);
        }


        Set<String> newGroups = ldapGroups(ldapUser);

        for (String g : newGroups) {
            if (!curGroups.contains(g)) {
                user.groups.add(g);
                modified = true;
            }
        }

        for (String g : curGroups) {
            if (!newGroups.contains(g)) {
                user.groups.remove(g);
                modified = true;
            }
        }

        // The enrichment hook can also change the user, and its return value marks it modified.
        modified |= authProcessHookService.enrichDSSUserFromLdapUserForUpdate(user, ldapUser);

        // Saved only on change. The EXTERNAL_SOURCE_UPDATE context skips pre-save hooks, which is why authCtx
        // may be null.
        if (modified) {
            UserSaveContext usc = UserSaveContext.buildExternalSourceUpdate();
            saveUser(user, false, usc, null);
        }

        return modified;
    }
    /**
     * Used by the LDAP import and update methods to let login-process extensions add fields to the
     * user.
     */
    @Autowired private LoginProcessExtensionHookService authProcessHookService;

    /**
     * Entries of ldapGroupNames are compared exactly with the LDAP user's groups.
     */
    public Set<String> ldapGroups(LdapUtils.LdapUser ldapUser) throws IOException {
        // A DSS group is included when any of its ldapGroupNames appears in the user's LDAP
        // groups. Example: a group "eng" with ldapGroupNames [cn=eng] is returned for a user whose
        // groups contain "cn=eng".
        Set<String> result = new HashSet<>();
        for (UsersDAO.Group group : dao.listGroups()) {
            if (group.sourceType == UserSourceType.LDAP && group.ldapGroupNames != null) {
                for (String g : group.ldapGroupNames) {
                    if (ldapUser.groups.contains(g)) {
                        result.add(group.name);
                    }
                }
            }
        }
        return result;
    }

}
