/*
 * Manages user and group records for the server. It lists them through a visibility filter driven
 * by the general security settings, and builds UI and API views that include sensitive fields only
 * in specific getters. It creates, edits, imports (LDAP, PAM), enables, disables and deletes
 * users, and creates, updates and deletes groups. Most user writes end in saveUser, which runs
 * pre-save policy hooks for default contexts, may grant an admin group when the license disallows
 * user security, persists through the DAO and publishes a change event. The prepare..._NT methods
 * run an operation inside a write transaction opened by beginNonCommittableWriteAsDSS, which this
 * code never commits, then call checkCurrentState to report whether the result would leave no
 * admin or strip the caller's own access.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.apideployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.apideployer.published.PublishedProjectsService;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ImagesDAO;
import com.daltetra.dip.dao.UserLastActivity;
import com.daltetra.dip.dao.UsersActivityDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.LoginProcessExtensionHookService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.GroupChangedEvent;
import com.daltetra.dip.server.notifications.backend.UserChangedEvent;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.LdapUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service managing users and groups
 */
@Service
public class UsersService {

    /**
     * Shared login character class and length: 3 to 80 characters from letters, digits and @ . + _
     * -. It is reused anchored for validation and unanchored for mention extraction.
     */
    private static final String baseLoginPatten = "[a-zA-Z0-9@.+_-]{3,80}";
    /**
     * Anchored at both ends, so the whole string must match. For example "ab" fails on length and
     * "john doe" fails on the space.
     */
    private static final Pattern loginPattern = Pattern.compile("^" + baseLoginPatten + "$");
    private static final Pattern mentionPattern = Pattern.compile("@" + baseLoginPatten);
    /**
     * Same character class as logins but allows names from 1 character, so this pattern alone
     * already rejects spaces and names over 80 characters.
     */
    private static final Pattern validGroupPattern = Pattern.compile("^[a-zA-Z0-9@.+_-]{1,80}$");

    @Autowired private GeneralSettingsDAO gsDAO;
    @Autowired private ImagesDAO imagesDAO;
    @Autowired private UsersDAO dao;
    @Autowired private ProjectsService projectService;
    @Autowired private LicenseEnforcementService limitsService;
    @Autowired private PubSubService pubSub;
    @Autowired private TransactionService transactionService;
    /**
     * Used only when a user is deleted, to drop that user's settings.
     */
    @Autowired private UserSettingsService userSetttingsService;
    /**
     * Used only when a user is deleted, to drop that user's stored data.
     */
    @Autowired private UserDataService userDataService;
    /**
     * Consulted only after group deletion, to decide whether to add the HDFS ACL resync info
     * message.
     */
    @Autowired private ImpersonationResolverService impersonationResolverService;
    /**
     * Encrypts secret property values and stored credential passwords before they are written to
     * the user record.
     */
    @Autowired private PasswordEncryptionService symetricCryptoService;
    /**
     * Receives the stored and the new user record before saveUser persists, except for
     * instance-init and LDAP-update saves.
     */
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    /**
     * Lets LDAP import and LDAP update add extra fields to the user record; the update variant
     * also reports whether it changed anything.
     */
    @Autowired private LoginProcessExtensionHookService authProcessHookService;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private ApiNodeInfrasService apiNodeInfrasService;
    @Autowired private AutomationNodeInfrasService automationNodeInfrasService;
    @Autowired private PublishedAPIServicesService publishedAPIServicesService;
    @Autowired private PublishedProjectsService publishedProjectsService;
    @Autowired private UsersActivityDAO usersActivityDAO;
    /**
     * Used only by addUserAdmin_NT, to require admin rights inside its transaction.
     */
    @Autowired private PermissionsService permissionsService;

    /**
     * Fields common to the UI and API user views. Both copy constructors fill every field here
     * except objectImgHash, trialStatus and resultingUserProfile, which later steps set or leave
     * at their defaults (0 and null).
     */
    public static class UserDTOBase {
        public String login;
        public UsersDAO.UserSourceType sourceType;
        public String displayName;
        /**
         * The copy constructors assign the source record's list reference rather than building a
         * new list.
         */
        public List<String> groups;
        public String email;
        public String userProfile;
        @UINullable public Long creationDate;
        public NPSSurveyService.NPSSurveySettings npsSurveySettings;
        public ATSurveyService.ATSurveySettings atSurveySettings;
        public Boolean enabled;

        /**
         * Filled from imagesDAO by the make..._NoSensitive helpers; views built directly by the
         * list method keep 0.
         */
        public long objectImgHash;
        public LicenseEnforcementService.TrialTokenStatus trialStatus;
        public String resultingUserProfile; // the "useful" user profile, accounting for trial status
    }

    @UIModel
    public static class UIUser extends UserDTOBase {
        /**
         * Compared against the stored password by editUserFromUI_PasswordCheck_AllowedFieldsOnly
         * before a self-service edit is accepted.
         */
        public String oldPassword;
        public String password;
        /**
         * Left null by the constructor. Only getUserForUI_WithSensitive fills it, and
         * editUserFromUI_NoCheck treats null as "keep the stored value".
         */
        public JsonObject adminProperties;
        public JsonObject userProperties;
        /**
         * When a view is sent back for editing, a null list keeps the stored secrets. A non-null
         * list replaces them wholesale after encryption of the secret-flagged entries.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> secrets;
        public UserLastActivity activity;

        public UIUser() {
        }

        /**
         * Copies only non-sensitive base fields. adminProperties, userProperties and secrets stay
         * null until a sensitive getter sets them.
         */
        public UIUser(UsersDAO.User u) {
            this.login = u.login;
            this.sourceType = u.sourceType;
            this.displayName = u.displayName;
            this.groups = u.groups;
            this.email = u.email;
            this.npsSurveySettings = u.npsSurveySettings;
            this.atSurveySettings = u.atSurveySettings;
            this.enabled = u.enabled;
            this.creationDate = u.creationDate;
            this.userProfile = u.userProfile;
        }

        /**
         * Same logic as computeTrialStatusAndResultingUserProfile, but writes into this view.
         * resultingUserProfile starts as the stored profile and changes only if a trial token
         * exists and has expired. For example, with an expired trial and SWITCH_TO_OTHER_PROFILE
         * targeting "READER", the result is "READER".
         */
        public void computeTrialStatus(GeneralSettingsDAO.GeneralSettings gs, UsersDAO.User u) {
            this.trialStatus = LicenseEnforcementService.getTrialTokenStatus(u);
            this.resultingUserProfile = this.userProfile;
            if (this.trialStatus.exists && this.trialStatus.expired) {
                switch (gs.licensingSettings.trialExpirationBehavior) {
                    case SWITCH_TO_OTHER_PROFILE:
                        this.resultingUserProfile = gs.licensingSettings.trialExpirationTargetProfile;
                        break;
                    case SWITCH_TO_NONE:
                        // "NONE" is the same sentinel that addUserAdmin_NT uses to decide a user
                        // consumes no license.
                        this.resultingUserProfile = "NONE";
                        break;
                    // Any other expiration behavior keeps the stored profile even though the trial
                    // expired.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the status and resulting profile as a pair instead of mutating a view. A user with
     * no trial token, or an unexpired one, gets their stored userProfile back unchanged.
     */
    public static Pair<LicenseEnforcementService.TrialTokenStatus, String> computeTrialStatusAndResultingUserProfile(GeneralSettingsDAO.GeneralSettings gs, UsersDAO.User u) {
        LicenseEnforcementService.TrialTokenStatus trialStatus = LicenseEnforcementService.getTrialTokenStatus(u);
        String resultingUserProfile = u.userProfile;
        if (trialStatus.exists && trialStatus.expired) {
            switch(gs.licensingSettings.trialExpirationBehavior) {
                case SWITCH_TO_OTHER_PROFILE:
                    resultingUserProfile = gs.licensingSettings.trialExpirationTargetProfile;
                    break;
                case SWITCH_TO_NONE:
                    resultingUserProfile = "NONE";
                    break;
                default:
                    break;
            }

        }
        return new Pair(trialStatus, resultingUserProfile);
    }

    /**
     * Loads the record through getMandatoryUnsafe and delegates to the record-based overload.
     */
    public boolean userHasACommonGroupWithAuthCtx(AuthCtx authCtx, String userLogin) throws IOException {
        UsersDAO.User user = dao.getMandatoryUnsafe(userLogin);
        return userHasACommonGroupWithAuthCtx(authCtx, user);
    }

    /**
     * Linear scan over the user's groups, returning on the first one also present in the caller's
     * groups. A user with an empty group list yields false.
     */
    public boolean userHasACommonGroupWithAuthCtx(AuthCtx authCtx, UsersDAO.User user) {
        for (String candidateGroup : user.groups) {
            if (authCtx.getGroups().contains(candidateGroup)) {
                return true;
            }
        }
        return false;
    }

    // also retrieve disabled users
    public List<UIUser> listUsersWithDisabled_RestrictionCheck_NoLeak(AuthCtx authCtx) throws IOException {
        // No group filter and no trial computation; only the enabled-state filter is lifted.
        return listUsers_RestrictionCheck_NoLeak(authCtx, null, true, false);
    }

    /**
     * A null groupFilter disables group filtering; a non-null one requires exact membership.
     */
    public List<UIUser> listUsersEnabledOnly_RestrictionCheck_NoLeak(AuthCtx authCtx, String groupFilter) throws IOException {
        return listUsers_RestrictionCheck_NoLeak(authCtx, groupFilter, false, false);
    }

    public List<UIUser> listUsersEnabledOnly_RestrictionCheck_NoLeak(AuthCtx authCtx) throws IOException {
        return listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx, null);
    }

    /**
     * Each user starts as included, and every filter can only exclude, so the filters combine as a
     * logical AND. For example, with restricted visibility, a non-admin caller in group "g1" and
     * groupFilter "g2", only enabled users (unless includeDisabled) that belong to both a caller
     * group and "g2" are returned.
     */
    public List<UIUser> listUsers_RestrictionCheck_NoLeak(
            AuthCtx authCtx, String groupFilter, boolean includeDisabled, boolean includeProfileAndTrialComputation) throws IOException {
        // Settings are read once, so every user in this call is filtered against the same
        // snapshot.
        GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        List<UIUser> ret = new ArrayList<>();
        for (UsersDAO.User u : dao.listUsers()) {
            boolean addIt = true;
            if (!includeDisabled && !u.enabled) {
                addIt = false;
            }
            // The visibility restriction applies only when the security setting is on; otherwise
            // every user passes this stage regardless of the caller.
            if (gs.security.restrictUsersAndGroupsVisibility) {
                // With the restriction on, a null context fails the whole call instead of being
                // treated as either admin or non-admin.
                if (authCtx == null) {
                    // This could / should only happen in a free edition
                    throw new IOException("Cannot verify users and groups visibility. Using this in a free edition ?");
                }
                // Admins bypass the shared-group requirement and see every user.
                if (!authCtx.isAdmin()) {
                    if (u.groups != null) {
                        boolean matchesAGroup = false;
                        for (String candidateGroup : u.groups) {
                            if (authCtx.getGroups().contains(candidateGroup)) {
                                matchesAGroup = true;
                                break;
                            }
                        }
                        if (! matchesAGroup) {
                            addIt = false;
                        }
                    } else {
                        // User is not in any group, and we are not admin => he does not see this user
                        addIt = false;
                    }
                }
            }
            // Checked even for admins, so the group filter narrows results for everyone.
            if (groupFilter != null) {
                if (u.groups == null || !u.groups.contains(groupFilter)) {
                    addIt = false;
                }
            }
            if (addIt) {
                UIUser uiu = new UIUser(u);
                // Without this flag, trialStatus and resultingUserProfile stay null in the
                // returned views.
                if (includeProfileAndTrialComputation) {
                    uiu.computeTrialStatus(gs, u);
                }
                ret.add(uiu);
            }
        }
        return ret;
    }

    /**
     * Returns true if there is at least one enabled user with admin permissions
     */
    public boolean hasAdminUsers(AuthCtx authCtx) throws IOException {
        // Goes through the restricted listing, so the caller's visibility rules apply. A non-admin
        // with restricted visibility only counts admins who share a group with them, and a null
        // context with the restriction on throws. Each candidate then costs one group lookup per
        // membership in isAdmin.
        for (UIUser user : listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx)) {
            if (isAdmin(user.login)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-admin caller under restricted visibility sees only the groups they belong to.
     * localOnly additionally drops every group whose source type is not LOCAL. The context is
     * dereferenced only when the restriction is on, thanks to short-circuit evaluation.
     */
    public List<String> listGroupNames(AuthCtx authCtx, boolean localOnly) throws IOException {
        GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        List<String> ret = new ArrayList<>();
        for (UsersDAO.Group g : dao.listGroupsUnsafe()) {
            boolean addIt = true;
            if (gs.security.restrictUsersAndGroupsVisibility && !authCtx.isAdmin() && !authCtx.getGroups().contains(g.name)) {
                addIt = false;
            }
            if (localOnly && g.sourceType != UsersDAO.GroupSourceType.LOCAL) {
                addIt = false;
            }
            if (addIt) {
                ret.add(g.name);
            }
        }
        return ret;
    }

    /**
     * Returns every group without any visibility filtering.
     */
    public List<UsersDAO.Group> listGroupsFull() throws IOException {
        return dao.listGroups();
    }

    /**
     * Accepted when both passwords are blank (a profile-only edit) or when oldPassword is given
     * and matches. A new password with a blank oldPassword, or any wrong oldPassword, throws the
     * wrong-password error before anything is read or saved.
     */
    public void editUserFromUI_PasswordCheck_AllowedFieldsOnly(UIUser inputUser, AuthCtx authCtx) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        if ((StringUtils.isBlank(inputUser.oldPassword) && StringUtils.isBlank(inputUser.password)) ||
                (!StringUtils.isBlank(inputUser.oldPassword) && checkPassword(inputUser.login, inputUser.oldPassword))) {
            // We purge all "non-settable" fields

            UIUser realUser = getUser_NoLeak(inputUser.login);
            // Starts from the stored non-sensitive view, so groups, profile, enabled state and
            // sourceType keep their stored values. Only the fields assigned below come from the
            // input.
            realUser = JSON.deepCopy(realUser);

            realUser.email = inputUser.email;
            realUser.displayName = inputUser.displayName;
            realUser.oldPassword = inputUser.oldPassword;
            // Only applied downstream if the stored sourceType is LOCAL and the password is
            // non-blank.
            realUser.password = inputUser.password;
            // When left null, editUserFromUI_NoCheck skips the assignment, so the stored
            // userProperties survive even though the view read above does not carry them.
            if (inputUser.userProperties != null) {
                realUser.userProperties = inputUser.userProperties;
            }
            if (inputUser.secrets != null) {
                realUser.secrets = inputUser.secrets;
            }
            // adminProperties is null on this view, so the stored admin properties are kept by the
            // edit.
            editUserFromUI_NoCheck(realUser, authCtx);
        } else {
            throw new CodedException(SecurityCodes.ERR_SECURITY_WRONG_PASSWORD, "Your old password is wrong");
        }
    }

    /**
     * Starts from the full stored record including sensitive fields. It overlays email, and
     * overlays userProperties, secrets and credentials only when non-null. The password field of
     * this copy is never set from input, so this path does not change the login password.
     */
    public void editUserFromAPI_AllowedFieldsOnly(APIUser inputUser, AuthCtx authCtx) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        // We read user with ALL fields
        APIUser cleanUser = getUserForAPI_NoCheck_WithSensitive(inputUser.login);

        // We clean it up (no need to copy but less error prone)
        cleanUser = JSON.deepCopy(cleanUser);
        // Always taken from the input, so a null email in the request is written as null.
        cleanUser.email = inputUser.email;
        if (inputUser.userProperties != null) {
            cleanUser.userProperties = inputUser.userProperties;
        }
        if (inputUser.secrets != null ) {
            cleanUser.secrets = inputUser.secrets;
        }
        // A non-null map replaces all stored credentials; editUserFromAPI_NoCheck encrypts their
        // passwords before storing.
        if (inputUser.credentials != null ) {
            cleanUser.credentials = inputUser.credentials;
        }

        editUserFromAPI_NoCheck(cleanUser, authCtx);
    }

    public boolean checkPassword(String login, String password) throws IOException, CodedException {
        return dao.checkLogin(login, password);
    }

    /**
     * Returns null for an unknown login instead of throwing; the result carries no admin, user or
     * secret fields.
     */
    public UIUser getUserOrNull_NoLeak(String login) throws IOException {
        UsersDAO.User user = dao.getOrNull(login);
        return (user != null) ? makeUIUser_NoSensitive(user) : null;
    }

    /**
     * Uses the DAO's mandatory lookup for the login and builds a view without sensitive fields.
     */
    public UIUser getUser_NoLeak(String login) throws IOException {
        return makeUIUser_NoSensitive(dao.getMandatory(login));
    }

    /**
     * Like getUserOrNull_NoLeak, but the lookup ignores letter case; null if nothing matches.
     */
    public UIUser getUserIgnoreCase_NoLeak(String login) throws IOException {
        UsersDAO.User user = dao.getUserIgnoreCaseOrNull(login);
        return (user != null) ? makeUIUser_NoSensitive(user) : null;
    }

    /**
     * Adds admin properties, user properties and secrets to the view. No permission check happens
     * in this method.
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
     * A missing user under restricted visibility for a non-admin raises the same error as a hidden
     * user, so such a caller cannot tell the two apart. Admins and unrestricted callers get a
     * not-found error instead.
     */
    public UIUser getUserForUI_RestrictionCheck_UserSensitive(AuthCtx authCtx, String login,
            boolean includeProfileAndTrialComputation)
            throws IOException, DKUSecurityException {
        UsersDAO.User user = dao.getOrNull(login);
        boolean allowed = true;
        GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        if (user == null && gs.security.restrictUsersAndGroupsVisibility && !authCtx.isAdmin()) {
            throw new UnauthorizedException("You may not view this profile", "profile-forbidden");
        }
        if (user == null) {
            throw new NotFoundException("User does not exist");
        }
        if (gs.security.restrictUsersAndGroupsVisibility && !authCtx.isAdmin()) {
            if (user.groups != null) {
                boolean matchesAGroup = false;
                for (String candidateGroup : user.groups) {
                    if (authCtx.getGroups().contains(candidateGroup)) {
                        matchesAGroup = true;
                        break;
                    }
                }
                if (! matchesAGroup) {
                    allowed = false;
                }
            } else {
                // User is not in any group, and we are not admin => he does not see this user
                allowed = false;
            }
        }
        if (!allowed) {
            throw new UnauthorizedException("You may not view this profile", "profile-forbidden");
        }
        UIUser uiUser = makeUIUser_NoSensitive(user);
        // User properties and secrets are exposed only when the caller's associated user is the
        // viewed user; adminProperties is never set on this path.
        if (authCtx.getAssociatedDSSUserMand().equals(user.login)) {
            uiUser.userProperties = user.userProperties;
            uiUser.secrets = user.secrets;
        }
        // Trial and resulting-profile fields are computed only for admin callers, even when
        // requested.
        if (includeProfileAndTrialComputation && authCtx.isAdmin()) {
            uiUser.computeTrialStatus(gs, user);
        }
        return uiUser;
    }

    /**
     * Read the user (must have admin rights)
     */
    public APIUser getUserForAPI_NoCheck_WithSensitive(String login) throws IOException {
        UsersDAO.User user = dao.getMandatory(login);
        APIUser uiUser = makeAPIUser_NoSensitive(user);
        uiUser.adminProperties = user.adminProperties;
        uiUser.userProperties = user.userProperties;
        uiUser.secrets = user.secrets;
        uiUser.credentials = user.credentials;
        return uiUser;
    }

    /**
     * Read the user (no checking that the user is the one reading the data, checked at the edge)
     */
    public APIUser getUserForAPI_NoCheck_WithUserSensitive(String login) throws IOException {
        // Same as the admin variant but without adminProperties.
        UsersDAO.User user = dao.getMandatory(login);
        APIUser uiUser = makeAPIUser_NoSensitive(user);
        uiUser.userProperties = user.userProperties;
        uiUser.secrets = user.secrets;
        uiUser.credentials = user.credentials;
        return uiUser;
    }

    /**
     * The assert only fires when assertions are enabled; otherwise a null record fails on the
     * constructor's field reads.
     */
    private UIUser makeUIUser_NoSensitive(UsersDAO.User u) throws IOException {
        assert u != null;
        UIUser ud = new UIUser(u);
        // Image hash looked up for object type "USER", keyed by the login.
        ud.objectImgHash = imagesDAO.getOriginalImageHash(null, "USER", u.login);
        return ud;
    }

    private APIUser makeAPIUser_NoSensitive(UsersDAO.User u) throws IOException {
        assert u != null;
        APIUser ud = new APIUser(u);
        ud.objectImgHash = imagesDAO.getOriginalImageHash(null, "USER", u.login);
        return ud;
    }

    /**
     * True as soon as any of the user's groups exists and reports admin. Group names with no
     * matching group are ignored.
     */
    public boolean isAdmin(String login) throws IOException {
        UsersDAO.User u = dao.getMandatoryUnsafe(login);
        for (String groupName : u.groups) {
            UsersDAO.Group g = dao.getGroupUnsafe(groupName);
            if (g != null && g.isAdmin()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the record through getMandatoryUnsafe and negates its enabled flag.
     */
    public boolean isDisabled(String login) throws IOException {
        UsersDAO.User u = dao.getMandatoryUnsafe(login);
        return ! u.enabled;
    }

    /**
     * API-facing view. Beyond the base fields it can carry stored credentials and a password;
     * activeWebSocketSesssions is not filled by this class.
     */
    public static class APIUser extends UserDTOBase {
        public JsonObject adminProperties;
        public JsonObject userProperties;
        public List<AbstractSQLConnection.CustomDatabaseProperty> secrets;
        public Map<String, ICredentialsService.StoredCredential> credentials;
        public String password;
        public int activeWebSocketSesssions;

        private APIUser() {
        }

        public APIUser(UsersDAO.User u) {
            this.login = u.login;
            this.sourceType = u.sourceType;
            this.displayName = u.displayName;
            this.groups = u.groups;
            this.email = u.email;
            this.userProfile = u.userProfile;
            this.npsSurveySettings = u.npsSurveySettings;
            this.atSurveySettings = u.atSurveySettings;
            this.enabled = u.enabled;
            this.creationDate = u.creationDate;
        }

        /**
         * Converts a UI view by copying base fields only. Passwords, properties, secrets and
         * objectImgHash are not carried over.
         */
        public APIUser(UIUser ui) {
            this.login = ui.login;
            this.sourceType = ui.sourceType;
            this.displayName = ui.displayName;
            this.groups = ui.groups;
            this.email = ui.email;
            this.userProfile = ui.userProfile;
            this.npsSurveySettings = ui.npsSurveySettings;
            this.atSurveySettings = ui.atSurveySettings;
            this.enabled = ui.enabled;
            this.creationDate = ui.creationDate;
        }
    }

    /**
     * Writes straight through the DAO rather than saveUser. No pre-save hooks, no admin-group
     * grant and no user change event happen for enable or disable.
     */
    private void enableDisableUserAdmin(String login, boolean enable) throws IOException {
        UsersDAO.User u = dao.getMandatory(login);
        u.enabled = enable;
        dao.saveUser(u);
    }

    /**
     * When disabling, the caller's own login is moved to the end of the list, which mutates the
     * list passed in. For example, ["me","a","b"] with caller "me" becomes ["a","b","me"].
     */
    public void enableDisableUsersAdmin(List<String> logins, AuthCtx u, boolean enable) throws IOException {
        if (!enable) {
            makeCurrentLoginLast(logins, u.getAssociatedDSSUser());
        }

        for (String login : logins) {
            enableDisableUserAdmin(login, enable);
        }
    }

    /**
     * Removes every permission item naming this login from every project and saves only the
     * projects that changed. It then deletes the user record, settings and data, and publishes a
     * DELETED event. Group-based permission items are left untouched.
     */
    public void deleteUserAdmin(String login) throws Exception {
        for (SerializedProject sp : projectService.listAll()) {
            boolean changed = false;
            // The list iterator allows removal during traversal without a
            // ConcurrentModificationException.
            ListIterator<SerializedProject.PermissionItem> it = sp.permissions.listIterator();
            while (it.hasNext()) {
                SerializedProject.PermissionItem pi = it.next();
                if (login.equals(pi.user)) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                logger.info("Changed permissions of project " + sp.projectKey);
                projectService.setPermissions(sp);
            }
        }
        dao.deleteUser(login);
        userSetttingsService.deleteUser(login);
        userDataService.deleteUser(login);

        pubSub.publishAfterTransaction(new UserChangedEvent(login, UserChangedEvent.ActionType.DELETED));
    }

    /**
     * The blank check comes first, so a null or whitespace-only login returns false instead of
     * reaching the regex.
     */
    public boolean isValidLogin(String login) {
        if(StringUtils.isBlank(login))
            return false;
        // With the anchored pattern, find() succeeds only when the entire login matches.
        if (!loginPattern.matcher(login).find()) return false;
        return true;
    }

    /**
     * Every validation failure shares the invalid-settings security code; only the message
     * differs.
     */
    private void check(boolean condition, String msg) throws CodedException {
        if (!condition)
            throw new CodedException(SecurityCodes.ERR_SECURITY_CRUD_INVALID_SETTINGS, msg);
    }

    /**
     * Create the given user.
     * @throws CodedException
     */
    public InfoMessage.InfoMessages addUserAdmin_NT(UIUser inputUser, AuthCtx authCtx) throws Exception {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        // Asserts no transaction is attached because this method opens and commits its own.
        TransactionContext.assertNoAttachedTransaction();

        check(StringUtils.isNotBlank(inputUser.displayName), "Display name cannot be empty");
        check(StringUtils.isNotBlank(inputUser.login), "Login cannot be empty");
        // The length checks duplicate the pattern's bounds but give specific messages: "ab"
        // reports "too short" instead of the generic invalid-login error.
        check(inputUser.login.length() >= 3, "Login name is too short (min. 3 characters)");
        check(inputUser.login.length() <= 80, "Login name is too long (max. 80 characters)");
        check(isValidLogin(inputUser.login), "Login is invalid or contains special characters");

        // Any exception before commit leaves the try block without committing, so partial writes
        // such as the inserted user are not kept.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);

            UsersDAO.User usr;
            // Only LOCAL, LDAP and LOCAL_NO_AUTH are accepted here; PAM and any other type reach
            // the default branch and throw.
            switch (inputUser.sourceType) {
                case LOCAL:
                    usr = dao.addUser(inputUser.login, inputUser.password);
                    usr.displayName = inputUser.displayName;
                    usr.groups = inputUser.groups;
                    usr.email = inputUser.email;
                    usr.userProfile = inputUser.userProfile;
                    break;
                // LDAP users get no password and are inserted through addForeignUser with the
                // source type already set.
                case LDAP:
                    usr = new UsersDAO.User(inputUser.login, inputUser.sourceType);
                    usr.displayName = inputUser.displayName;
                    usr.email = inputUser.email;
                    usr.groups = inputUser.groups;
                    usr.userProfile = inputUser.userProfile;
                    dao.addForeignUser(usr);
                    break;
                // Created through the local path with a null password, then relabelled
                // LOCAL_NO_AUTH before saveUser persists it.
                case LOCAL_NO_AUTH:
                    usr = dao.addUser(inputUser.login, null); // no password
                    usr.displayName = inputUser.displayName;
                    usr.groups = inputUser.groups;
                    usr.email = inputUser.email;
                    usr.userProfile = inputUser.userProfile;
                    usr.sourceType = UsersDAO.UserSourceType.LOCAL_NO_AUTH;
                    break;

                default:
                    throw new DSSInternalErrorException("Invalid  auth source type: " + inputUser.sourceType);
            }
            // A null input keeps whatever the new record was created with.
            if (inputUser.adminProperties != null) {
                usr.adminProperties = inputUser.adminProperties;
            }
            if (inputUser.userProperties != null) {
                usr.userProperties = inputUser.userProperties;
            }

            // Only a LOCAL user with a non-blank password gets a with-password context, which
            // exposes the plaintext to the pre-save hooks; every other creation uses the
            // without-password context.
            UserSaveContext usc = (inputUser.sourceType == UsersDAO.UserSourceType.LOCAL && StringUtils.isNotBlank(inputUser.password)) ? UserSaveContext.buildDefaultWithPassword(inputUser.password) : UserSaveContext.buildDefaultWithoutPassword();
            // Passes creation=true, so the published event is CREATED rather than EDITED.
            saveUser(usr, true, usc, authCtx);

            // A user with a trial token or the "NONE" profile skips the quota check. For example,
            // profile "NONE" creates successfully even when the licensed user count is already
            // full.
            boolean userWillUseALicense = usr.trialToken == null && !"NONE".equals(usr.userProfile);
            if (userWillUseALicense) {
                // fail and rollback if over quota, if the user will use a license
                limitsService.checkUsersOverQuota("create a user");
            }

            t.commit("Created user " + usr.login);
        }
        return ret;
    }

    /**
     * Removes every occurrence of the caller's login, then appends it once, so ["me","a","me"]
     * becomes ["a","me"]. The list must be mutable, and a list without the login is left as is.
     */
    private void makeCurrentLoginLast(List<String> logins, String currentLogin) {
        if (logins.contains(currentLogin)) {
            logins.removeAll(Collections.singletonList(currentLogin));
            // the current user is processed last
            logins.add(currentLogin);
        }
    }

    /**
     * Outer loop over groups and inner loop over logins, so each (group, login) pair triggers at
     * most one save.
     */
    private void removeUsersFromGroups(List<String> logins, List<String> groupNames, AuthCtx authCtx) throws IOException, CodedException {
        for (String groupName : groupNames) {
            for (String login : logins) {
                removeUserFromGroup(login, groupName, authCtx);
            }
        }
    }

    /**
     * Returns without saving when the user is not a member, so no change event is published for
     * no-op removals.
     */
    private void removeUserFromGroup(String login, String group, AuthCtx authCtx) throws IOException, CodedException {
        UsersDAO.User usr = dao.getMandatory(login);
        if (!usr.groups.contains(group)) {
            return;
        }

        usr.groups.remove(group);
        saveUser(usr, false, UserSaveContext.buildDefaultWithoutPassword(), authCtx);
    }

    /**
     * Each group's existence is checked once through getGroupMandatory, before any user is added
     * to it.
     */
    private void addUsersToGroups(List<String> users, List<String> groupNames, AuthCtx authCtx) throws IOException, CodedException {
        for (String groupName : groupNames) {
            UsersDAO.Group group = getGroupMandatory(groupName);
            for (String user : users) {
                addUserToGroup(user, group.name, authCtx);
            }
        }
    }

    /**
     * Skips users already in the group, avoiding duplicate entries and a needless save and event.
     */
    private void addUserToGroup(String login, String group, AuthCtx authCtx) throws IOException, CodedException {
        UsersDAO.User usr = dao.getMandatory(login);
        if (usr.groups.contains(group)) {
            return;
        }

        usr.groups.add(group);
        saveUser(usr, false, UserSaveContext.buildDefaultWithoutPassword(), authCtx);
    }

    /**
     * Update the given user.
     * @throws LimitsStatusComputer.LicenseLimitException
     * @throws CodedException
     */
    public void editUserFromUI_NoCheck(UIUser inputUser, AuthCtx authCtx) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        check(StringUtils.isNotBlank(inputUser.displayName), "Display name cannot be empty");

        UsersDAO.User usr = dao.getMandatory(inputUser.login);
        // Replaces sourceType, email, display name, enabled state, profile and non-LDAP groups
        // with the view's values.
        updateUserFromDTOBase(usr, inputUser);

        if (inputUser.adminProperties != null) {
            usr.adminProperties = inputUser.adminProperties;
        }
        if (inputUser.userProperties != null) {
            usr.userProperties = inputUser.userProperties;
        }
        updateSecretsIfNeeded(usr, inputUser.secrets);

        // The password is set only when non-blank and when the view's sourceType, which
        // updateUserFromDTOBase has just copied onto the record, is LOCAL.
        boolean setSecurePassword = (!StringUtils.isBlank(inputUser.password) && inputUser.sourceType == UsersDAO.UserSourceType.LOCAL);
        if (setSecurePassword) {
            usr.setSecurePassword(inputUser.password);
        }
        // The plaintext password reaches the pre-save hooks only through this with-password
        // context.
        UserSaveContext usc = setSecurePassword ? UserSaveContext.buildDefaultWithPassword(inputUser.password) : UserSaveContext.buildDefaultWithoutPassword();
        saveUser(usr, false, usc, authCtx);
    }

    /**
     * Update the given user.
     * @throws LimitsStatusComputer.LicenseLimitException
     * @throws CodedException
     */
    public void editUserFromAPI_NoCheck(APIUser inputUser, AuthCtx authCtx) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        check(StringUtils.isNotBlank(inputUser.displayName), "Display name cannot be empty");

        UsersDAO.User usr = dao.getMandatory(inputUser.login);
        updateUserFromDTOBase(usr, inputUser);

        if (inputUser.adminProperties != null) {
            usr.adminProperties = inputUser.adminProperties;
        }
        if (inputUser.userProperties != null) {
            usr.userProperties = inputUser.userProperties;
        }
        updateSecretsIfNeeded(usr, inputUser.secrets);

        // Encrypts passwords in place inside the input map, then adopts that map as the stored
        // credentials. Entries with null passwords are kept as they are.
        if (inputUser.credentials != null) {
            for (Map.Entry<String, ICredentialsService.StoredCredential> e : inputUser.credentials.entrySet()) {
                if (e.getValue().password != null) {
                    e.getValue().password = symetricCryptoService.encryptIfNotEncrypted(e.getValue().password);
                }
            }
            usr.credentials = inputUser.credentials;
        }

        boolean setSecurePassword = (!StringUtils.isBlank(inputUser.password) && inputUser.sourceType == UsersDAO.UserSourceType.LOCAL);
        if (setSecurePassword) {
            usr.setSecurePassword(inputUser.password);
        }
        UserSaveContext usc = setSecurePassword ? UserSaveContext.buildDefaultWithPassword(inputUser.password) : UserSaveContext.buildDefaultWithoutPassword();
        saveUser(usr, false, usc, authCtx);
    }

    /**
     * Memberships in existing LDAP-sourced groups are preserved regardless of the view. The view's
     * groups are then appended without duplicates. For example, stored [ldapA, localB] with view
     * [localC, ldapA] gives [ldapA, localC]: localB is dropped because the view omits it.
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
                    // Group names that no longer resolve to a group are dropped, as are local
                    // groups, which must come from the view.
                    if (group != null && group.sourceType == UsersDAO.GroupSourceType.LDAP) {
                        newGrps.add(groupName);
                    }
                }
            }
        }

        // A null group list in the view leaves the user with only their LDAP-sourced groups.
        if(dto.groups != null) {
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
     * A null list keeps the stored secrets. Otherwise secret-flagged values are encrypted unless
     * already encrypted, and the list replaces the stored one, so entries missing from it are
     * removed. Values not flagged secret are stored as given.
     */
    private void updateSecretsIfNeeded(UsersDAO.User user, List<AbstractSQLConnection.CustomDatabaseProperty> secrets) {
        if (secrets == null) {
            return;
        }
        for (AbstractSQLConnection.CustomDatabaseProperty secret : secrets) {
            if (secret.secret) {
                secret.value = symetricCryptoService.encryptIfNotEncrypted(secret.value);
            }
        }
        user.secrets = secrets;
    }

    /**
     * Maps directory group names to local LDAP-sourced groups through each group's comma-separated
     * ldapGroupNames. Names are split without trimming: "admins, devs" yields " devs", which does
     * not match a directory group "devs".
     */
    public Set<String> ldapGroups(LdapUtils.LdapUser ldapUser) throws IOException {
        Set<String> result = new HashSet<>();
        for (UsersDAO.Group group : dao.listGroups()) {
            if (group.sourceType == UsersDAO.GroupSourceType.LDAP && !StringUtils.isBlank(group.ldapGroupNames)) {
                for (String g : group.ldapGroupNames.split(",")) {
                    if (ldapUser.groups.contains(g)) {
                        result.add(group.name);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The quota is checked before anything else. The record is then inserted through
     * addForeignUser rather than saveUser, so no pre-save hooks run and no user change event is
     * published by this method.
     */
    public UsersDAO.User importLdapUser(LdapUtils.LdapUser ldapUser) throws LimitsStatusComputer.LicenseLimitException, IOException, CodedException {
        limitsService.checkUsersOverQuota("import a user from LDAP");

        check(isValidLogin(ldapUser.username), "Login is invalid or contains special characters");

        // LDAP settings come from ApplicationConfigurator rather than the injected gsDAO.
        GeneralSettingsDAO.LdapSettings ldapSettings = ApplicationConfigurator.getGeneralSettings().ldapSettings;
        // Falls back to the username when the directory supplies no display name.
        String displayName = StringUtils.isBlank(ldapUser.displayName) ? ldapUser.username : ldapUser.displayName;

        LimitsStatusComputer.LicenseLimitsStatus ls = limitsService.getLimitsStatus();

        HashSet<String> profilesGranted = new HashSet<>();

        // Collects the profile of every group-to-profile mapping whose group matches one of the
        // user's directory groups.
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

        // Defaults to the license's fallback profile. If any profile is granted, the first
        // licensed profile found in licensedProfiles iteration order that was granted wins; that
        // order decides between several granted profiles. If none is licensed, the fallback stays
        // and a warning is logged. With nothing granted, a non-null defaultUserProfile applies.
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
        UsersDAO.User u = new UsersDAO.User(ldapUser.username, UsersDAO.UserSourceType.LDAP);
        u.displayName = displayName;
        u.email = ldapUser.email;
        u.userProfile = resultingProfile;

        // Local LDAP-sourced groups are added on top of whatever the new record starts with.
        Set<String> groups = ldapGroups(ldapUser);
        if (groups != null) {
            u.groups.addAll(groups);
        }
        // The enrichment hook runs before insertion, so its changes are stored with the new
        // record.
        authProcessHookService.enrichDSSUserFromLdapUserForCreation(u, ldapUser);
        dao.addForeignUser(u);
        // Runs after insertion, so the check sees the new user.
        limitsService.checkPermissionChangeIsValid();

        return u;
    }

    /** @return true if the user was modified */
    public boolean updateLdapUser(String originalUserLogin, LdapUtils.LdapUser ldapUser) throws LimitsStatusComputer.LicenseLimitException, IOException, CodedException {
        // Only users whose stored source type is LDAP can be synchronized; others fail the check
        // below.
        UsersDAO.User user = dao.getMandatory(originalUserLogin);
        check(user.sourceType == UsersDAO.UserSourceType.LDAP, "User '" + user.login + "' is not of type LDAP");
        boolean modified = false;

        // Names of all local groups sourced from LDAP, used to tell directory-managed memberships
        // from local ones.
        Set<String> allLdapGroups = new HashSet<>();
        for (UsersDAO.Group g : dao.listGroups()) {
            if (g.sourceType == UsersDAO.GroupSourceType.LDAP) {
                allLdapGroups.add(g.name);
            }
        }

        // The user's current directory-managed memberships; local group memberships are never
        // touched by this method.
        Set<String> curGroups = new HashSet<>();
        for (String g : user.groups) {
            if (allLdapGroups.contains(g))
                curGroups.add(g);
        }


        Set<String> newGroups = ldapGroups(ldapUser);

        // Adds missing groups and removes stale ones. For example, current {g1,g2} and new {g2,g3}
        // adds g3, removes g1 and marks the user modified.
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

        // ORed in, so a change made only by the hook still triggers a save.
        modified |= authProcessHookService.enrichDSSUserFromLdapUserForUpdate(user, ldapUser);

        if (modified) {
            // The LDAP-update context skips pre-save hooks, so passing a null context to saveUser
            // is acceptable here.
            UserSaveContext usc = UserSaveContext.buildLDAPUpdate();
            saveUser(user, false, usc, null);
        }

        return modified;
    }

    /**
     * Creates a PAM user with the login as display name and the PAM default profile. It adds the
     * default group when one is configured, without checking that the group exists. Like LDAP
     * import, it checks the quota first and bypasses saveUser.
     */
    public UsersDAO.User importPAMUser(String login, GeneralSettingsDAO.PAMSettings pamSettings) throws LimitsStatusComputer.LicenseLimitException, IOException, CodedException {
        limitsService.checkUsersOverQuota("import a user from PAM");

        check(isValidLogin(login), "Login is invalid or contains special characters");

        UsersDAO.User u = new UsersDAO.User(login, UsersDAO.UserSourceType.PAM);
        u.displayName = login;
        u.userProfile = pamSettings.defaultUserProfile;
        if (StringUtils.isNotBlank(pamSettings.defaultGroup)) {
            u.groups.add(pamSettings.defaultGroup);
        }
        dao.addForeignUser(u);
        limitsService.checkPermissionChangeIsValid();
        return u;
    }

    /**
     * Delegates straight to the DAO's group lookup by name.
     */
    public UsersDAO.Group getGroup(String groupName) throws IOException {
        return dao.getGroup(groupName);
    }

    public UsersDAO.Group getGroupMandatory(String groupName) throws IOException {
        return dao.getGroupMandatory(groupName);
    }

    /**
     * Create the group.
     *
     * @throws CodedException
     */
    public void addGroup(UsersDAO.Group group) throws IOException, CodedException {
        check(StringUtils.isNotBlank(group.name), "Empty group name");
        check(!group.name.contains(" "), "Group name must not contain spaces");
        check(group.name.length() <= 80, "Group name is too long (80 characters maximum)");
        check(validGroupPattern.matcher(group.name).find(), "Group name is invalid or contains special characters");
        // Only LOCAL and LDAP group sources can be created.
        check(group.sourceType == UsersDAO.GroupSourceType.LOCAL || group.sourceType == UsersDAO.GroupSourceType.LDAP, "Invalid group source type");

        pubSub.publishAfterTransaction(new GroupChangedEvent(group.name, GroupChangedEvent.ActionType.CREATED));
        dao.addGroup(group);
    }

    /**
     * The group must exist before any change is made. Deletion then strips the group from users,
     * project permissions, project folder permissions, node infrastructures and published services
     * before removing the group record.
     */
    public InfoMessage.InfoMessages deleteGroup(AuthCtx user, String groupName) throws Exception {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

        // Used only for its existence check; the returned group is discarded.
        dao.getGroupMandatoryUnsafe(groupName);

        // First, remove the group from users
        for (UsersDAO.User u : dao.listUsers()) {
            // List.remove returns true only when the group was present, so only affected users are
            // saved and get an EDITED event.
            if (u.groups.remove(groupName)) {
                UserSaveContext usc = UserSaveContext.buildDefaultWithoutPassword();
                saveUser(u, false, usc, user);
            }
        }

        // Second, remove the group from permissions
        for (SerializedProject sp : projectService.listAll()) {
            boolean changed = false;
            ListIterator<SerializedProject.PermissionItem> it = sp.permissions.listIterator();
            while (it.hasNext()) {
                SerializedProject.PermissionItem pi = it.next();
                if (groupName.equals(pi.group)) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                logger.info("Changed permissions of project " + sp.projectKey);
                projectService.setPermissions(sp);
            }
        }

        // Uses the unchecked folder listing and save, so every folder is processed regardless of
        // the caller's permissions.
        for (ProjectFolder pf : projectFoldersService.listAll_Uncheck()) {
            boolean changed = false;
            ListIterator<ProjectFolder.PermissionItem> it = pf.permissions.listIterator();
            while (it.hasNext()) {
                ProjectFolder.PermissionItem pi = it.next();
                if (groupName.equals(pi.group)) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                logger.info("Changed permissions of project folder " + pf.name + " (" + pf.id + ")");
                projectFoldersService.saveProjectFolder_Uncheck(pf);
            }
        }

        apiNodeInfrasService.removeGroupFromPermissions_Uncheck(groupName);
        automationNodeInfrasService.removeGroupFromPermissions_Uncheck(groupName);
        publishedAPIServicesService.removeGroupFromPermissions_Uncheck(groupName);
        publishedProjectsService.removeGroupFromPermissions_Uncheck(groupName);

        // Finally, delete the group itself
        dao.deleteGroup(groupName);

        pubSub.publishAfterTransaction(new GroupChangedEvent(groupName, GroupChangedEvent.ActionType.DELETED));

        // The HDFS ACL resync message is added only when impersonation is enabled.
        if (impersonationResolverService.isEnabled()) {
            ret.withInfo(UserCodes.INFO_USER_GLOBAL_HDFS_ACL_RESYNC_REQUIRED, "After group deletion, you might need to resync all HDFS ACLs");
        }
        return ret;
    }

    /**
     * Update a user group
     */
    public void updateGroup(UsersDAO.Group group) throws IOException {
        if (group.sourceType == UsersDAO.GroupSourceType.LOCAL) {
            group.ldapGroupNames = null;
        } else if (group.sourceType != UsersDAO.GroupSourceType.LDAP) {
            throw new DSSInternalErrorException("Invalid group source type");
        }

        dao.getGroupMandatory(group.name); // check existence
        dao.saveGroup(group);
        pubSub.publishAfterTransaction(new GroupChangedEvent(group.name, GroupChangedEvent.ActionType.EDITED));
    }

    /**
     * Context in which a user is saved (edit and creation). Pre-save hooks are not applied
     * for INSTANCE_INIT and LDAP_UPDATE.
     */
    public enum UserSaveContextType {
        INSTANCE_INIT, LDAP_UPDATE, DEFAULT_WITHOUT_PASSWORD, DEFAULT_WITH_PASSWORD
    }

    /**
     * Immutable context built only through the factories below; only DEFAULT_WITH_PASSWORD carries
     * a password.
     */
    public static class UserSaveContext {
        public final UserSaveContextType type;
        public final String password;

        private UserSaveContext(UserSaveContextType type, String password) {
            this.type = type;
            this.password = password;
        }

        public static UserSaveContext buildInstanceInit() {
            return new UserSaveContext(UserSaveContextType.INSTANCE_INIT, null);
        }

        public static UserSaveContext buildLDAPUpdate() {
            return new UserSaveContext(UserSaveContextType.LDAP_UPDATE, null);
        }

        public static UserSaveContext buildDefaultWithoutPassword() {
            return new UserSaveContext(UserSaveContextType.DEFAULT_WITHOUT_PASSWORD, null);
        }

        public static UserSaveContext buildDefaultWithPassword(String pwd) {
            return new UserSaveContext(UserSaveContextType.DEFAULT_WITH_PASSWORD, pwd);
        }
    }

    /**
     * saveUser must be called at the end of every user edits / creation
     * @param u : the user being saved. If the user is an update, param u is the result of the update
     * (i.e. the object you want to be saved in database)
     * @param creation boolean to indicate if the u is a creation or not
     * @param usc enum to select the context of saveUser.
     * @param authCtx the current authentication context, which enables to know the authenticated user
     */
    public void saveUser(UsersDAO.User u, boolean creation, UserSaveContext usc, AuthCtx authCtx) throws IOException, CodedException {
        // Hooks receive the currently stored record (null on creation) alongside the record about
        // to be saved.
        if ((usc.type != UserSaveContextType.INSTANCE_INIT) && (usc.type != UserSaveContextType.LDAP_UPDATE)) {
            customPolicyHooksRegistry.onPreUserSave(authCtx, dao.getOrNull(u.login), u, usc);
        }

        // if security is not enabled, grant admin group to people if they're not already
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus lls = limitsService.getFeaturesStatus();
        if (!lls.userSecurityAllowed) {
            logger.infoV("Security not enabled, making the user an administrator: %s", u.login);
            boolean alreadyAnAdmin = false;
            // Checks whether any existing membership already grants admin, to avoid creating a
            // redundant group on every save.
            for (String existingGroup : u.groups) {
                UsersDAO.Group g = dao.getGroupUnsafe(existingGroup);
                if (g != null && g.isAdmin()) {
                    alreadyAnAdmin = true;
                    break;
                }
            }
            if (!alreadyAnAdmin) {
                logger.info("Not currently in an admin group, creating a new one");
                // The group name is "<login>-admin-" followed by SecretKeyGenerator.generate(6);
                // for login "alice" it starts with "alice-admin-".
                String newGroupName = String.format("%s-admin-%s", u.login, SecretKeyGenerator.generate(6));
                UsersDAO.Group g = new UsersDAO.Group();
                g.name = newGroupName;
                g.sourceType = UsersDAO.GroupSourceType.LOCAL;
                g.withAdmin(true);
                // The group is saved before the user, so the membership added below refers to a
                // stored group.
                dao.saveGroup(g);
                u.groups.add(newGroupName);
            }
        }

        dao.saveUser(u);

        UserChangedEvent.ActionType action = creation ?
                                             UserChangedEvent.ActionType.CREATED :
                                             UserChangedEvent.ActionType.EDITED;
        // The event type follows the creation flag rather than whether the record previously
        // existed.
        pubSub.publishAfterTransaction(new UserChangedEvent(u.login, action));
    }

    /**
     * Starts from the base permissions for a union and merges in each existing group the user
     * belongs to. Listed memberships with no matching group contribute nothing.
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
     * Deletes the users inside a transaction that is never committed here, then reports the
     * resulting state. It reorders the caller's list so their own account is processed last.
     */
    public InfoMessage.InfoMessages prepareDeleteUsers_NT(List<String> logins, AuthCtx user) throws Exception {
        try (RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS()) {
            makeCurrentLoginLast(logins, user.getAssociatedDSSUser());

            for (String login : logins) {
                deleteUserAdmin(login);
            }

            // State is checked while the transaction is still open, so the checks run against the
            // attempted deletions.
            return checkCurrentState(user);
        }
    }

    /**
     * Disables the users inside the uncommitted transaction, then reports whether this would
     * remove the last admin or disable the caller.
     */
    public InfoMessage.InfoMessages prepareDisableUsers_NT(List<String> logins, AuthCtx user) throws IOException, DKUSecurityException {
        try (RWTransaction ignored = transactionService.beginNonCommittableWriteAsDSS()) {
            enableDisableUsersAdmin(logins, user, false);
            return checkCurrentState(user);
        }
    }

    /**
     * Deletes the group inside the uncommitted transaction, then returns the admin and own-access
     * warnings.
     */
    public InfoMessage.InfoMessages prepareDeleteGroup_NT(String groupName, AuthCtx user) throws Exception {
        try (RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS()) {
            deleteGroup(user, groupName);
            return checkCurrentState(user);
        }
    }

    /**
     * Applies the UI edit inside the uncommitted transaction, then returns the admin and
     * own-access warnings.
     */
    public InfoMessage.InfoMessages prepareEditUser_NT(UIUser uiUser, AuthCtx user) throws LimitsStatusComputer.LicenseLimitException, IOException, DKUSecurityException, CodedException {
        try (RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS()) {
            editUserFromUI_NoCheck(uiUser, user);
            return checkCurrentState(user);
        }
    }

    /**
     * Removals run before additions, so a group listed in both ends up assigned. Unlike
     * assignUsersToGroups, the caller is not moved last here.
     */
    public InfoMessage.InfoMessages prepareAssignUsersToGroups_NT(List<String> logins, List<String> groupsToAdd, List<String> groupsToRemove, AuthCtx user) throws IOException, DKUSecurityException, CodedException {
        try (RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS()) {
            removeUsersFromGroups(logins, groupsToRemove, user);
            addUsersToGroups(logins, groupsToAdd, user);
            return checkCurrentState(user);
        }

    }

    /**
     * Opens no transaction of its own; the caller's login is deleted last.
     */
    public void deleteUsersAdmin(List<String> logins, AuthCtx user) throws Exception {
        makeCurrentLoginLast(logins, user.getAssociatedDSSUser());

        for (String login : logins) {
            deleteUserAdmin(login);
        }
    }

    /**
     * Removes before adding, as in the preview, with the caller's login processed last in each
     * group.
     */
    public void assignUsersToGroups(List<String> logins, List<String> groupsToAdd, List<String> groupsToRemove, AuthCtx user) throws IOException, CodedException {
        makeCurrentLoginLast(logins, user.getAssociatedDSSUser());
        removeUsersFromGroups(logins, groupsToRemove, user);
        addUsersToGroups(logins, groupsToAdd, user);
    }

    /**
     * Updates the group inside the uncommitted transaction, then returns the admin and own-access
     * warnings.
     */
    public InfoMessage.InfoMessages prepareUpdateGroup_NT(UsersDAO.Group group, AuthCtx user) throws Exception {
        try (RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS()) {
            updateGroup(group);
            return checkCurrentState(user);
        }
    }

    /**
     * The last-admin warning is independent of the others. The own-account warnings are exclusive
     * and checked in order: account gone, then no admin rights, then disabled. For example, a
     * caller who is still admin but disabled gets only the disabling warning.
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
        if (StringUtils.isBlank(s))
            return ret;
        Matcher matcher = mentionPattern.matcher(s);
        while (matcher.find()) {
            String matched = matcher.group();
            String login = matched.substring(1);
            if (!ret.contains(login) && dao.getOrNull(login) != null) {
                ret.add(login);
            }
        }
        return ret;
    }

    /**
     * Returns every syntactic mention without consulting the DAO, so tokens such as "bob." are
     * kept as written.
     */
    public Set<String> getMentionsNoExistenceCheck(String s) {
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

    /**
     * Filters the unsafe DAO listing down to enabled users.
     */
    public List<UsersDAO.User> listUsersInternalUnsafeEnabledOnly() throws IOException {
        List<UsersDAO.User> res = new ArrayList<>();
        for(UsersDAO.User user : dao.listUsersUnsafe()){
            if(user.enabled){
                res.add(user);
            }
        }
        return res;
    }

    /**
     * Same filter as above, applied to the DAO's regular listing instead of the unsafe one.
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

    /**
     * The recreateOnError flag is passed straight to the activity DAO.
     */
    public Map<String, UserLastActivity> getAllUsersActivity(boolean recreateOnError) throws IOException {
        return usersActivityDAO.getAllUsersActivity(recreateOnError);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.users");
}
