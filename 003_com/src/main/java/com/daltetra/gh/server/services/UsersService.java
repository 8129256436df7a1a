/*
 * Manages users and groups for the server. It lists and reads them, optionally filtered by the
 * caller's groups, and it creates, edits, enables, disables and deletes them. It also keeps
 * LDAP-sourced accounts and group memberships in step with directory data. Edits to existing users
 * go through saveUser, except enabling and disabling, which write through the DAO directly. When
 * the license disallows user security, saveUser first puts the user into an admin group. The
 * prepare*_NT methods replay an operation inside a database transaction that is rolled back on
 * close, build warnings from the resulting state, and discard the change.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.server.services.UserCodes;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitsStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.dao.ImagesDAO;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.Group;
import com.daltetra.dip.dao.UsersDAO.GroupPermissions;
import com.daltetra.dip.dao.UsersDAO.User;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.LoginProcessExtensionHookService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.util.LdapUtils.GroupProfile;
import com.daltetra.dip.util.LdapUtils.LdapUser;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Service
public class UsersService {
    /**
     * Login rule shared by loginPattern and mentionPattern: 3 to 80 characters drawn from letters,
     * digits and @ . + _ -.
     */
    private static final String baseLoginPatten = "[a-zA-Z0-9@.+_-]{3,80}";
    /**
     * Anchored, so the whole string must match; the anchors make isValidLogin's find() act as a
     * full match.
     */
    private static final Pattern loginPattern = Pattern.compile("^" + baseLoginPatten + "$");
    private static final Pattern mentionPattern = Pattern.compile("@" + baseLoginPatten);
    /**
     * Group names allow the same characters as logins but from 1 character, so a one-letter group
     * name is valid while a one-letter login is not.
     */
    private static final Pattern validGroupPattern = Pattern.compile("^[a-zA-Z0-9@.+_-]{1,80}$");

    @Autowired
    private GeneralSettingsDAO gsDAO;

    @Autowired
    private ImagesDAO imagesDAO;

    @Autowired
    private UsersDAO dao;

    @Autowired
    private LicenseEnforcementService limitsService;

    @Autowired
    private PubSubService pubSub;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    @Autowired
    private LoginProcessExtensionHookService authProcessHookService;
    
    /**
     * Used only to open the rolled-back transaction in beginAlwaysRollbackingDBTransaction.
     */
    @Autowired
    private PlatformTransactionManager platformTransactionManager;

    // users

    public static class UserDTOBase {
        /**
         * Fields shared by UIUser and APIUser. The constructors copy them from a User, while
         * objectImgHash is filled only by makeUIUser_NoSensitive and makeAPIUser_NoSensitive.
         */
        public String login;
        public UserSourceType sourceType;
        public String displayName;
        public List<String> groups;
        public String email;
        public String userProfile;
        @UINullable
        public Long creationDate;
        public Boolean enabled;

    	/**
    	 * Stays 0 on DTOs built directly through the constructors rather than the
    	 * make*_NoSensitive helpers.
    	 */
    	public long objectImgHash;

    }

    /**
     * DTO for the web UI. The constructor leaves adminProperties and userProperties null, and only
     * the getters that expose them set them. editUserFromUI_NoCheck relies on this, since it
     * overwrites stored properties only when they are non-null.
     */
    @UIModel
    public static class UIUser extends UserDTOBase {
        public String oldPassword; // never stored, set by UI
        public String password; // never stored, set by UI
        public JsonObject adminProperties; // available to admins only
        public JsonObject userProperties; // available to user and admins

        public UIUser() {
        }

        /**
         * Copies the base fields only; properties, passwords and objectImgHash remain unset.
         */
        public UIUser(User u) {
            this.login = u.login;
            this.sourceType = u.sourceType;
            this.displayName = u.displayName;
            this.groups = u.groups;
            this.email = u.email;
            this.userProfile = u.userProfile;
            this.enabled = u.enabled;
            this.creationDate = u.creationDate;
        }
    }

    /**
     * DTO for the public API, filled from a User in the same way as UIUser.
     */
    public static class APIUser extends UserDTOBase {
        public JsonObject adminProperties; // available to admins
        public JsonObject userProperties; // available to user and admins
        public String password; // never stored
        public int activeWebSocketSesssions;

        private APIUser() { }

        public APIUser(User u) {
            this.login = u.login;
            this.sourceType = u.sourceType;
            this.displayName = u.displayName;
            this.groups = u.groups;
            this.email = u.email;
            this.userProfile = u.userProfile;
            this.enabled = u.enabled;
            this.creationDate = u.creationDate;
        }

        /**
         * Converts a UI DTO field by field; passwords, property blobs and objectImgHash are not
         * carried over.
         */
        public APIUser(UIUser ui) {
            this.login = ui.login;
            this.sourceType = ui.sourceType;
            this.displayName = ui.displayName;
            this.groups = ui.groups;
            this.email = ui.email;
            this.userProfile = ui.userProfile;
            this.enabled = ui.enabled;
            this.creationDate = ui.creationDate;
        }
    }
    /**
     * Loads the user by login and delegates to the User overload.
     */
    public boolean userHasACommonGroupWithAuthCtx(AuthCtx authCtx, String userLogin) throws IOException, DKUSecurityException {
        User user = dao.getMandatoryUnsafe(userLogin);
        return userHasACommonGroupWithAuthCtx(authCtx, user);
    }
    /**
     * Returns true as soon as one of the user's groups appears in the caller's groups; a user with
     * an empty group list gets false.
     */
    public boolean userHasACommonGroupWithAuthCtx(AuthCtx authCtx, User user) throws DKUSecurityException {

        
        for (String candidateGroup : user.groups) 
        {
            if (authCtx.getGroups().contains(candidateGroup)) 
                return true;
        }
        return false;
    }

    /**
     * Enabled users only, with no group filter.
     */
    public List<UIUser> listUsersEnabledOnly_RestrictionCheck_NoLeak(AuthCtx authCtx) throws IOException, DKUSecurityException {
        return listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx, null);
    }
    /**
     * Includes disabled users, with no group filter.
     */
    public List<UIUser> listUsersWithDisabled_RestrictionCheck_NoLeak(AuthCtx authCtx) throws IOException, DKUSecurityException {
        return listUsers_RestrictionCheck_NoLeak(authCtx, null, true);
 	}

    public List<UIUser> listUsersEnabledOnly_RestrictionCheck_NoLeak(AuthCtx authCtx, String groupFilter) throws IOException, DKUSecurityException {
        return listUsers_RestrictionCheck_NoLeak( authCtx,  groupFilter,  false);
    }
    /**
     * Each user starts as kept if enabled or if includeDisabled is set; the visibility restriction
     * and groupFilter can then only drop it. With restricted visibility, a null authCtx is
     * rejected and admins see everyone. Other callers see only users who share at least one group
     * with them, and users with null groups are hidden. Example: a caller in [team1] with filter
     * "team2" keeps a user in [team1, team2], while a user in [team2] alone is dropped by the
     * restriction.
     */
    public List<UIUser> listUsers_RestrictionCheck_NoLeak(AuthCtx authCtx, String groupFilter, boolean includeDisabled) throws IOException, DKUSecurityException {
        // Settings are read on every call, so a change to the visibility flag applies to the next
        // listing.
        GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        List<UIUser> ret = new ArrayList<>();
        for (User u : dao.listUsers()) {
            boolean addIt = (includeDisabled || u.enabled);
            if (gs.security.restrictUsersAndGroupsVisibility) {

                if(authCtx == null)
                {
                    throw new IOException("Cannot verify users and groups visibility. Using this in a free edition ?");
                }
	            if (!(authCtx.isAdmin())) {
                     if(u.groups != null)
                     {
                
                        boolean matchesAGroup = false;
                        for (String candidateGroup : u.groups) {
                            if(authCtx.getGroups().contains(candidateGroup)) {
                                matchesAGroup = true;
                                break;
                            }
                        }
                        if (!matchesAGroup)
                        addIt = false;
                     }
                     else 
                     {
                        addIt = false;
                     }
                }
            }
            // A null groups list never matches a filter, so such users drop out whenever
            // groupFilter is set.
            if (groupFilter != null && (u.groups == null || (!u.groups.contains(groupFilter)))) {
                addIt = false;
            }
            if (addIt) ret.add(new UIUser(u));
        }
        return ret;
    }

    /**
     * Uses the enabled-only, visibility-filtered list. For a restricted non-admin caller, only
     * admins who share a group with the caller count, and isAdmin reloads each user.
     */
    public boolean hasAdminUsers(AuthCtx authCtx) throws IOException, DKUSecurityException {
        for (UIUser user : listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx)) {
            if (isAdmin(user.login)) {
                return true;
            }
        }
        return false;
    }

    /////////////////////////////////////////////////////////////////////
    // Groups
    /////////////////////////////////////////////////////////////////////

    public List<String> listGroupNames(AuthCtx authCtx, boolean localOnly) throws IOException, DKUSecurityException {
    	// With restricted visibility, admins see every group and other callers see only the groups
    	// they belong to. localOnly further drops groups whose source is not LOCAL. authCtx is
    	// consulted only when the restriction is on.
    	GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        List<String> ret = new ArrayList<>();
        for (Group g : dao.listGroupsUnsafe()) {
            boolean addIt = true;

            if(gs.security.restrictUsersAndGroupsVisibility == true)
            {
                if(authCtx.isAdmin()) {

                }
                else if(authCtx.getGroups().contains(g.name)) {

                }
                else {
                    addIt = false;
                }

            }
            if(localOnly && g.sourceType != UserSourceType.LOCAL) {
                addIt=false;
            }

            if(addIt)
            ret.add(g.name);
        }
        return ret;
    }

    public List<Group> listGroupsFull() throws IOException {
        return dao.listGroups();
    }

    /**
     * Accepts the change when both password fields are blank (a profile edit without a password
     * change) or when a non-blank old password checks out. A new password with a blank old one
     * falls into the else branch and fails with the wrong-password code.
     */
    public void editUserFromUI_PasswordCheck_AllowedFieldsOnly(UIUser inputUser, AuthCtx authCtx) throws IOException, LicenseLimitException, CodedException {
        if ((StringUtils.isBlank(inputUser.oldPassword) && StringUtils.isBlank(inputUser.password)) || 
                (!StringUtils.isBlank(inputUser.oldPassword) &&  checkPassword(inputUser.login, inputUser.oldPassword))) {
            // Starts from the stored record, so the caller cannot alter groups, profile, enabled
            // or sourceType. Only email, display name, the passwords and, when given,
            // userProperties come from the input.
            UIUser realUser = getUser_NoLeak(inputUser.login);
            realUser = JSON.deepCopy(realUser);
            realUser.email = inputUser.email;
            realUser.displayName = inputUser.displayName;
            realUser.oldPassword = inputUser.oldPassword;
            realUser.password = inputUser.password;
            if (inputUser.userProperties != null) {
                realUser.userProperties = inputUser.userProperties;
            }
            // realUser came from a no-sensitive getter, so its adminProperties is null and
            // editUserFromUI_NoCheck leaves the stored admin properties alone.
            this.editUserFromUI_NoCheck(realUser, authCtx);
            return;
        } else {
            throw new com.daltetra.dip.exceptions.CodedException(SecurityCodes.ERR_SECURITY_WRONG_PASSWORD, "Your old password is wrong");
        }
    }

    /**
     * Only email and, when non-null, userProperties come from the input; everything else,
     * including display name and groups, is reloaded from storage. The reloaded DTO's password is
     * null, so this path never changes the password.
     */
    public void editUserFromAPI_AllowedFieldsOnly(APIUser inputUser, AuthCtx authCtx) throws IOException, LicenseLimitException, CodedException {
        // The sensitive getter is used so the stored adminProperties are written back unchanged.
        APIUser cleanUser = getUserForAPI_NoCheck_WithSensitive(inputUser.login);
        cleanUser = JSON.deepCopy(cleanUser);
        cleanUser.email = inputUser.email;
        if (inputUser.userProperties != null) {
            cleanUser.userProperties = inputUser.userProperties;
        }
        this.editUserFromAPI_NoCheck(cleanUser, authCtx);

    }

    public boolean checkPassword(String login,String password) throws IOException, CodedException {
        return dao.checkLogin(login, password);
    }

    /**
     * Returns null for an unknown login instead of failing.
     */
    public UIUser getUserOrNull_NoLeak(String login) throws IOException {
        User user =  dao.getOrNull(login);
        return user != null ? makeUIUser_NoSensitive(user) : null;
    }

    public UIUser getUser_NoLeak(String login) throws IOException {
        return makeUIUser_NoSensitive(dao.getMandatory(login));

    }

    /**
     * Case-insensitive lookup; returns null when no user matches.
     */
    public UIUser getUserIgnoreCase_NoLeak(String login) throws IOException {
        User user = dao.getUserIgnoreCaseOrNull(login);
        return user != null ? makeUIUser_NoSensitive(user) : null;
     }

    /**
     * Adds both property blobs to the no-sensitive DTO and performs no visibility check itself.
     */
    public UIUser getUserForUI_WithSensitive(String login) throws IOException {
        User user = dao.getMandatory(login);
        UIUser uiUser = makeUIUser_NoSensitive(user);
        uiUser.adminProperties = user.adminProperties;
        uiUser.userProperties =  user.userProperties;
        return uiUser;
    }
    /**
     * For a restricted non-admin caller, a missing user is reported as unauthorized rather than
     * not found, so a nonexistent login gets the same answer as a hidden one. Visible users pass
     * the same shared-group test as the listings. userProperties are added only when callers view
     * their own profile, and adminProperties never are.
     */
    public UIUser getUserForUI_RestrictionCheck_UserSensitive(AuthCtx authCtx, String login) throws IOException, DKUSecurityException {
        User user =  dao.getOrNull(login);

        boolean allowed = true;
        GeneralSettings gs = gsDAO.getUnsafeAutoTXN(); 
        if (user == null && gs.security.restrictUsersAndGroupsVisibility && !authCtx.isAdmin()) {
            throw new UnauthorizedException("You may not view this profile","profile-forbidden");
        }
        if (user == null) {
            throw new NotFoundException("User does not exist");
        }

      

        if (gs.security.restrictUsersAndGroupsVisibility && !authCtx.isAdmin()) {  
 
            if(user.groups != null) {
                
                boolean matchesAGroup = false;
                for (String candidateGroup : user.groups) {
                    if(authCtx.getGroups().contains(candidateGroup)) {
                        matchesAGroup = true;
                        break;
                    }
                }
                if (!matchesAGroup) allowed = false;
            }
            else {
                allowed = false;
            }
        }

        if (allowed) {
            UIUser uiUser = makeUIUser_NoSensitive(user);
            // If we're actually looking at our own profile, grant access to some extra properties
            if (authCtx.getAssociatedDSSUserMand().equals(user.login)) {
                uiUser.userProperties = user.userProperties;
            }
            return uiUser;
        }
        throw new UnauthorizedException("You may not view this profile","profile-forbidden");
    }

    /**
     * Returns both property blobs with no visibility check; editUserFromAPI_AllowedFieldsOnly uses
     * it to carry stored properties through an edit.
     */
    public APIUser getUserForAPI_NoCheck_WithSensitive(String login) throws IOException {
        User user = dao.getMandatory(login);
        APIUser uiUser = makeAPIUser_NoSensitive(user);
        uiUser.adminProperties =  user.adminProperties;
        uiUser.userProperties =  user.userProperties;
        return uiUser;
    }

    /**
     * Like getUserForAPI_NoCheck_WithSensitive but without adminProperties.
     */
    public APIUser getUserForAPI_NoCheck_WithUserSensitive(String login) throws IOException {
        User user = dao.getMandatory(login);
        APIUser uiUser = makeAPIUser_NoSensitive(user);
        uiUser.userProperties = user.userProperties;
        return uiUser;
    }

    /**
     * Fills objectImgHash from the image store keyed by the login; the property blobs stay null.
     */
    private UIUser makeUIUser_NoSensitive(User u) throws IOException {
        assert u != null;

        UIUser ud = new UIUser(u);
        ud.objectImgHash = imagesDAO.getOriginalImageHash(null, "USER",u.login);
        return ud;
    }
    private APIUser makeAPIUser_NoSensitive(User u) throws IOException {
        assert u != null;

        APIUser ud = new APIUser(u);
        ud.objectImgHash = imagesDAO.getOriginalImageHash(null, "USER",u.login);
        return ud;
    }
    
    /**
     * A user is an admin when any of their groups resolves to a group with admin set; group names
     * that no longer resolve are skipped.
     */
    public boolean isAdmin(String login) throws IOException {
        User u = dao.getMandatoryUnsafe(login);
        for (String groupName : u.groups) {
            Group g = dao.getGroupUnsafe(groupName);
            if (g != null && g.isAdmin())
                return true;
        }
        return false;
    }

    public boolean isDisabled(String login) throws IOException {
        User u = dao.getMandatoryUnsafe(login);
        return !u.enabled;
    }

    /**
     * Writes through dao.saveUser directly, so it bypasses saveUser and its admin-group handling.
     */
    private void enableDisableUserAdmin(String login, boolean enable) throws IOException {
        User u = dao.getMandatory(login);
        u.enabled = enable;
        dao.saveUser(u);
    }

    /**
     * When disabling, the caller's own login is moved to the end of the passed-in list, which is
     * modified, so every other account is disabled first. Enabling keeps the given order.
     */
    public void enableDisableUsersAdmin(List<String> logins, AuthCtx u, boolean enable) throws IOException {
        if(!enable) makeCurrentLoginLast(logins,u.getAssociatedDSSUser());
        for (String login : logins) {
            enableDisableUserAdmin (login,enable);
        }
    }

    public void deleteUserAdmin(String login) throws Exception {
        dao.deleteUser(login);

    }
    
    /**
     * Blank logins fail before the regex; otherwise the anchored loginPattern decides. For
     * example, "ab" fails as too short and "bob.smith" passes.
     */
    public boolean isValidLogin(String login) {
        if (StringUtils.isBlank(login) || ! loginPattern.matcher(login).find())
            return false;
        return true;
    }

    /**
     * Turns a failed precondition into a CodedException carrying the invalid-settings code and the
     * given message.
     */
    private void check(boolean condition, String msg) throws CodedException {
        if ( ! condition) {
            throw new CodedException(SecurityCodes.ERR_SECURITY_CRUD_INVALID_SETTINGS, msg);
        }
    }

    /**
     * The user quota is checked before any validation or write. The explicit length checks run
     * before isValidLogin, so too-short or too-long logins get their specific messages instead of
     * the generic one.
     */
    public void addUserAdmin(UIUser inputUser, AuthCtx authCtx) throws Exception {

    	limitsService.checkUsersOverQuota("create a user");

    	check(StringUtils.isNotBlank(inputUser.displayName), "Display name cannot be empty");
        check(StringUtils.isNotBlank(inputUser.login), "Login cannot be empty");
        check(inputUser.login.length() >= 3, "Login name is too short (min. 3 characters)");
        check(inputUser.login.length() <= 80, "Login name is too long (max. 80 characters)");
        check(isValidLogin(inputUser.login), "Login is invalid or contains special characters");

        User usr;
        // A null sourceType makes this switch throw NullPointerException. LOCAL and LOCAL_NO_AUTH
        // create the record through dao.addUser, the latter with a null password and its
        // sourceType set afterward. LDAP builds a foreign user and registers it with
        // addForeignUser before the common save.
        switch(inputUser.sourceType) {
        case LOCAL : 
            usr = dao.addUser(inputUser.login,inputUser.password);
            usr.displayName = inputUser.displayName;
            usr.groups  = inputUser.groups;
            usr.email = inputUser.email;
            usr.userProfile = inputUser.userProfile;
            break;
            case LDAP:
            usr = new User(inputUser.login, inputUser.sourceType);
            usr.displayName = inputUser.displayName;
            usr.email = inputUser.email;
            usr.groups  = inputUser.groups;
            usr.userProfile = inputUser.userProfile;
            dao.addForeignUser(usr);
            break;
        case LOCAL_NO_AUTH:
            usr = dao.addUser(inputUser.login,null);
            usr.displayName = inputUser.displayName;
            usr.groups  = inputUser.groups;
            usr.email = inputUser.email;
            usr.userProfile = inputUser.userProfile;
            usr.sourceType = UserSourceType.LOCAL_NO_AUTH;
            break;
        default:
            throw new DSSInternalErrorException("Invalid  auth source type: " + inputUser.sourceType);
        }

        if (inputUser.adminProperties != null) usr.adminProperties = inputUser.adminProperties;
        if (inputUser.userProperties != null) usr.userProperties = inputUser.userProperties;

        // The with-password context is chosen only for LOCAL users with a non-blank password; an
        // LDAP or no-auth user given a password still gets the without-password context.
        UserSaveContext usc = ((inputUser.sourceType == UserSourceType.LOCAL) && (StringUtils.isNotBlank(inputUser.password))) ? UserSaveContext.buildDefaultWithPassword(inputUser.password) : UserSaveContext.buildDefaultWithoutPassword();
        saveUser(usr, true, usc, authCtx);

        // Runs after the save, so it checks a permission state that already includes the new user.
        limitsService.checkPermissionChangeIsValid();

    }

    /**
     * Removes every occurrence of the current login and appends one, so [me, a, me, b] becomes [a,
     * b, me]. Lists without the login are left untouched. The caller's list is mutated.
     */
    private void makeCurrentLoginLast(List<String> logins, String currentLogin) {
        if(logins.contains(currentLogin)) {
            logins.removeAll(Collections.singletonList(currentLogin));
            logins.add(currentLogin);
        }
    }

    /**
     * Each membership removal is saved separately through removeUserFromGroup.
     */
    private void removeUsersFromGroups(List<String> logins, List<String> groupNames, AuthCtx authCtx) throws IOException, CodedException {
        for(String groupName : groupNames) {
            for(String login : logins) {
                removeUserFromGroup(login, groupName,authCtx);
            }
        }
    }
    
    /**
     * Non-members are skipped without a save.
     */
    private void removeUserFromGroup(String login, String group, AuthCtx authCtx) throws IOException, CodedException{
        User usr = dao.getMandatory(login);
        if(!usr.groups.contains(group)) {
            return;
        }
        usr.groups.remove(group);
        this.saveUser(usr, false, UserSaveContext.buildDefaultWithoutPassword(), authCtx);
    }

    /**
     * Each group is resolved with getGroupMandatory before its members are added. An unknown group
     * therefore stops the loop after the earlier groups were already applied and saved. The
     * resolved name is what gets stored.
     */
    private void addUsersToGroups(List<String> users, List<String> groupNames, AuthCtx authCtx) throws IOException, CodedException {

        for(String groupName : groupNames) {
            Group group = getGroupMandatory(groupName);
            for(String user : users) {
                addUserToGroup(user, group.name,authCtx);
            }
        }
    }

    /**
     * Existing members are skipped, so this method never adds a group to a user twice.
     */
    private void addUserToGroup(String login, String group, AuthCtx authCtx) throws IOException, CodedException{
        User usr = dao.getMandatory(login);
        if(usr.groups.contains(group)) {
            return;
        }
        usr.groups.add(group);
        this.saveUser(usr, false, UserSaveContext.buildDefaultWithoutPassword(), authCtx);
    }


    /**
     * Overwrites the stored user's base fields from the input with no permission checks. Property
     * blobs are replaced only when non-null. A password is set only when it is non-blank and the
     * input's sourceType is LOCAL, and the save context then carries that password.
     */
    public void editUserFromUI_NoCheck(UIUser inputUser, AuthCtx authCtx)  throws IOException, LicenseLimitException, CodedException {
        check(StringUtils.isNotBlank(inputUser.displayName), "Display name cannot be empty");

        User usr  = dao.getMandatory(inputUser.login);

        updateUserFromDTOBase(usr, inputUser);

        if (inputUser.adminProperties != null) usr.adminProperties = inputUser.adminProperties;
        if (inputUser.userProperties != null) usr.userProperties = inputUser.userProperties;


        boolean setSecurePassword= (!StringUtils.isBlank(inputUser.password) && (inputUser.sourceType ==UserSourceType.LOCAL));
        if(setSecurePassword) {
            usr.setSecurePassword(inputUser.password);
        } 
        UserSaveContext usc  = setSecurePassword ? UserSaveContext.buildDefaultWithPassword(inputUser.password) : UserSaveContext.buildDefaultWithoutPassword();

        this.saveUser(usr,false,usc, authCtx);
    }
    /**
     * Same steps as editUserFromUI_NoCheck, applied to an APIUser.
     */
    public void editUserFromAPI_NoCheck(APIUser inputUser, AuthCtx authCtx)  throws IOException, LicenseLimitException, CodedException {
        check(StringUtils.isNotBlank(inputUser.displayName), "Display name cannot be empty");
        User usr  = dao.getMandatory(inputUser.login);
        updateUserFromDTOBase(usr, inputUser);

        if (inputUser.adminProperties != null) usr.adminProperties = inputUser.adminProperties;
        if (inputUser.userProperties != null) usr.userProperties = inputUser.userProperties;

        boolean setSecurePassword= (!StringUtils.isBlank(inputUser.password) && (inputUser.sourceType ==UserSourceType.LOCAL));
        if(setSecurePassword) {
            usr.setSecurePassword(inputUser.password);
        }

        UserSaveContext usc  = setSecurePassword ? UserSaveContext.buildDefaultWithPassword(inputUser.password) : UserSaveContext.buildDefaultWithoutPassword();
        this.saveUser(usr,false,usc, authCtx);
    }

    /**
     * Copies source type, email, display name, enabled flag and profile from the DTO, then
     * rebuilds groups. Existing memberships in groups whose source is LDAP are kept first, then
     * the DTO's groups are appended without duplicates, so local memberships absent from the DTO
     * are dropped. Example: stored [ldapA, local1] and DTO [local2, ldapA] give [ldapA, local2]. A
     * null dto.groups keeps only the LDAP memberships.
     */
    private void updateUserFromDTOBase (User user, UserDTOBase dto) throws IOException {
        user.sourceType = dto.sourceType;
        user.email = dto.email;
        user.displayName = dto.displayName;
        user.enabled = dto.enabled;
        
        List<String> newGrps = new ArrayList<>();
        if (user.groups != null) {
            for (String groupName : user.groups) {
                if (!newGrps.contains(groupName)) {
                    Group group = dao.getGroupUnsafe(groupName);
                    if (group != null && group.sourceType == UserSourceType.LDAP) {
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
        user.groups  = newGrps;
        user.userProfile = dto.userProfile;
    }

    /**
     * Maps directory group names to local group names. A local group is returned when its source
     * is LDAP and any of its ldapGroupNames appears in the directory user's groups. Example: group
     * analysts mapped to [cn=ana, cn=sci] and a user in cn=sci yield {analysts}. The result is
     * never null.
     */
    public Set<String> ldapGroups(LdapUser ldapUser) throws IOException {
        Set<String> result = new HashSet<>();

        for (Group group : dao.listGroups()) {
            if (group.sourceType == UserSourceType.LDAP && group.ldapGroupNames != null) {
                for (String g : group.ldapGroupNames) {
                    if (ldapUser.groups.contains(g))
                        result.add(group.name);
                }
            }
        }
        return result;
    }

    /**
     * Checks quota and login validity, resolves a profile and LDAP-backed groups, and lets the
     * login hook enrich the new user. It then registers the user and rechecks permissions.
     */
    public User importLdapUser(LdapUser ldapUser)throws LicenseLimitException, IOException, CodedException {
        limitsService.checkUsersOverQuota("import a user from LDAP");

        check(isValidLogin(ldapUser.username), "Login is invalid or contains special characters");

        LdapSettings ldapSettings = ApplicationConfigurator.getGeneralSettings().ldapSettings;

        // Falls back to the username when the directory gives no display name.
        String displayName = StringUtils.isBlank(ldapUser.displayName) ? ldapUser.username : ldapUser.displayName;

        LicenseLimitsStatus ls = limitsService.getLimitsStatus();

        HashSet<String> profilesGranted = new HashSet<>();

        // Collects every profile that the LDAP settings map to one of the user's directory groups.
        for (String group : ldapUser.groups) {
            for (GroupProfile gp 	: ldapSettings.groupProfiles) {
                if (gp.group.equals(group)) {
                    try {
                        profilesGranted.add(gp.profile);
                    } catch (Exception e) {
                        logger.warn("couldn't lookup profile for " + gp.group,e);
                    }
                }
            }
        }
        // With granted profiles, the first licensed profile in licensedProfiles iteration order
        // that was granted wins; if none was granted, the license fallback stays and a warning is
        // logged. With no granted profile, the LDAP default is used when set, else the fallback.
        // Example: granted {A, B} with licensed order B then A gives B.
        String resultingProfile = ls.fallbackProfile;
        if (!profilesGranted.isEmpty()) {
            boolean found = false;
            for (LicensedProfile lp: ls.licensedProfiles.values()) {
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
            // just take the default profile from the LDAP settings
            resultingProfile = ldapSettings.defaultUserProfile;
        }
        

        User u = new User(ldapUser.username, UserSourceType.LDAP);
        u.displayName = displayName;
        u.email = ldapUser.email;
        u.userProfile = resultingProfile;
        Set<String> groups = ldapGroups(ldapUser);
        if (groups != null) {
            u.groups.addAll(groups);
        }

        // The hook runs before addForeignUser, so its changes are part of the stored record.
        authProcessHookService.enrichDSSUserFromLdapUserForCreation(u,ldapUser);
        
        dao.addForeignUser(u);
        limitsService.checkPermissionChangeIsValid();
        return u;
    }

    /**
     * Resyncs only LDAP-sourced memberships. Current memberships in LDAP groups are compared with
     * ldapGroups(ldapUser); missing ones are added, stale ones removed, and local memberships left
     * untouched. Example: a user in [ldapA, ldapB, local1] whose directory maps to {ldapB, ldapC}
     * ends with [ldapB, local1, ldapC]. The user is saved only when something changed, using the
     * LDAP update context and no auth context.
     */
    public boolean updateLdapUser(String originalUserLogin, LdapUser ldapUser) throws LicenseLimitException, IOException, CodedException {

        User user = dao.getMandatory(originalUserLogin);
        check(user.sourceType == UserSourceType.LDAP, "User '" + user.login + "' is not of type LDAP");

        boolean modified = false;

        Set<String> allLdapGroups = new HashSet<>();
        for (Group g : dao.listGroups()) {
            if (g.sourceType == UserSourceType.LDAP)
                allLdapGroups.add(g.name);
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

        // The hook may report further changes of its own, which also trigger the save.
        modified |= authProcessHookService.enrichDSSUserFromLdapUserForUpdate(user, ldapUser);

        if (modified) {
            UserSaveContext usc = UserSaveContext.buildLDAPUpdate();
            saveUser(user, false, usc, null);
        }

        return modified;
    }


    public Group getGroup(String groupName) throws IOException {
        return dao.getGroup(groupName);
    }

    public Group getGroupMandatory(String groupName) throws IOException {
        return dao.getGroupMandatory(groupName);
    }

    /**
     * The checks run in an order that gives specific messages for blank, spaced and overlong names
     * before the general pattern. Only the LOCAL and LDAP source types are accepted.
     */
    public void addGroup(Group group) throws IOException, CodedException {
        check(StringUtils.isNotBlank(group.name) , "Empty group name");
        check(!group.name.contains(" "), "Group name must not contain spaces");
        check(group.name.length() <= 80, "Group name is too long (80 characters maximum)");
        check(validGroupPattern.matcher(group.name).find(), "Group name is invalid or contains special characters");
        check((group.sourceType == UserSourceType.LOCAL || group.sourceType == UserSourceType.LDAP), "Invalid group source type");

        dao.addGroup(group);
    }

    /**
     * The group lookup comes first and its result is unused. The group is then removed from every
     * user who has it, each such user is saved individually, and finally the group is deleted. The
     * returned messages are always empty.
     */
    public InfoMessages deleteGroup(AuthCtx user, String groupName) throws Exception {
        InfoMessages ret = new InfoMessages();

        dao.getGroupMandatoryUnsafe(groupName);

        for (User u : dao.listUsers()) {
            // List.remove returns true only when the membership existed, so users outside the
            // group are not saved.
            if (u.groups.remove(groupName)) {
                UserSaveContext usc = UserSaveContext.buildDefaultWithoutPassword();
                saveUser(u, false, usc, user);
            }
        }

        dao.deleteGroup(groupName);

        return ret;
    }

    /**
     * LOCAL groups lose any ldapGroupNames, LDAP groups keep them, and other source types are
     * rejected. All of this happens before the existing group is looked up and saved.
     */
    public void updateGroup(Group group)  throws IOException {
        if (group.sourceType == UserSourceType.LOCAL) {
            group.ldapGroupNames  = null;
        } else if (group.sourceType == UserSourceType.LDAP){
            // LDAP groups keep their LDAP group names
        } else {
            throw new DSSInternalErrorException("Invalid group source type");
        }
        dao.getGroupMandatory(group.name);
        dao.saveGroup(group);
    }

    /* Context in which a user is saved */
    public enum UserSaveContextType {
        INSTANCE_INIT,  // instance initialisation
        LDAP_UPDATE,    // update coming from LDAP, without auth context
        DEFAULT_WITHOUT_PASSWORD,   // regular save
        DEFAULT_WITH_PASSWORD};    // regular save that also sets the user password
    
    /**
     * The private constructor and factories keep the password non-null only for
     * DEFAULT_WITH_PASSWORD.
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
     * When the license disallows user security, the user is guaranteed an admin group. If none of
     * their groups resolves to an admin group, a new local admin group is saved and added to the
     * user. Its name is the login, "-admin-", and a suffix from SecretKeyGenerator.generate(6).
     * The user is then saved in every case.
     */
    public void saveUser(User u, boolean creation, UserSaveContext usc, AuthCtx authCtx) throws IOException, CodedException {

        LicenseFeaturesStatus lls = limitsService.getFeaturesStatus();
        if (!lls.userSecurityAllowed) {
            logger.infoV("Security not enabled, making the user an administrator: %s", u.login);
            boolean alreadyAnAdmin = false;
            
            // Check current user groups
            for (String existingGroup : u.groups) {
                Group g = dao.getGroupUnsafe(existingGroup);
                if (g != null && g.isAdmin()) {
                    alreadyAnAdmin = true;
                    break;
                }
            }
            if (!alreadyAnAdmin) {
                logger.info("Not currently in an admin group, creating a new one");
                // Not currently in an admin group => create a new group
                String newGroupName = String.format("%s-admin-%s", u.login, SecretKeyGenerator.generate(6));
                Group g = new Group();
                g.name = newGroupName;
                g.sourceType = UserSourceType.LOCAL;
                g.withAdmin(true);
                dao.saveGroup(g);
                // The new group is saved before the membership is added to the user.
                u.groups.add(newGroupName);
            }
        }

        dao.saveUser(u);
    }

    /**
     * Starts from the union base permissions and unions in each existing group the user belongs
     * to; memberships naming missing groups contribute nothing.
     */
    public GroupPermissions getUserEffectiveGroupPermissions(User user) throws IOException {
        GroupPermissions computed = GroupPermissions.baseGroupPermissionsForUnion();
        for (Group group : dao.listGroupsUnsafe()) {
            if (user.groups.contains(group.name)) {
                computed = computed.union(group);
            }
        }
        return computed;
    }

    /**
     * Dry run. Inside a non-committable write and a database transaction that is rolled back on
     * close, the deletions are applied with the acting user last, and checkCurrentState reads the
     * result. The return value is computed before the resources close, so the warnings reflect the
     * change that is then rolled back.
     */
    public InfoMessages prepareDeleteUsers_NT (List<String> logins, AuthCtx user) throws Exception {
        try(RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS()){
            try (Closeable tr = beginAlwaysRollbackingDBTransaction()) {
                makeCurrentLoginLast(logins, user.getAssociatedDSSUser());
                for (String login : logins) {
                    this.deleteUserAdmin(login);
                }
                return checkCurrentState(user);
            }
        }
    }

    /**
     * Dry run of disabling through the same rollback wrapper; enableDisableUsersAdmin already
     * moves the caller last.
     */
    public InfoMessages prepareDisableUsers_NT (List<String> logins, AuthCtx user)throws IOException, DKUSecurityException{
        try(RWTransaction ignored = transactionService.beginNonCommittableWriteAsDSS()){
            try (Closeable tr = beginAlwaysRollbackingDBTransaction()) {
                this.enableDisableUsersAdmin(logins, user, false);
                return checkCurrentState(user);
            }
        }
    }

    /**
     * Dry run of deleting a group, including the membership removals, through the rollback
     * wrapper.
     */
    public InfoMessages prepareDeleteGroup_NT(String groupName, AuthCtx user) throws Exception {
        try(RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS()){

            try (Closeable tr = beginAlwaysRollbackingDBTransaction()) {
                deleteGroup(user, groupName);
                return checkCurrentState(user);
            }
        }
    }

    /**
     * Dry run of a UI edit with no password or field restrictions, through the rollback wrapper.
     */
    public InfoMessages prepareEditUser_NT(UIUser uiUser, AuthCtx user) throws LicenseLimitException,
            IOException, DKUSecurityException, CodedException {
        try(RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS()){

            try (Closeable tr = beginAlwaysRollbackingDBTransaction()) {
                this.editUserFromUI_NoCheck(uiUser, user);
                return checkCurrentState(user);
            }
        }
    }

    /**
     * Dry run of a membership change. Removals run before additions, so a group present in both
     * lists ends up added.
     */
    public InfoMessages prepareAssignUsersToGroups_NT(List<String> logins, List<String> groupsToAdd,
            List<String> groupsToRemove,AuthCtx user) throws IOException, DKUSecurityException, CodedException {

        try(RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS()){

            try (Closeable tr = beginAlwaysRollbackingDBTransaction()) {
                removeUsersFromGroups(logins, groupsToRemove,user);
                addUsersToGroups(logins, groupsToAdd, user);
                return checkCurrentState(user);
            }
        }
    }

    /**
     * Deletes the caller's own account last; the passed-in list is reordered.
     */
    public void deleteUsersAdmin(List<String> logins, AuthCtx user) throws Exception {
        makeCurrentLoginLast(logins,user.getAssociatedDSSUser());
        for(String login : logins) {
            deleteUserAdmin(login);
        }
    }

    /**
     * Applies the same order as the dry run: the caller last, removals before additions, with each
     * membership change saved as it happens.
     */
    public void assignUsersToGroups(List<String> logins, List<String> groupsToAdd, List<String> groupsToRemove,
            AuthCtx user) throws IOException, CodedException {
        makeCurrentLoginLast(logins,user.getAssociatedDSSUser());
        removeUsersFromGroups(logins,groupsToRemove,user);
        addUsersToGroups(logins, groupsToAdd,user);
    }

    public InfoMessages prepareUpdateGroup_NT(Group group,  AuthCtx user) throws Exception {
        try(RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS()){

            try(Closeable tr = beginAlwaysRollbackingDBTransaction()){

                this.updateGroup(group);
                return checkCurrentState(user);
            }
        }
    }

    /**
     * Collects warnings against the current state: first whether any enabled admin is left, then
     * at most one warning about the caller's own account. That one is checked in the order
     * deleted, no longer admin, disabled, so a caller who lost admin and was also disabled gets
     * only the no-longer-admin warning.
     */
    private InfoMessages checkCurrentState(AuthCtx user) throws IOException, DKUSecurityException {
        InfoMessages messages = new InfoMessages();
        if(!this.hasAdminUsers(user)) {
            messages.withWarning(UserCodes.WARN_USER_REMOVING_LAST_ADMIN, null).summarize();
        }
        String dssUser = user.getAssociatedDSSUserMand();
        if(this.getUserOrNull_NoLeak(dssUser) == null) {
            messages.withWarning(UserCodes.WARN_USER_DELETING_OWN_ACCOUNT,null).summarize();
        } else if(!this.isAdmin(dssUser)) {
            messages.withWarning(UserCodes.WARN_USER_REVOKING_OWN_ADMIN,null).summarize();
        } else if(this.isDisabled(dssUser)) {
            messages.withWarning(UserCodes.WARN_USER_DISABLING_OWN_ADMIN,null).summarize();
        }
        return messages;
    }

    /**
     * Blank input gives an empty set. Each distinct mentioned login is looked up once and kept
     * only if a user with that exact login exists.
     */
    public Set<String> getMentions(String s) throws IOException {
        Set<String> ret = new HashSet<>();
        if (StringUtils.isBlank(s)) return ret;

        Matcher matcher = mentionPattern.matcher(s);
        while (matcher.find()) {
            String matched = matcher.group();
            String login = matched.substring(1);
            if (!ret.contains(login)) {
                // Check that the user does exist
                if (dao.getOrNull(login) != null) {
                    ret.add(login);
                }
            }
        }
        return ret;
    }

    /**
     * Same extraction without lookups, so logins of nonexistent users are returned too.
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

    public User getInternalUserOrNullUnsafe(String login) throws IOException {
        return dao.getOrNullUnsafe(login);
    }

    /**
     * Filters the DAO's listing down to enabled users, with no visibility checks.
     */
    public List<User> listUsersInternalUnsafeEnabledOnly() throws IOException {
        List<User> res = new ArrayList<>();
        for(User user : dao.listUsersUnsafe()){
            if(user.enabled){
                res.add(user);
            }
        }
        return res;
    }

    public PublicUser getPublicUser(String login) throws IOException {
        return dao.getPublicUser(login);
    }
    
    /**
     * Starts a new database transaction, with PROPAGATION_REQUIRES_NEW suspending any current one,
     * and returns a Closeable whose close rolls it back. The AtomicReference lets the lambda clear
     * the status after rolling back, so a second close does nothing.
     */
    private Closeable beginAlwaysRollbackingDBTransaction() {
       
        AtomicReference<TransactionStatus> dataSourceTransaction = new AtomicReference<>();
        DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
        transactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        dataSourceTransaction.set(platformTransactionManager.getTransaction(transactionDefinition));

        return () -> {
            if (dataSourceTransaction.get() != null) {
                // Rollback
                platformTransactionManager.rollback(dataSourceTransaction.get());
                dataSourceTransaction.set(null);
            }
        };
    }

    /**
     * Logger named "dku.users", used by importLdapUser and saveUser.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.users");

}
