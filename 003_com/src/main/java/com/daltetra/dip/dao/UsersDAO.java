package com.daltetra.dip.dao;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.license.TrialToken;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.services.ATSurveyService;
import com.daltetra.dip.server.services.NPSSurveyService;
import com.daltetra.dip.util.PasswordUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public interface UsersDAO {
    /**
     * Only LOCAL users may have a password set through setSecurePassword; every other source is
     * rejected there.
     */
    enum UserSourceType {
        LOCAL,
        LOCAL_NO_AUTH,
        LDAP,
        SAAS,
        PAM;
    }

    enum GroupSourceType {
        LOCAL,
        LDAP,
    }

    /**
     * A stored account. Field initializers make a bare instance a LOCAL, enabled user with empty
     * groups, credentials, properties and secrets.
     */
    class User {
        public String login;
        public String displayName;
        public String email;
        public Long creationDate;
        public List<String> groups = new ArrayList<>();
        public UserSourceType sourceType = UserSourceType.LOCAL;
        public String userProfile;
        public boolean enabled = true;     //Set to false to disable this user

        /**
         * Within this class, written only by setSecurePassword, after the checks, with the
         * encrypted form.
         */
        private String password;
        public Map<String, ICredentialsService.StoredCredential> credentials = new HashMap<>();
        public JsonObject adminProperties = new JsonObject();
        public JsonObject userProperties = new JsonObject();
        public NPSSurveyService.NPSSurveySettings npsSurveySettings = new NPSSurveyService.NPSSurveySettings();
        public ATSurveyService.ATSurveySettings atSurveySettings = new ATSurveyService.ATSurveySettings();
        public List<AbstractSQLConnection.CustomDatabaseProperty> secrets = new ArrayList<>();
        public TrialToken trialToken;

        /**
         * Counted in characters before encryption; whitespace counts, so "  a  " passes.
         */
        final static int PASSWORD_MIN_LENGTH = 5;

        /**
         * The source check runs first, so a weak password on a non-LOCAL user reports the source
         * error. The stored value is only replaced after both checks pass, and only with the
         * encrypted form.
         */
        public void setSecurePassword(String pwd) throws CodedException {
            if (sourceType != UserSourceType.LOCAL) {
                throw ErrorContext.iae("User is not local: " + login);
            }
            checkPasswordSecurity(pwd);
            password = PasswordUtils.encryptPassword(pwd);
        }

        /**
         * Null, empty or whitespace-only input fails first, so the length check never sees null.
         * With the minimum of 5, "abcd" is rejected and "abcde" accepted.
         */
        public void checkPasswordSecurity(String pwd) throws CodedException {
            if (StringUtils.isBlank(pwd)) {
                 throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_NEW_PASSWORD, "Password is required");
            }
            if (pwd.length() < PASSWORD_MIN_LENGTH) {
                throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_NEW_PASSWORD,
                        "Password is too short. It must be at least " +PASSWORD_MIN_LENGTH +" characters long");
            }
        }

        /**
         * Compares against the stored encrypted value, which is null for a user whose password was
         * never set.
         */
        public boolean checkPassword(String pwd) throws CodedException {
            return PasswordUtils.verifyPassword(pwd, password);
        }

        /**
         * Keeps all field defaults; no password is set.
         */
        public User() {

        }

        /**
         * Sets no password and no display name; for a non-LOCAL source, setSecurePassword will
         * later refuse.
         */
        public User(String login, UserSourceType sourceType) {
            this.login = login;
            this.sourceType = sourceType;
        }

        /**
         * Relies on the LOCAL default of sourceType, which the field initializer sets before this
         * body runs, so setSecurePassword accepts it. A null password leaves the user without one;
         * a blank or short one throws.
         */
        public User(String login, String password) throws CodedException {
            this.login = login;
            this.displayName = login;
            if (password != null) {
                setSecurePassword(password);
            }
        }

    }

    /**
     * Base class for anything that can have global permissions
     */
    class GroupPermissions {
        /**
         * This flag indicates if this entity should be considered admin or not. An admin entity
         * has a lot more practical permissions than the other ones.
         *
         * In order to access this flag, you should use the isAdmin() method below
         */
        protected boolean admin;

        /**
         * If this flag is set, the entity is authorized to manage UDM.
         */
        protected boolean mayManageUDM;

        /**
         * If this flag is set, the entity is authorized to create projects.
         */
        protected boolean mayCreateProjects;
        /**
         * Each of these three is also granted by mayCreateProjects or admin through its getter.
         */
        protected boolean mayCreateProjectsFromMacros;
        protected boolean mayCreateProjectsFromTemplates;
        protected boolean mayCreateProjectsFromDaltetraApps;

        /**
         * If this flag is set, the entity is authorized to create unsafe and safe code recipes
         * If an entity is not admin, not mayWriteUnsafeCode and not mayWriteSafeCode, then it cannot write code at all
         */
        protected boolean mayWriteUnsafeCode;
        /**
         * Also implied by mayWriteUnsafeCode or admin through mayWriteSafeCode().
         */
        protected boolean mayWriteSafeCode;

        /**
         * If this flag is set, the entity is authorized to create authenticated connections
         */
        protected boolean mayCreateAuthenticatedConnections;

        /** If this flag is set, the entity is authorized to create code environments */
        protected boolean mayCreateCodeEnvs;

        /** If this flag is set, the entity is authorized to create clusters */
        protected boolean mayCreateClusters;

        /** If this flag is set, the entity is authorized to create Code studio templates */
        protected boolean mayCreateCodeStudioTemplates;

        /** If enabled, the user is authorized to create and modify Daltetra plugins*/
        protected boolean mayDevelopPlugins;

        /** If this flag is set, the entity is authorized to edit global library folders */
        protected boolean mayEditLibFolders;


        /** If this flag is set, the entity is authorized to manage code environments */
        protected boolean mayManageCodeEnvs;

        /** If this flag is set, the entity is authorized to manage clusters */
        protected boolean mayManageClusters;

        /** If this flag is set, the entity is authorized to manage Code studio templates */
        protected boolean mayManageCodeStudioTemplates;
        /**
         * If this flag is set, the entity is authorized to view indexed Hive connections.
         */
        protected boolean mayViewIndexedHiveConnections;

        /**
         * If this flag is set, the entity is authorized to create published API services.
         */
        protected boolean mayCreatePublishedAPIServices;

        /**
         * If this flag is set, the entity is authorized to create published projects.
         */
        protected boolean mayCreatePublishedProjects;

        /**
         * If this flag is unset, the entity isn't authorized to write in the root project folder.
         */
        protected boolean mayWriteInRootProjectFolder = true;

        /**
         * If this flag is set, the entity is authorized to create active web content
         */
        protected boolean mayCreateActiveWebContent = true;

        /**
         * If this flag is set, the entity is authorized to create Daltetra Workspaces
         */
        protected boolean mayCreateWorkspaces;

        /**
         * If this flag is set, the entity is authorized to share objects to Daltetra Workspaces
         */
        protected boolean mayShareToWorkspaces = true;

        /**
         * If this flag is set, the entity is authorized to create Data Collections
         */
        protected boolean mayCreateDataCollections = true;

        /**
         * If this flag is set, the entity is authorized to publish objects to Data Collections
         */
        protected boolean mayPublishToDataCollections = true;

        /**
         * If this flag is set, the entity is authorized to manage the feature store
         */
        protected boolean mayManageFeatureStore;

        /**
         * Regex of groups for which API tickets may be obtained from cookies
         */
        protected String canObtainAPITicketFromCookiesForGroupsRegex = "";

        /**
         * Only sets the raw flag, but since every getter ORs in admin, this grants all resolved
         * permissions except the regex. Returns this for chaining.
         */
        public GroupPermissions withAdmin(boolean admin) {
            this.admin =admin;
            return this;
        }

        /**
         * Returns a copy where each flag holds its effective value
         */
        public GroupPermissions getResolved() {
            // Every flag receives its getter's value, so admin and implied flags are folded in:
            // raw mayManageCodeEnvs=true with mayCreateCodeEnvs=false resolves both to true, and
            // admin=true resolves every flag to true. The regex is copied unchanged. Resolving an
            // already resolved copy gives the same values.
            GroupPermissions resolved = new GroupPermissions();
            resolved.admin = isAdmin();
            resolved.mayManageUDM = mayManageUDM();
            resolved.mayCreateProjects = mayCreateProjects();
            resolved.mayCreateProjectsFromMacros = mayCreateProjectsFromMacros();
            resolved.mayCreateProjectsFromTemplates = mayCreateProjectsFromTemplates();
            resolved.mayCreateProjectsFromDaltetraApps = mayCreateProjectsFromDaltetraApps();
            resolved.mayCreateWorkspaces = mayCreateWorkspaces();
            resolved.mayShareToWorkspaces = mayShareToWorkspaces();
            resolved.mayCreateDataCollections = mayCreateDataCollections();
            resolved.mayPublishToDataCollections = mayPublishToDataCollections();
            resolved.mayManageFeatureStore = mayManageFeatureStore();
            resolved.mayWriteUnsafeCode = mayWriteUnsafeCode();
            resolved.mayWriteSafeCode = mayWriteSafeCode();
            resolved.mayCreateAuthenticatedConnections = mayCreateAuthenticatedConnections();
            resolved.mayCreateCodeEnvs = mayCreateCodeEnvs();
            resolved.mayCreateClusters = mayCreateClusters();
            resolved.mayCreateCodeStudioTemplates = mayCreateCodeStudioTemplates();
            resolved.mayDevelopPlugins = mayDevelopPlugins();
            resolved.mayEditLibFolders = mayEditLibFolders();
            resolved.mayManageCodeEnvs = mayManageCodeEnvs();
            resolved.mayManageClusters = mayManageClusters();
            resolved.mayManageCodeStudioTemplates = mayManageCodeStudioTemplates();
            resolved.mayViewIndexedHiveConnections = mayViewIndexedHiveConnections();
            resolved.mayCreatePublishedAPIServices = mayCreatePublishedAPIServices();
            resolved.mayCreatePublishedProjects = mayCreatePublishedProjects();
            resolved.mayWriteInRootProjectFolder = mayWriteInRootProjectFolder();
            resolved.mayCreateActiveWebContent = mayCreateActiveWebContent();
            resolved.canObtainAPITicketFromCookiesForGroupsRegex = canObtainAPITicketFromCookiesForGroupsRegex;
            return resolved;
        }

        /**
         * Reads the raw flag only; no other flag implies admin.
         */
        public boolean isAdmin() {
            return admin;
        }

        public boolean mayManageUDM() {
            return mayManageUDM  || admin;
        }

        public boolean mayCreateProjects() {
            return mayCreateProjects || admin;
        }

        /**
         * This and the two getters below are also granted by mayCreateProjects or admin, so
         * clearing the specific flag alone does not revoke it.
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
         * No flag of its own: only admin may move projects, and no group setting grants it
         * otherwise.
         */
        public boolean mayMoveProjects() {
            return admin;
        }

        public boolean mayCreateWorkspaces() {
            return mayCreateWorkspaces || admin;
        }

        /**
         * Like the other flags whose field default is true, a new instance grants this until the
         * raw flag is cleared.
         */
        public boolean mayShareToWorkspaces() {
            return mayShareToWorkspaces || admin;
        }

        public boolean mayCreateDataCollections() {
            return mayCreateDataCollections || admin;
        }

        public boolean mayPublishToDataCollections() {
            return mayPublishToDataCollections || admin;
        }

        public boolean mayManageFeatureStore() { return mayManageFeatureStore || admin; }

        /**
         * Managing code envs implies creating them; the same rule holds for clusters and Code
         * studio templates below.
         */
        public boolean mayCreateCodeEnvs() {
            return mayCreateCodeEnvs || mayManageCodeEnvs || admin;
        }

        public boolean mayCreateClusters() {
            return mayCreateClusters || mayManageClusters || admin;
        }

        public boolean mayCreateCodeStudioTemplates() {
            return mayCreateCodeStudioTemplates || mayManageCodeStudioTemplates || admin;
        }

        public boolean mayWriteUnsafeCode() {
            return mayWriteUnsafeCode || admin;
        }

        /**
         * The unsafe-code flag implies safe code, so an entity with only mayWriteUnsafeCode set
         * reports true for both.
         */
        public boolean mayWriteSafeCode() {
            return mayWriteSafeCode || mayWriteUnsafeCode || admin;
        }

        public boolean mayCreateAuthenticatedConnections() {
            return mayCreateAuthenticatedConnections || admin;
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

        /**
         * Returns the raw regex; admin does not widen it. It is null on instances built by
         * baseGroupPermissionsForUnion.
         */
        public String canObtainAPITicketFromCookiesForGroupsRegex(){
            return canObtainAPITicketFromCookiesForGroupsRegex;
        }

        // Setters for the raw (non-resolved) values of group properties

        public void setMayWriteUnsafeCode(boolean may) {
            // Stores the raw value; the getter still returns true for admins, and after clearing
            // it, safe code stays allowed only through mayWriteSafeCode or admin.
            mayWriteUnsafeCode = may;
        }

        public void setMayWriteSafeCode(boolean may) {
            mayWriteSafeCode = may;
        }

        public void setMayCreateAuthenticatedConnections(boolean may) {
            mayCreateAuthenticatedConnections = may;
        }

        public void setMayViewIndexedHiveConnections(boolean may) {
            mayViewIndexedHiveConnections = may;
        }

        public void setAdmin(boolean admin) {
            this.admin = admin;
        }

        /**
         * Returns a new object where each flag is the OR of both sides' resolved values, so the
         * result is already resolved and neither input is changed. Folding from
         * baseGroupPermissionsForUnion() over several groups yields what at least one of them
         * grants.
         */
        public GroupPermissions union(GroupPermissions permissions) {
            GroupPermissions result = new GroupPermissions();
            result.admin = admin || permissions.admin;
            result.mayManageUDM = mayManageUDM() || permissions.mayManageUDM();
            result.mayCreateProjects = mayCreateProjects() || permissions.mayCreateProjects();
            result.mayCreateProjectsFromMacros = mayCreateProjectsFromMacros() || permissions.mayCreateProjectsFromMacros();
            result.mayCreateProjectsFromTemplates = mayCreateProjectsFromTemplates() || permissions.mayCreateProjectsFromTemplates();
            result.mayCreateProjectsFromDaltetraApps = mayCreateProjectsFromDaltetraApps() || permissions.mayCreateProjectsFromDaltetraApps();
            result.mayCreateWorkspaces = mayCreateWorkspaces() || permissions.mayCreateWorkspaces();
            result.mayShareToWorkspaces = mayShareToWorkspaces() || permissions.mayShareToWorkspaces();
            result.mayCreateDataCollections = mayCreateDataCollections() || permissions.mayCreateDataCollections();
            result.mayPublishToDataCollections = mayPublishToDataCollections() || permissions.mayPublishToDataCollections();
            result.mayManageFeatureStore = mayManageFeatureStore() || permissions.mayManageFeatureStore();
            result.mayCreateCodeEnvs = mayCreateCodeEnvs() || permissions.mayCreateCodeEnvs();
            result.mayCreateClusters = mayCreateClusters() || permissions.mayCreateClusters();
            result.mayCreateCodeStudioTemplates = mayCreateCodeStudioTemplates() || permissions.mayCreateCodeStudioTemplates();
            result.mayWriteUnsafeCode = mayWriteUnsafeCode() || permissions.mayWriteUnsafeCode();
            result.mayWriteSafeCode = mayWriteSafeCode() || permissions.mayWriteSafeCode();
            result.mayDevelopPlugins = mayDevelopPlugins() || permissions.mayDevelopPlugins();
            result.mayEditLibFolders = mayEditLibFolders() || permissions.mayEditLibFolders();
            result.mayManageCodeEnvs = mayManageCodeEnvs() || permissions.mayManageCodeEnvs();
            result.mayManageClusters = mayManageClusters() || permissions.mayManageClusters();
            result.mayManageCodeStudioTemplates = mayManageCodeStudioTemplates() || permissions.mayManageCodeStudioTemplates();
            result.mayCreateAuthenticatedConnections = mayCreateAuthenticatedConnections() || permissions.mayCreateAuthenticatedConnections();
            result.mayViewIndexedHiveConnections = mayViewIndexedHiveConnections() || permissions.mayViewIndexedHiveConnections();
            result.mayCreatePublishedAPIServices = mayCreatePublishedAPIServices() || permissions.mayCreatePublishedAPIServices();
            result.mayCreatePublishedProjects = mayCreatePublishedProjects() || permissions.mayCreatePublishedProjects();
            result.mayWriteInRootProjectFolder = mayWriteInRootProjectFolder() || permissions.mayWriteInRootProjectFolder();
            result.mayCreateActiveWebContent = mayCreateActiveWebContent() || permissions.mayCreateActiveWebContent();

            // Regexes are joined as alternatives: "a" and "b" give "(a)|(b)". A blank or null side
            // is dropped; when the argument's regex is blank, this side's value is kept as is,
            // even if it is null.
            if(StringUtils.isNotBlank(permissions.canObtainAPITicketFromCookiesForGroupsRegex)){
                if(StringUtils.isNotBlank(canObtainAPITicketFromCookiesForGroupsRegex)){
                    result.canObtainAPITicketFromCookiesForGroupsRegex = String.format("(%s)|(%s)", canObtainAPITicketFromCookiesForGroupsRegex, permissions.canObtainAPITicketFromCookiesForGroupsRegex);
                }else{
                    result.canObtainAPITicketFromCookiesForGroupsRegex = permissions.canObtainAPITicketFromCookiesForGroupsRegex;
                }
            }else {
                result.canObtainAPITicketFromCookiesForGroupsRegex = canObtainAPITicketFromCookiesForGroupsRegex;
            }

            return result;
        }

        /**
         * Starting point for union(): every flag is false, including those whose field default is
         * true (root folder writing, active web content, workspace sharing, Data Collections).
         * Starting from new GroupPermissions() instead would grant those to every union result.
         * The regex is null, which union treats as blank.
         */
        public static GroupPermissions baseGroupPermissionsForUnion() {
            GroupPermissions gp = new GroupPermissions();
            gp.admin = false;
            gp.mayManageUDM = false;
            gp.mayCreateProjects = false;
            gp.mayCreateProjectsFromMacros = false;
            gp.mayCreateProjectsFromTemplates = false;
            gp.mayCreateProjectsFromDaltetraApps = false;
            gp.mayCreateWorkspaces = false;
            gp.mayShareToWorkspaces = false;
            gp.mayCreateDataCollections = false;
            gp.mayPublishToDataCollections = false;
            gp.mayManageFeatureStore = false;
            gp.mayWriteUnsafeCode = false;
            gp.mayWriteSafeCode = false;
            gp.mayCreateAuthenticatedConnections = false;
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
            gp.canObtainAPITicketFromCookiesForGroupsRegex = null;
            return gp;
        }
    }

    /**
     * A named group carrying its own permissions; description defaults to empty and source to
     * LOCAL.
     */
    class Group extends GroupPermissions {
        public String name;
        public String description = "";
        public GroupSourceType sourceType = GroupSourceType.LOCAL;
        public String ldapGroupNames;
    }

    List<User> listUsers() throws IOException;

    /** This returns all users including the disabled ones. */
    List<User> listUsersUnsafe() throws IOException;

    List<Group> listGroups() throws IOException;

    /** This returns all groups including the ghost ones. */
    List<Group> listGroupsUnsafe() throws IOException;

    /** DEPRECATED: Only return enabled users */
    User getOrNull(String login) throws IOException;
    /** RECOMMENDED: This returns the user even when it is disabled. */
    User getOrNullUnsafe(String login) throws IOException;

    /** DEPRECATED: Throws exception when not found or deleted */
    User getMandatory(String login) throws IOException;
    /** RECOMMENDED: Throws exception when not found */
    User getMandatoryUnsafe(String login) throws IOException;

    User getUserIgnoreCaseOrNull(String login) throws IOException;


    /** DEPRECATED: Return null when not found */
    Group getGroup(String name) throws IOException;
    /** RECOMMENDED: Return null when not found */
    Group getGroupUnsafe(String name) throws IOException;

    /** DEPRECATED: Throws exception when not found */
    Group getGroupMandatory(String name) throws IOException;
    /** RECOMMENDED: Throws exception when not found */
    Group getGroupMandatoryUnsafe(String name) throws IOException;

    Group getDefaultAdminGroup(boolean resolved) throws IOException, CodedException;

    Group addGroup(String name, GroupSourceType sourceType) throws IOException, CodedException;

    Group addGroup(Group group) throws IOException, CodedException;

    void saveGroup(Group group) throws IOException;

    void deleteGroup(String name) throws IOException;

    boolean checkLogin(String login, String password) throws IOException, CodedException;

    /**
     * Rejects a login already returned by getOrNull with ERR_SECURITY_USER_EXISTS. The new user is
     * LOCAL and its password goes through setSecurePassword's checks before anything is saved; a
     * null password creates a user without one.
     */
    default User addUser(String login, String password) throws IOException, CodedException {
        if (getOrNull(login) != null) {
            throw new CodedException(SecurityCodes.ERR_SECURITY_USER_EXISTS, "User '" + login + "' already exists");
        }
        User user = new User(login, password);
        user.creationDate = System.currentTimeMillis();
        saveUser(user);
        return user;
    }

    /**
     * Same duplicate check as addUser, but the caller's object is saved as given, with any source
     * type and no password check. Its creationDate is overwritten with the current time.
     */
    default void addForeignUser(User user) throws IOException, CodedException {
        if (getOrNull(user.login) != null) {
            throw new CodedException(SecurityCodes.ERR_SECURITY_USER_EXISTS, "User '" + user.login + "' already exists");
        }
        user.creationDate = System.currentTimeMillis();
        saveUser(user);
    }

    void saveUser(User user) throws IOException;

    void deleteUser(String login) throws IOException;

    /** This fully removes user, even when there are references to it. Use with caution.  */
    void forceDeleteUser(String login) throws IOException;

    List<PublicUser> getPublicUsers(Collection<String> logins) throws IOException;

    PublicUser getPublicUser(String login) throws IOException;

    InputStream getUserPicture(String login, String variant) throws IOException;

    void setUserPicture(String login, InputStream data, String mime) throws IOException;

    void clearUserPictures(String login) throws IOException;

    boolean checkLoginIgnoreCase(String login, String password) throws IOException, CodedException;

}
