/*
 * Defines the storage contract for users and groups together with their in-memory models: a User
 * carrying a hashed password, profile data and encrypted per-user secrets, a GroupPermissions set
 * of capability flags, and a Group that adds a name and external group mappings to those flags.
 * Permission flags are stored raw, and the getters fold in implications: admin makes every boolean
 * permission getter return true, and managing or unsafe-code rights also grant the matching create
 * or safe-code rights. getResolved bakes those implications into a fresh instance, union merges
 * two instances field by field, and baseGroupPermissionsForUnion supplies an all-false starting
 * point for a chain of unions. The default addUser and addForeignUser methods reject an existing
 * login through getOrNull, stamp creationDate and persist through saveUser, so implementations
 * supply only the lookup, storage and picture methods.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.license.TrialToken;
import com.daltetra.dip.onboarding.OnboardingQuestionnaire;
import com.daltetra.dip.onboarding.PageSpecificTourSettings;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.auth.GroupDiff;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.services.ATSurveyService;
import com.daltetra.dip.server.services.NPSSurveyService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.util.PasswordUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * The abstract methods are the storage operations, and the nested classes are the value objects
 * they read and write; the two default methods build on getOrNull and saveUser.
 */
public interface UsersDAO {

    /** User with secrets. */
    public static class User implements DkuUser {

        /**
         * Enforced by checkPasswordSecurity: with a minimum of 5, "abcd" is rejected as too short
         * and "abcde" is accepted. Whitespace counts toward the length once the password is not
         * blank.
         */
        static final int PASSWORD_MIN_LENGTH = 5;

        /**
         * Used as the user's key by addUser's existence check, in the error raised by
         * setSecurePassword, and as the user part of the access context built in upsertSecrets.
         */
        public String login;
        public String displayName;
        public String email;
        /**
         * Epoch milliseconds stamped by addUser and addForeignUser through
         * System.currentTimeMillis; it stays null for a User built by the no-argument or
         * login-and-type constructors.
         */
        public Long creationDate;
        /**
         * Group names; addGroupMembership keeps this list free of duplicates, but a list handed in
         * through the UIUser constructor is kept as given.
         */
        public List<String> groups = new ArrayList<String>();
        /**
         * Defaults to LOCAL, which is the only source type for which setSecurePassword accepts a
         * password.
         */
        public UserSourceType sourceType = UserSourceType.LOCAL;
        public String userProfile;
        public boolean enabled = true;
        /**
         * Only ever set to true by setWelcomeEmailSent; this class has no method that clears it.
         */
        public boolean welcomeEmailSent = false;

        /**
         * Holds the result of PasswordUtils.encryptPassword rather than the typed password, and
         * checkPassword verifies against it; it stays null when no password was ever set.
         */
        private String password;

        /**
         * The copy constructor builds a new map for this field, but the StoredCredential values
         * inside it are the same objects as in the source.
         */
        public Map<String,ICredentialsService.StoredCredential> credentials = new HashMap<>();

        /**
         * Both JSON objects are copied with deepCopy by the copy constructor, so edits to a
         * clone's properties do not reach the source.
         */
        public JsonObject adminProperties = new JsonObject();
        public JsonObject userProperties = new JsonObject();
        /**
         * The copy constructor rebuilds the NPS settings from their state and nextAction, while
         * the AT settings object is shared with the source.
         */
        public NPSSurveyService.NPSSurveySettings npsSurveySettings = new NPSSurveyService.NPSSurveySettings();
        public ATSurveyService.ATSurveySettings atSurveySettings =  new ATSurveyService.ATSurveySettings();
        /**
         * onboardingPending delegates to this questionnaire, so it must stay non-null.
         */
        public OnboardingQuestionnaire questionnaire = new OnboardingQuestionnaire();
        public PageSpecificTourSettings pageSpecificTourSettings = new PageSpecificTourSettings();

        /**
         * upsertSecrets replaces entries here by name and appends new ones; entries whose names
         * are not being updated are left in place.
         */
        public List<UserProperty> secrets = new ArrayList<>();

        /**
         * Null unless assigned; the copy constructor does not carry it over, so a clone has no
         * trial token.
         */
        public TrialToken trialToken;


        /**
         * Rejects non-local users first, so an LDAP user fails here even with a valid password;
         * only after the source check and the strength check does the stored hash change, so any
         * rejection leaves the previous hash in place.
         */
        public void setSecurePassword(String pwd) throws CodedException {
            if (sourceType != UserSourceType.LOCAL) {
                throw ErrorContext.iae("User is not local: " + login);
            }
            // Validation runs before hashing, so a blank or short password never reaches
            // PasswordUtils and the old hash survives the exception.
            checkPasswordSecurity(pwd);

            password = PasswordUtils.encryptPassword(pwd);
        }

        /**
         * Checks blankness before length, so null, "" or "   " all report "Password is required"
         * rather than "too short". A non-blank value is then measured by String.length, so "ab   "
         * (two letters, three spaces) has length 5 and passes.
         */
        public void checkPasswordSecurity(String pwd) throws CodedException {
            if (StringUtils.isBlank(pwd)){
                throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_NEW_PASSWORD, "Password is required");
            }
            if (pwd.length() < PASSWORD_MIN_LENGTH){
                throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_NEW_PASSWORD, "Password is too short. It must be at least "+PASSWORD_MIN_LENGTH+" characters long");
            }
        }

        /**
         * Delegates to PasswordUtils.verifyPassword with the stored hash; it does not look at
         * sourceType, so callers decide whether a password check applies to this user.
         */
        public boolean checkPassword(String pwd) throws CodedException {
            return PasswordUtils.verifyPassword(pwd, password);
        }

        public void setWelcomeEmailSent() {
            this.welcomeEmailSent = true;
        }

        @Override
        public boolean isWelcomeEmailSent() {
            return this.welcomeEmailSent;
        }

        /**
         * Delegates to the questionnaire, so the answer reflects whatever onboarding state that
         * object holds.
         */
        public boolean onboardingPending() {
            return questionnaire.onboardingPending();
        }
        /**
         * Leaves every field at its declared default: LOCAL source, enabled, empty groups and
         * secrets, and null login and password.
         */
        public User() {
        }

        /**
         * Sets only the login and source type; displayName and password stay null, so the user has
         * no password to verify.
         */
        public User(String login, UserSourceType type) {
            this.login = login;
            this.sourceType = type;
        }

        /**
         * displayName starts equal to the login and sourceType stays LOCAL, so setSecurePassword
         * passes its source check. A null password skips hashing and leaves the user without one;
         * a blank or short non-null password throws CodedException and the User is never built.
         */
        public User(String login, String password) throws CodedException {
            this.login = login;
            this.displayName = login;
            if (password != null) this.setSecurePassword(password);
        }

        /**
         * Copies the profile fields exposed to the UI; password, credentials, secrets, properties,
         * questionnaire and tour settings keep their defaults. The groups field becomes the
         * UIUser's own list object, so later changes through addGroupMembership are seen through
         * both references.
         */
        public User(UsersService.UIUser u){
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

        @Override
        public String getLogin() {
            return login;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        @Override
        public String getUserProfile() {
            return userProfile;
        }

        public void setUserProfile(String userProfile) {
            this.userProfile = userProfile;
        }

        @Override
        public UserSourceType getUserSourceType() {
            return sourceType;
        }

        @Override
        public List<String> getGroups() {
            return groups;
        }

        /**
         * The contains check keeps memberships unique: adding "analysts" twice leaves one entry.
         * It is a linear scan over the list.
         */
        public void addGroupMembership(String group) {
            if (!groups.contains(group)){
                groups.add(group);
            }
        }

        /**
         * List.remove(Object) drops only the first matching entry and does nothing when the name
         * is absent; one call is enough when the list was built through addGroupMembership.
         */
        public void removeGroupMembership(String group) {
            groups.remove(group);
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Replaces or adds only the keys present in secretsMap and keeps every other stored
         * secret. Example: stored secrets a and b with map {b: "x", c: "y"} leaves a untouched,
         * re-encrypts b with its old encrypted value available for comparison, and adds c with no
         * previous value.
         */
        public void upsertSecrets(AuthCtx authCtx, PasswordEncryptionService symetricCryptoService, Map<String,String> secretsMap) {
            // The previous encrypted values must be captured before the removal below, otherwise
            // the encryption service could not compare the new plaintext with what was stored.
            Map<String, SecretString> previousSecrets = new HashMap<>();
            for (UserProperty property : secrets) {
                // Only SecretUserProperty entries contribute a previous value; other property
                // kinds with a matching name are still removed below but give the service nothing
                // to compare.
                if (property instanceof UserProperty.SecretUserProperty encryptedProperty) {
                    previousSecrets.put(encryptedProperty.getName(), encryptedProperty.getSecretString());
                }
            }
            // Remove previous secrets that we are going to replace
            secrets.removeIf(prop -> secretsMap.containsKey(prop.getName()));
            // Encrypt and add new secrets
            secretsMap.forEach((key, value) -> {
                // Each key gets its own access context naming the auth context, this user's login
                // and the key as the field. previousSecrets.get returns null for a key that had no
                // stored secret, so new keys are encrypted without a prior value.
                SecretString encrypted = symetricCryptoService.encryptIfNotEncryptedOrChanged(
                        DKUSecretAccessCtx.forEncryption()
                            .authCtx(authCtx)
                            .user(login)
                            .field(key)
                            .build(),
                        SecretString.buildOrNull(value),
                        previousSecrets.get(key)
                );
                // The rebuilt property is appended after the retained ones, so replaced secrets
                // move to the end of the list in the map's iteration order.
                UserProperty.SecretUserProperty secretProperty = UserProperty.SecretUserProperty.build(key, encrypted);
                secrets.add(secretProperty);
            });
        }

        /**
         * Lists, the credentials map and the JSON properties are fresh copies, while the secret
         * entries, credential values and AT survey settings are shared with the source. Fields it
         * does not assign, such as trialToken, questionnaire, pageSpecificTourSettings and
         * welcomeEmailSent, take their declared defaults rather than the source's values.
         */
        @VisibleForTesting
        public User(User toClone){
            this.login = toClone.login;
            this.email = toClone.email;
            this.displayName = toClone.displayName;
            this.creationDate = toClone.creationDate;
            this.groups = new ArrayList<>(toClone.groups);
            this.sourceType = toClone.sourceType;
            this.userProfile = toClone.userProfile;
            this.enabled = toClone.enabled;
            this.password = toClone.password;
            this.credentials = new HashMap<>(toClone.credentials);
            this.adminProperties = toClone.adminProperties.deepCopy();
            this.userProperties = toClone.userProperties.deepCopy();
            // A new NPS settings instance is built from the source's state and nextAction, so
            // mutating the clone's NPS settings does not affect the source.
            this.npsSurveySettings = new NPSSurveyService.NPSSurveySettings(toClone.npsSurveySettings.state, toClone.npsSurveySettings.nextAction);
            this.atSurveySettings = toClone.atSurveySettings; // careful if atSurveySettings is made mutable !!
            this.secrets = new ArrayList<>(toClone.secrets);
        }

        /**
         * Includes only identity and profile fields; the password hash, credentials, secrets and
         * JSON properties are left out of the text.
         */
        @Override
        public String toString() {
            return "User{" +
                    "login='" + login + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", email='" + email + '\'' +
                    ", groups=" + groups +
                    ", sourceType=" + sourceType +
                    ", userProfile='" + userProfile + '\'' +
                    ", enabled=" + enabled +
                    '}';
        }
    }

    /**
     * Each flag is stored raw, and the matching getter returns the effective permission by ORing
     * in the flags that imply it. Six flags default to true (mayCreateProjects,
     * mayWriteInRootProjectFolder, mayCreateActiveWebContent, mayShareToWorkspaces,
     * mayCreateDataCollections and mayPublishToDataCollections), and all others default to false.
     */
    @UIModel
    public static class GroupPermissions {

        /**
         * When true, every boolean permission getter returns true regardless of its own flag.
         */
        protected boolean admin;
        protected boolean mayManageUDM;
        protected boolean mayCreateProjects = true;
        protected boolean mayCreateProjectsFromMacros;
        protected boolean mayCreateProjectsFromTemplates;
        protected boolean mayCreateProjectsFromDaltetraApps;
        protected boolean mayWriteUnsafeCode;
        protected boolean mayWriteSafeCode;
        protected boolean mayCreateAuthenticatedConnections;
        protected boolean mayCreateSecrets;
        protected boolean mayCreateCodeEnvs;
        protected boolean mayCreateClusters;
        protected boolean mayCreateCodeStudioTemplates;
        protected boolean mayDevelopPlugins;
        protected boolean mayEditLibFolders;
        protected boolean mayManageCodeEnvs;
        protected boolean mayManageClusters;
        protected boolean mayManageCodeStudioTemplates;
        protected boolean mayViewIndexedHiveConnections;
        protected boolean mayCreatePublishedAPIServices;
        protected boolean mayCreatePublishedProjects;
        protected boolean mayWriteInRootProjectFolder = true;
        protected boolean mayCreateActiveWebContent = true;
        protected boolean mayCreateWorkspaces;
        protected boolean mayShareToWorkspaces = true;
        protected boolean mayCreateAgentManagementPlatforms;
        protected boolean mayManageAgentManagementScopes;
        protected boolean mayCreateDataCollections = true;
        protected boolean mayPublishToDataCollections = true;
        protected boolean mayManageFeatureStore;
        protected boolean mayManageEnterpriseAssetLibrary = false;
        protected boolean mayCreateEnterpriseAssetCollections = false;
        protected boolean governArchitect;

        /**
         * Tri-state: null means unset, which union keeps apart from false and
         * hasSameResolvedPermissionsAs compares with Objects.equals, so null and false count as
         * different.
         */
        public Boolean dataikerAdmin;
        /**
         * Starts empty here but baseGroupPermissionsForUnion sets it to null; union treats both
         * the same way because it tests with StringUtils.isNotBlank.
         */
        protected String canObtainAPITicketFromCookiesForGroupsRegex = "";

        public GroupPermissions(){}
        /**
         * Copies every field as stored, without resolving implications, so a copy of {admin=true,
         * mayDevelopPlugins=false} still has a raw false flag while its getter returns true.
         */
        public GroupPermissions(GroupPermissions groupPermissions) {
            this.admin = groupPermissions.admin;
            this.mayManageUDM = groupPermissions.mayManageUDM;
            this.mayCreateProjects = groupPermissions.mayCreateProjects;
            this.mayCreateProjectsFromMacros = groupPermissions.mayCreateProjectsFromMacros;
            this.mayCreateProjectsFromTemplates = groupPermissions.mayCreateProjectsFromTemplates;
            this.mayCreateProjectsFromDaltetraApps = groupPermissions.mayCreateProjectsFromDaltetraApps;
            this.mayWriteUnsafeCode = groupPermissions.mayWriteUnsafeCode;
            this.mayWriteSafeCode = groupPermissions.mayWriteSafeCode;
            this.mayCreateAuthenticatedConnections = groupPermissions.mayCreateAuthenticatedConnections;
            this.mayCreateSecrets = groupPermissions.mayCreateSecrets;
            this.mayCreateCodeEnvs = groupPermissions.mayCreateCodeEnvs;
            this.mayCreateClusters = groupPermissions.mayCreateClusters;
            this.mayCreateCodeStudioTemplates = groupPermissions.mayCreateCodeStudioTemplates;
            this.mayDevelopPlugins = groupPermissions.mayDevelopPlugins;
            this.mayEditLibFolders = groupPermissions.mayEditLibFolders;
            this.mayManageCodeEnvs = groupPermissions.mayManageCodeEnvs;
            this.mayManageClusters = groupPermissions.mayManageClusters;
            this.mayManageCodeStudioTemplates = groupPermissions.mayManageCodeStudioTemplates;
            this.mayViewIndexedHiveConnections = groupPermissions.mayViewIndexedHiveConnections;
            this.mayCreatePublishedAPIServices = groupPermissions.mayCreatePublishedAPIServices;
            this.mayCreatePublishedProjects = groupPermissions.mayCreatePublishedProjects;
            this.mayWriteInRootProjectFolder = groupPermissions.mayWriteInRootProjectFolder;
            this.mayCreateActiveWebContent = groupPermissions.mayCreateActiveWebContent;
            this.mayCreateWorkspaces = groupPermissions.mayCreateWorkspaces;
            this.mayShareToWorkspaces = groupPermissions.mayShareToWorkspaces;
            this.mayCreateAgentManagementPlatforms = groupPermissions.mayCreateAgentManagementPlatforms;
            this.mayManageAgentManagementScopes = groupPermissions.mayManageAgentManagementScopes;
            this.mayManageFeatureStore = groupPermissions.mayManageFeatureStore;
            this.mayCreateDataCollections = groupPermissions.mayCreateDataCollections;
            this.mayPublishToDataCollections = groupPermissions.mayPublishToDataCollections;
            this.mayManageEnterpriseAssetLibrary = groupPermissions.mayManageEnterpriseAssetLibrary;
            this.mayCreateEnterpriseAssetCollections = groupPermissions.mayCreateEnterpriseAssetCollections;
            this.governArchitect = groupPermissions.governArchitect;
            this.canObtainAPITicketFromCookiesForGroupsRegex = groupPermissions.canObtainAPITicketFromCookiesForGroupsRegex;
            this.dataikerAdmin = groupPermissions.dataikerAdmin;
        }

        /**
         * Returns a copy built by the copy constructor; Group overrides it so that a Group copy
         * keeps its name and mappings.
         */
        public GroupPermissions deepCopy() {
            return new GroupPermissions(this);
        }

        /**
         * Mutates and returns this same instance for chaining; it does not make a copy.
         */
        public GroupPermissions withAdmin(boolean admin) {
            this.admin = admin;
            return this;
        }

        /**
         * Returns a new instance in which each permission also takes into account
         * the permissions that imply it (e.g. admin)
         */
        public GroupPermissions getResolved() {
            // Each field is filled from its getter, so implications become plain flags. Example:
            // mayManageCodeEnvs=true and mayCreateCodeEnvs=false resolves to
            // mayCreateCodeEnvs=true, and admin=true resolves every flag to true. Resolving an
            // already resolved instance gives the same values again.
            GroupPermissions resolved = new GroupPermissions();

            resolved.admin = this.isAdmin();
            resolved.mayManageUDM = this.mayManageUDM();
            resolved.mayCreateProjects = this.mayCreateProjects();
            resolved.mayCreateProjectsFromMacros = this.mayCreateProjectsFromMacros();
            resolved.mayCreateProjectsFromTemplates = this.mayCreateProjectsFromTemplates();
            resolved.mayCreateProjectsFromDaltetraApps = this.mayCreateProjectsFromDaltetraApps();
            resolved.mayManageFeatureStore = this.mayManageFeatureStore();
            resolved.mayWriteUnsafeCode = this.mayWriteUnsafeCode();
            resolved.mayWriteSafeCode = this.mayWriteSafeCode();
            resolved.mayCreateAuthenticatedConnections = this.mayCreateAuthenticatedConnections();
            resolved.mayCreateSecrets = this.mayCreateSecrets();
            resolved.mayCreateCodeEnvs = this.mayCreateCodeEnvs();
            resolved.mayCreateClusters = this.mayCreateClusters();
            resolved.mayCreateCodeStudioTemplates = this.mayCreateCodeStudioTemplates();
            resolved.mayDevelopPlugins = this.mayDevelopPlugins();
            resolved.mayEditLibFolders = this.mayEditLibFolders();
            resolved.mayManageCodeEnvs = this.mayManageCodeEnvs();
            resolved.mayManageClusters = this.mayManageClusters();
            resolved.mayManageCodeStudioTemplates = this.mayManageCodeStudioTemplates();
            resolved.mayViewIndexedHiveConnections = this.mayViewIndexedHiveConnections();
            resolved.mayCreatePublishedAPIServices = this.mayCreatePublishedAPIServices();
            resolved.mayCreatePublishedProjects = this.mayCreatePublishedProjects();
            resolved.mayWriteInRootProjectFolder = this.mayWriteInRootProjectFolder();
            resolved.mayCreateActiveWebContent = this.mayCreateActiveWebContent();
            resolved.mayCreateWorkspaces = this.mayCreateWorkspaces();
            resolved.mayShareToWorkspaces = this.mayShareToWorkspaces();
            resolved.mayCreateAgentManagementPlatforms = this.mayCreateAgentManagementPlatforms();
            resolved.mayManageAgentManagementScopes = this.mayManageAgentManagementScopes();
            resolved.mayCreateDataCollections = this.mayCreateDataCollections();
            resolved.mayPublishToDataCollections = this.mayPublishToDataCollections();
            resolved.mayManageEnterpriseAssetLibrary = this.mayManageEnterpriseAssetLibrary();
            resolved.mayCreateEnterpriseAssetCollections = this.mayCreateEnterpriseAssetCollections();
            resolved.governArchitect = this.isGovernArchitect();

            // do not touch these ones
            resolved.dataikerAdmin = dataikerAdmin;
            resolved.canObtainAPITicketFromCookiesForGroupsRegex = canObtainAPITicketFromCookiesForGroupsRegex;

            return resolved;

        }

        /**
         * Returns the raw flag; unlike the other getters nothing else implies admin.
         */
        public boolean isAdmin() {
            return admin;
        }

        /**
         * Like most getters below, returns the own flag ORed with admin.
         */
        public boolean mayManageUDM() {
            return mayManageUDM || admin;
        }

        public boolean mayCreateProjects() {
            return mayCreateProjects || admin;
        }

        /**
         * Creating projects from macros, templates or Daltetra apps is also granted by
         * mayCreateProjects or admin.
         */
        public boolean mayCreateProjectsFromMacros() {
            return mayCreateProjectsFromMacros || mayCreateProjects || admin;
        }

        public boolean mayCreateProjectsFromTemplates() {
            return mayCreateProjectsFromTemplates || mayCreateProjects || admin;
        }

        public boolean mayCreateProjectsFromDaltetraApps() {
            return mayCreateProjectsFromDaltetraApps || mayCreateProjects || admin;
        }

        /**
         * Derived only from admin and has no field of its own, so getResolved and union carry it
         * through the admin flag.
         */
        public boolean mayMoveProjects() {
            return admin;
        }

        public boolean mayManageFeatureStore() {
            return mayManageFeatureStore || admin;
        }

        /**
         * Managing code envs also grants creating them: mayManageCodeEnvs=true with
         * mayCreateCodeEnvs=false returns true here, but the reverse does not make
         * mayManageCodeEnvs true.
         */
        public boolean mayCreateCodeEnvs() {
            return mayCreateCodeEnvs || mayManageCodeEnvs || admin;
        }

        /**
         * Same pattern as code envs: managing clusters implies creating them.
         */
        public boolean mayCreateClusters() {
            return mayCreateClusters || mayManageClusters || admin;
        }

        /**
         * Same pattern: managing code studio templates implies creating them.
         */
        public boolean mayCreateCodeStudioTemplates() {
            return mayCreateCodeStudioTemplates || mayManageCodeStudioTemplates || admin;
        }

        public boolean mayWriteUnsafeCode() {
            return mayWriteUnsafeCode || admin;
        }

        /**
         * Unsafe-code rights imply safe-code rights: mayWriteUnsafeCode=true with
         * mayWriteSafeCode=false returns true, while mayWriteUnsafeCode still returns false for a
         * group holding only the safe-code flag.
         */
        public boolean mayWriteSafeCode() {
            return mayWriteSafeCode || mayWriteUnsafeCode || admin;
        }

        public boolean mayCreateAuthenticatedConnections() {
            return mayCreateAuthenticatedConnections || admin;
        }

        public boolean mayCreateSecrets() {
            return mayCreateSecrets || admin;
        }

        public boolean mayDevelopPlugins() {
            return mayDevelopPlugins || admin;
        }

        public boolean mayEditLibFolders() {
            return mayEditLibFolders || admin;
        }

        public boolean mayManageCodeEnvs() {
            return mayManageCodeEnvs || admin;
        }

        public boolean mayManageClusters() {
            return mayManageClusters || admin;
        }

        public boolean mayManageCodeStudioTemplates() {
            return mayManageCodeStudioTemplates || admin;
        }

        public boolean mayViewIndexedHiveConnections() {
            return mayViewIndexedHiveConnections || admin;
        }

        public boolean mayCreatePublishedAPIServices() {
            return mayCreatePublishedAPIServices || admin;
        }

        public boolean mayCreatePublishedProjects() {
            return mayCreatePublishedProjects || admin;
        }

        public boolean mayWriteInRootProjectFolder() {
            return mayWriteInRootProjectFolder || admin;
        }

        public boolean mayCreateActiveWebContent() {
            return mayCreateActiveWebContent || admin;
        }

        public boolean mayCreateWorkspaces() {
            return mayCreateWorkspaces || admin;
        }

        public boolean mayShareToWorkspaces() {
            return mayShareToWorkspaces || admin;
        }

        public boolean mayCreateAgentManagementPlatforms() {
            return mayCreateAgentManagementPlatforms || admin;
        }

        public boolean mayManageAgentManagementScopes() {
            return mayManageAgentManagementScopes || admin;
        }

        public boolean mayCreateDataCollections() {
            return mayCreateDataCollections || admin;
        }

        public boolean mayPublishToDataCollections() {
            return mayPublishToDataCollections || admin;
        }

        public boolean mayManageEnterpriseAssetLibrary() {
            return mayManageEnterpriseAssetLibrary || admin;
        }

        public boolean mayCreateEnterpriseAssetCollections() {
            return mayCreateEnterpriseAssetCollections || admin;
        }

        /**
         * Returns the raw stored pattern, which can be empty, or null on an instance from
         * baseGroupPermissionsForUnion.
         */
        public String canObtainAPITicketFromCookiesForGroupsRegex() {
            return canObtainAPITicketFromCookiesForGroupsRegex;
        }

        /**
         * The setters change raw flags only; effective values still come from the getters, so
         * clearing this flag has no effect on a group that is admin.
         */
        public void setMayWriteUnsafeCode(boolean may) {
            this.mayWriteUnsafeCode = may;
        }

        public void setMayWriteSafeCode(boolean may) {
            this.mayWriteSafeCode = may;
        }

        public void setMayCreateAuthenticatedConnections(boolean may){
            this.mayCreateAuthenticatedConnections = may;
        }

        public void setMayViewIndexedHiveConnections(boolean may){
            this.mayViewIndexedHiveConnections = may;
        }

        public void setGovernArchitect(boolean governArchitect) {
            this.governArchitect = governArchitect;
        }

        /**
         * Named with the "is" prefix but follows the same rule as the may getters: the own flag
         * ORed with admin.
         */
        public boolean isGovernArchitect() {
            return governArchitect || admin;
        }

        public void setAdmin(boolean admin) {
            this.admin = admin;
        }

        /**
         * Builds a new instance and leaves both inputs unchanged. Apart from admin, which is ORed
         * raw, each field is the OR of both sides' getters, so the result is already resolved.
         * Example: {mayManageClusters=true} united with {mayWriteUnsafeCode=true} yields
         * mayCreateClusters, mayManageClusters, mayWriteUnsafeCode and mayWriteSafeCode all true.
         */
        public GroupPermissions union(final GroupPermissions permissions) {
            GroupPermissions result = new GroupPermissions();

            result.admin = this.admin || permissions.admin;
            result.mayManageUDM = this.mayManageUDM() || permissions.mayManageUDM();
            result.mayCreateProjects = this.mayCreateProjects() || permissions.mayCreateProjects();
            result.mayCreateProjectsFromMacros = this.mayCreateProjectsFromMacros() || permissions.mayCreateProjectsFromMacros();
            result.mayCreateProjectsFromTemplates = this.mayCreateProjectsFromTemplates() || permissions.mayCreateProjectsFromTemplates();
            result.mayCreateProjectsFromDaltetraApps = this.mayCreateProjectsFromDaltetraApps() || permissions.mayCreateProjectsFromDaltetraApps();
            result.mayManageFeatureStore = this.mayManageFeatureStore() || permissions.mayManageFeatureStore();
            result.mayCreateCodeEnvs = this.mayCreateCodeEnvs() || permissions.mayCreateCodeEnvs();
            result.mayCreateClusters = this.mayCreateClusters() || permissions.mayCreateClusters();
            result.mayCreateCodeStudioTemplates = this.mayCreateCodeStudioTemplates() || permissions.mayCreateCodeStudioTemplates();
            result.mayWriteUnsafeCode = this.mayWriteUnsafeCode() || permissions.mayWriteUnsafeCode();
            result.mayWriteSafeCode = this.mayWriteSafeCode() || permissions.mayWriteSafeCode();
            result.mayDevelopPlugins = this.mayDevelopPlugins() || permissions.mayDevelopPlugins();
            result.mayEditLibFolders = this.mayEditLibFolders() || permissions.mayEditLibFolders();
            result.mayManageCodeEnvs = this.mayManageCodeEnvs() || permissions.mayManageCodeEnvs();
            result.mayManageClusters = this.mayManageClusters() || permissions.mayManageClusters();
            result.mayManageCodeStudioTemplates = this.mayManageCodeStudioTemplates() || permissions.mayManageCodeStudioTemplates();
            result.mayCreateAuthenticatedConnections = this.mayCreateAuthenticatedConnections() || permissions.mayCreateAuthenticatedConnections();
            result.mayCreateSecrets = this.mayCreateSecrets() || permissions.mayCreateSecrets();
            result.mayViewIndexedHiveConnections = this.mayViewIndexedHiveConnections() || permissions.mayViewIndexedHiveConnections();
            result.mayCreatePublishedAPIServices = this.mayCreatePublishedAPIServices() || permissions.mayCreatePublishedAPIServices();
            result.mayCreatePublishedProjects = this.mayCreatePublishedProjects() || permissions.mayCreatePublishedProjects();
            result.mayWriteInRootProjectFolder = this.mayWriteInRootProjectFolder() || permissions.mayWriteInRootProjectFolder();
            result.mayCreateActiveWebContent = this.mayCreateActiveWebContent() || permissions.mayCreateActiveWebContent();
            result.mayCreateWorkspaces = this.mayCreateWorkspaces() || permissions.mayCreateWorkspaces();
            result.mayShareToWorkspaces = this.mayShareToWorkspaces() || permissions.mayShareToWorkspaces();
            result.mayCreateAgentManagementPlatforms = this.mayCreateAgentManagementPlatforms() || permissions.mayCreateAgentManagementPlatforms();
            result.mayManageAgentManagementScopes = this.mayManageAgentManagementScopes() || permissions.mayManageAgentManagementScopes();
            result.mayCreateDataCollections = this.mayCreateDataCollections() || permissions.mayCreateDataCollections();
            result.mayPublishToDataCollections = this.mayPublishToDataCollections() || permissions.mayPublishToDataCollections();
            result.mayManageEnterpriseAssetLibrary = this.mayManageEnterpriseAssetLibrary() || permissions.mayManageEnterpriseAssetLibrary();
            result.mayCreateEnterpriseAssetCollections = this.mayCreateEnterpriseAssetCollections() || permissions.mayCreateEnterpriseAssetCollections();
            result.governArchitect = this.isGovernArchitect() || permissions.isGovernArchitect();

            // Patterns are merged as alternatives: "a" and "b" give "(a)|(b)". If the argument's
            // pattern is blank, this side's pattern is kept as is, including null or empty; if
            // only this side is blank, the argument's pattern is used.
            if (StringUtils.isNotBlank(permissions.canObtainAPITicketFromCookiesForGroupsRegex)) {
                if (StringUtils.isNotBlank(this.canObtainAPITicketFromCookiesForGroupsRegex)) {
                    result.canObtainAPITicketFromCookiesForGroupsRegex = String.format("(%s)|(%s)",
                        this.canObtainAPITicketFromCookiesForGroupsRegex, permissions.canObtainAPITicketFromCookiesForGroupsRegex);
                } else {
                    result.canObtainAPITicketFromCookiesForGroupsRegex = permissions.canObtainAPITicketFromCookiesForGroupsRegex;
                }
            } else {
                result.canObtainAPITicketFromCookiesForGroupsRegex = this.canObtainAPITicketFromCookiesForGroupsRegex;
            }

            // if both are "null", result is null
            // if either of them is true, result is true
            if (dataikerAdmin == null && permissions.dataikerAdmin == null) {
                result.dataikerAdmin = null;
            } else {
                result.dataikerAdmin = (dataikerAdmin != null && dataikerAdmin) || (permissions.dataikerAdmin != null && permissions.dataikerAdmin);
            }

            return result;
        }

        /**
         * Every flag is false, including the six that default to true, and the pattern and
         * dataikerAdmin are null, so a chain of union calls starting here grants only what some
         * merged group grants. Starting from new GroupPermissions() instead would grant project
         * creation even when no group does.
         */
        public static GroupPermissions baseGroupPermissionsForUnion() {
            GroupPermissions gp = new GroupPermissions();

            gp.admin = false;
            gp.mayManageUDM = false;
            gp.mayCreateProjects = false;
            gp.mayCreateProjectsFromMacros = false;
            gp.mayCreateProjectsFromTemplates = false;
            gp.mayCreateProjectsFromDaltetraApps = false;
            gp.mayManageFeatureStore = false;
            gp.mayWriteUnsafeCode = false;
            gp.mayWriteSafeCode = false;
            gp.mayCreateAuthenticatedConnections = false;
            gp.mayCreateSecrets = false;
            gp.mayCreateCodeEnvs = false;
            gp.mayCreateClusters = false;
            gp.mayCreateCodeStudioTemplates = false;
            gp.mayDevelopPlugins = false;
            gp.mayEditLibFolders = false;
            gp.mayManageCodeEnvs = false;
            gp.mayManageClusters = false;
            gp.mayManageCodeStudioTemplates = false;
            gp.mayViewIndexedHiveConnections = false;
            gp.mayCreatePublishedAPIServices = false;
            gp.mayCreatePublishedProjects = false;
            gp.mayWriteInRootProjectFolder = false;
            gp.mayCreateActiveWebContent = false;
            gp.mayCreateWorkspaces = false;
            gp.mayShareToWorkspaces = false;
            gp.mayCreateAgentManagementPlatforms = false;
            gp.mayManageAgentManagementScopes = false;
            gp.mayCreateDataCollections = false;
            gp.mayPublishToDataCollections = false;
            gp.mayManageEnterpriseAssetLibrary = false;
            gp.mayCreateEnterpriseAssetCollections = false;

            gp.canObtainAPITicketFromCookiesForGroupsRegex = null;
            gp.dataikerAdmin = null;

            return gp;
        }

        // if this instance has the same resolved (i.e. after the "getResolved" sanitization) result as the other instance
        public final boolean hasSameResolvedPermissionsAs(GroupPermissions other) {
            // Both sides are resolved first, so {admin=true} and {admin=true,
            // mayDevelopPlugins=true} compare equal. The pattern is compared by Objects.equals, so
            // "" and null differ; this side's raw pattern is the same value getResolved would
            // copy.
            final GroupPermissions resolvedThis = this.getResolved();
            final GroupPermissions resolvedOther = other.getResolved();

            return
                resolvedThis.admin == resolvedOther.admin &&
                resolvedThis.mayManageUDM == resolvedOther.mayManageUDM &&
                resolvedThis.mayCreateProjects == resolvedOther.mayCreateProjects &&
                resolvedThis.mayCreateProjectsFromMacros == resolvedOther.mayCreateProjectsFromMacros &&
                resolvedThis.mayCreateProjectsFromTemplates == resolvedOther.mayCreateProjectsFromTemplates &&
                resolvedThis.mayCreateProjectsFromDaltetraApps == resolvedOther.mayCreateProjectsFromDaltetraApps &&
                resolvedThis.mayWriteUnsafeCode == resolvedOther.mayWriteUnsafeCode &&
                resolvedThis.mayWriteSafeCode == resolvedOther.mayWriteSafeCode &&
                resolvedThis.mayCreateAuthenticatedConnections == resolvedOther.mayCreateAuthenticatedConnections &&
                resolvedThis.mayCreateSecrets == resolvedOther.mayCreateSecrets &&
                resolvedThis.mayCreateCodeEnvs == resolvedOther.mayCreateCodeEnvs &&
                resolvedThis.mayCreateClusters == resolvedOther.mayCreateClusters &&
                resolvedThis.mayCreateCodeStudioTemplates == resolvedOther.mayCreateCodeStudioTemplates &&
                resolvedThis.mayDevelopPlugins == resolvedOther.mayDevelopPlugins &&
                resolvedThis.mayEditLibFolders == resolvedOther.mayEditLibFolders &&
                resolvedThis.mayManageCodeEnvs == resolvedOther.mayManageCodeEnvs &&
                resolvedThis.mayManageClusters == resolvedOther.mayManageClusters &&
                resolvedThis.mayManageCodeStudioTemplates == resolvedOther.mayManageCodeStudioTemplates &&
                resolvedThis.mayViewIndexedHiveConnections == resolvedOther.mayViewIndexedHiveConnections &&
                resolvedThis.mayCreatePublishedAPIServices == resolvedOther.mayCreatePublishedAPIServices &&
                resolvedThis.mayCreatePublishedProjects == resolvedOther.mayCreatePublishedProjects &&
                resolvedThis.mayWriteInRootProjectFolder == resolvedOther.mayWriteInRootProjectFolder &&
                resolvedThis.mayCreateActiveWebContent == resolvedOther.mayCreateActiveWebContent &&
                resolvedThis.mayCreateWorkspaces == resolvedOther.mayCreateWorkspaces &&
                resolvedThis.mayShareToWorkspaces == resolvedOther.mayShareToWorkspaces &&
                resolvedThis.mayCreateAgentManagementPlatforms == resolvedOther.mayCreateAgentManagementPlatforms &&
                resolvedThis.mayManageAgentManagementScopes == resolvedOther.mayManageAgentManagementScopes &&
                resolvedThis.mayCreateDataCollections == resolvedOther.mayCreateDataCollections &&
                resolvedThis.mayPublishToDataCollections == resolvedOther.mayPublishToDataCollections &&
                resolvedThis.mayManageFeatureStore == resolvedOther.mayManageFeatureStore &&
                resolvedThis.mayManageEnterpriseAssetLibrary == resolvedOther.mayManageEnterpriseAssetLibrary &&
                resolvedThis.mayCreateEnterpriseAssetCollections == resolvedOther.mayCreateEnterpriseAssetCollections &&
                resolvedThis.governArchitect == resolvedOther.governArchitect &&
                Objects.equals(resolvedThis.dataikerAdmin, resolvedOther.dataikerAdmin) &&
                Objects.equals(canObtainAPITicketFromCookiesForGroupsRegex, resolvedOther.canObtainAPITicketFromCookiesForGroupsRegex);
        }
    }

    /**
     * Adds identity, a description and per-source external group names to the inherited
     * permissions; sourceType selects which name list counts as the group's external names.
     */
    public static class Group extends GroupPermissions implements DkuGroup {
        public String name;
        public String description = "";
        /**
         * External names matched for LDAP groups; each of the four lists is read by
         * getExternalGroupNames only when sourceType selects it.
         */
        public List<String> ldapGroupNames = new ArrayList<String>();
        public List<String> azureADGroupNames = new ArrayList<>();
        public List<String> ssoGroupNames = new ArrayList<>();
        /**
         * External names used when sourceType is CUSTOM.
         */
        public List<String> customGroupNames = new ArrayList<>();
        /**
         * Defaults to LOCAL, for which getExternalGroupNames returns an empty set.
         */
        public UserSourceType sourceType = UserSourceType.LOCAL;

        /**
         * LOCAL, SAAS and PAM have no external names; LDAP, AZURE_AD and CUSTOM map to their own
         * lists, LOCAL_NO_AUTH maps to ssoGroupNames, and any other type gives an empty set. The
         * non-empty cases return a new HashSet, so duplicates collapse and changes do not reach
         * the lists, while Collections.emptySet() rejects modification.
         */
        public Set<String> getExternalGroupNames() {
            switch (sourceType) {
            case LOCAL:
            case SAAS:
            case PAM:
                return Collections.emptySet();
            case LDAP:
                return new HashSet<>(ldapGroupNames);
            case AZURE_AD:
                return new HashSet<>(azureADGroupNames);
            case CUSTOM:
                return new HashSet<>(customGroupNames);
            case LOCAL_NO_AUTH:
                return new HashSet<>(ssoGroupNames);
            default:
                return Collections.emptySet();
            }
        }

        @Override
        public UserSourceType getUserSourceType() {
            return sourceType;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        public Group() { }

        /**
         * super copies every permission flag; the four name lists here are the same list objects
         * as in the source rather than new lists.
         */
        public Group(Group group){
            super(group);
            this.name = group.name;
            this.description = group.description;
            this.sourceType = group.sourceType;
            this.ldapGroupNames = group.ldapGroupNames;
            this.azureADGroupNames = group.azureADGroupNames;
            this.ssoGroupNames = group.ssoGroupNames;
            this.customGroupNames = group.customGroupNames;
        }

        /**
         * Covariant override so copying a Group yields a Group with its name, description, source
         * type and lists, not bare permissions.
         */
        @Override
        public Group deepCopy(){
            return new Group(this);
        }

    }

    /**
     * Each lookup exists in a plain and an "Unsafe" variant with the same signature.
     */
    List<User> listUsers() throws IOException;
    List<User> listUsersUnsafe() throws IOException;
    List<Group> listGroups() throws IOException;
    List<Group> listGroupsUnsafe() throws IOException;

    /**
     * Returns null when no user has this login; addUser and addForeignUser rely on that null to
     * decide a login is free.
     */
    @Nullable User getOrNull(String login) throws IOException;

    @Nullable User getOrNullUnsafe(String login) throws IOException;

    User getMandatory(String login) throws IOException;

    User getMandatoryUnsafe(String login) throws IOException;

    /**
     * Also nullable; it is the only user lookup here that takes IgnoreCase in its name.
     */
    @Nullable User getUserIgnoreCaseOrNull(String login) throws IOException;

    Group getGroup(String name) throws IOException;

    Group getGroupUnsafe(String name) throws IOException;

    Group getGroupMandatory(String name) throws IOException;

    Group getGroupMandatoryUnsafe(String name) throws IOException;

    /**
     * The boolean argument is passed to the implementation, which may also raise CodedException.
     */
    Group getDefaultAdminGroup(boolean create) throws IOException, CodedException;

    Group addGroup(String name, UserSourceType sourceType) throws IOException, CodedException;

    Group addGroup(Group group) throws IOException, CodedException;

    /**
     * Returns a GroupDiff, while saveUser returns a UserDiff.
     */
    GroupDiff saveGroup(Group group) throws IOException;

    void deleteGroup(String name) throws IOException;

    /**
     * Declares a login check by login and password; User.checkPassword does the per-user hash
     * verification.
     */
    boolean checkLogin(String login, String password) throws IOException, CodedException;

    boolean checkLoginIgnoreCase(String login, String password) throws IOException, CodedException;

    /** Throws an exception if a user with this login already exists */
    default User addUser(String login, String password) throws IOException, CodedException {
        // The existence check comes first, so a taken login is reported even when the password
        // would fail. The User constructor then hashes the password and throws CodedException if
        // it is blank or shorter than PASSWORD_MIN_LENGTH, before anything is saved.
        if (getOrNull(login)!=null) throw new CodedException(SecurityCodes.ERR_SECURITY_USER_EXISTS, "User '"+login+"' already exists");
        User user = new User(login, password);
        // Milliseconds since the epoch at the moment of creation.
        user.creationDate = System.currentTimeMillis();
        // The UserDiff returned by saveUser is not used; the method returns the User it built.
        saveUser(user);
        return user;
    }

    /**
     * Takes a User built by the caller, of any source type, without applying any password rule; it
     * rejects a taken login in the same way as addUser.
     */
    default void addForeignUser(User user) throws IOException, CodedException{
        if (getOrNull(user.login)!=null) throw new CodedException(SecurityCodes.ERR_SECURITY_USER_EXISTS, "User '"+user.login+"' already exists");
        // Overwrites any creationDate the caller had already set on the user.
        user.creationDate = System.currentTimeMillis();
        saveUser(user);
    }

    UserDiff saveUser(User user) throws IOException;

    void deleteUser(String login) throws IOException;

    void forceDeleteUser(String login) throws IOException;

    /**
     * Takes a collection of logins and returns a list of PublicUser values.
     */
    List<PublicUser> getPublicUsers(Collection<String> logins) throws IOException;

    PublicUser getPublicUser(String login) throws IOException;

    /**
     * Pictures are addressed by both the login and a picture name, so one user can hold several
     * named pictures.
     */
    InputStream getUserPicture(String login, String pictureName) throws IOException;

    void setUserPicture(String login, InputStream picture, String pictureName) throws IOException;

    /**
     * Takes only the login, so it applies to all of that user's pictures rather than one name.
     */
    void clearUserPictures(String login) throws IOException;
}
