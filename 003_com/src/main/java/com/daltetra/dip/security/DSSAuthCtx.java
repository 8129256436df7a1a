/*
 * Builds and queries the authentication context for one caller: a UI user, a personal API key, a
 * global or project API key, or no authentication. Static factories fill a context from a user
 * record or an API key, storing a copy of the key with its secret blanked, and refresh rebuilds a
 * context from current stored data inside a read transaction while carrying over the delegation
 * chain. Query methods switch on authSource to derive the associated user, identifier, groups,
 * admin status and code rights, and canUseContainerConf combines these into a decision with a
 * reason. A static block registers a JSON adapter so contexts round-trip with the right API key
 * subclass.
 */
package com.daltetra.dip.security;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig.UsableBy;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.GroupPermissions;
import com.daltetra.dip.dao.UsersDAO.User;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.ConfigurablePublicAPIKey;
import com.daltetra.dip.security.model.GlobalScopePublicAPIKeyWithGroups;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService.TrialTokenStatus;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The factories and the deserializer fill the inherited AuthCtx fields directly;
 * userGroupLevelPermissions is the only instance field declared here.
 */
public class DSSAuthCtx extends AuthCtx {

    /**
     * The %s is filled with the login by forUserFromUI, forUserLogin and the personal-key branch
     * of forAPIKey.
     */
    public final static String PERMISSION_DENIED_USER_DISABLED_MESSAGE = "Permission denied: user '%s' is disabled";
    public final static String INTERNAL_COLLECTION_AUTH_NAME = "dku-internal-collection";
    /**
     * Matches what getIdentifier returns for internalAdminAuth contexts, because their key id is
     * INTERNAL_COLLECTION_AUTH_NAME and getIdentifier prefixes key ids with "api:".
     */
    public final static String INTERNAL_COLLECTION_AUTH_IDENTIFIER = "api:" + INTERNAL_COLLECTION_AUTH_NAME;
    /**
     * Returned by getIdentifier for NONE contexts.
     */
    public final static String NO_AUTH_IDENTIFIER = "no:auth";

    /**
     * Effective permissions used by getPermissions and therefore by isAdmin and the code checks;
     * left null for NONE contexts and for some test factories.
     */
    private GroupPermissions userGroupLevelPermissions;

    static {
        // The adapter is needed because apiKey must be rebuilt as a concrete key class; the
        // deserializer picks that class from the already-read authSource.
        JSON.registerAdapter(DSSAuthCtx.class, new JSON.Adapter<DSSAuthCtx>() {
            @Override
            public DSSAuthCtx deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) {
                JsonObject jsonObj = jsonElement.getAsJsonObject();
                AuthSource authSource = jsonDeserializationContext.deserialize(jsonObj.get("authSource"), AuthSource.class);
                DSSAuthCtx base = new DSSAuthCtx(authSource);
                base.realUserLogin = jsonDeserializationContext.deserialize(jsonObj.get("realUserLogin"), String.class);
                base.realUserEmail = jsonDeserializationContext.deserialize(jsonObj.get("realUserEmail"), String.class);
                // The TypeToken keeps the generic Set<String> type so Gson builds a set of strings
                // rather than an untyped collection.
                base.userGroups = jsonDeserializationContext.deserialize(jsonObj.get("userGroups"), new TypeToken<Set<String>>(){}.getType());
                base.userGroupLevelPermissions = jsonDeserializationContext.deserialize(jsonObj.get("userGroupLevelPermissions"), GroupPermissions.class);
                base.userProfile = jsonDeserializationContext.deserialize(jsonObj.get("userProfile"), String.class);
                // Guarded with has() because get() returns null for a missing member and
                // getAsBoolean would then throw; when absent, isTrial keeps its default.
                if (jsonObj.has("isTrial")) {
                    base.isTrial = jsonObj.get("isTrial").getAsBoolean();
                }
                base.via = jsonDeserializationContext.deserialize(jsonObj.get("via"), JSON.StringList.class);
                base.parentUser = jsonDeserializationContext.deserialize(jsonObj.get("parentUser"), String.class);

                // USER_FROM_UI and NONE fall to default and leave apiKey null, which
                // getAssociatedDSSUser and getIdentifier never read for those sources.
                switch (base.authSource) {
                    case CONFIGURABLE_API_KEY_PROJECT:
                        base.apiKey = jsonDeserializationContext.deserialize(jsonObj.get("apiKey"), ProjectScopePublicAPIKey.class);
                        break;
                    case PERSONAL_API_KEY:
                        base.apiKey = jsonDeserializationContext.deserialize(jsonObj.get("apiKey"), PersonalPublicAPIKey.class);
                        break;
                    case CONFIGURABLE_API_KEY_GLOBAL:
                    case GLOBAL_API_KEY_WITH_GROUPS:
                        base.apiKey = jsonDeserializationContext.deserialize(jsonObj.get("apiKey"), AbstractGlobalScopePublicAPIKey.class);
                        break;
                    default:
                        break;
                }
                return base;
            }

            @Override
            public JsonElement serialize(DSSAuthCtx task, Type typeOfSrc, JsonSerializationContext context) {
                // A fresh Gson is used rather than the passed context, so serializing the same
                // object does not re-enter this adapter; the plain Gson writes fields by
                // reflection.
                Gson gson = new Gson();
                return gson.toJsonTree(task);
            }

        });
    }

    /**
     * Result of a permission check; reason is filled only by nok and stays null on success.
     */
    public static class CanUseAndReason
    {
        public boolean ok;
        public String reason;

        public static CanUseAndReason ok()
        {
            CanUseAndReason ret = new CanUseAndReason();
            ret.ok = true;
            return ret;
        }

        public static CanUseAndReason nok(String reason)
        {
            CanUseAndReason ret = new CanUseAndReason();
            ret.ok = false;
            ret.reason = reason;
            return ret;
        }
    }

    /**
     * Used by the factories and the deserializer; only the auth source is set, every other field
     * starts empty.
     */
    private DSSAuthCtx(AuthSource as) {
        super(as);
    }

    public DSSAuthCtx() {
    }

    /**
     * The base fields are copied by AuthCtx, and the permissions are deep-copied so changing them
     * on the copy leaves the original context unchanged.
     */
    public DSSAuthCtx(DSSAuthCtx authCtx) {
        super(authCtx);
        this.userGroupLevelPermissions = authCtx.userGroupLevelPermissions != null ? authCtx.userGroupLevelPermissions.deepCopy() : null;
    }

    @Override
    public DSSAuthCtx deepCopy() {
        return new DSSAuthCtx(this);
    }

    public PublicAPIKey getAsPublicAPIKey() {
        // The assertion runs only when assertions are enabled; for a USER_FROM_UI context apiKey
        // is null and the cast simply returns null.
        assert (authSource == AuthSource.PERSONAL_API_KEY || isConfigurableAPIKey());
        return (PublicAPIKey) apiKey;
    }

    private void setAndSanitizeKey(PublicAPIKey apiKey) {
        // Copying first means the caller's key object keeps its secret while this context, and
        // anything serialized from it, holds the key without it.
        this.apiKey = JSON.deepCopy(apiKey);
        this.apiKey.key = null;
    }

    @Override
    public DSSAuthCtx refresh() throws IOException, DKUSecurityException {
        // Lookups run in a read transaction; try-with-resources closes it on every path, including
        // the early return for other sources.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
            String projectKey = null;
            DSSAuthCtx newAuthCtx;
            switch(this.getAuthSource()) {
                case USER_FROM_UI:
                    UsersService usersService = SpringUtils.getBean(UsersService.class);
                    // Re-reads the user, so a user disabled since login now fails, while groups
                    // and permissions are reloaded and the existing access token is kept.
                    newAuthCtx = forUserFromUI(usersService, this.getAssociatedDSSUserMand(), this.userAccessToken);
                    break;
                case CONFIGURABLE_API_KEY_PROJECT:
                    // Project keys need their project key for the lookup, then share the generic API key path
                    projectKey = ((ProjectScopePublicAPIKey) this.apiKey).projectKey;
                case PERSONAL_API_KEY:
                case CONFIGURABLE_API_KEY_GLOBAL:
                case GLOBAL_API_KEY_WITH_GROUPS:
                    // A context without a key object is treated as not logged in instead of
                    // failing on apiKey.id.
                    if (apiKey == null) {
                        throw new NotLoggedInException("Invalid API key");
                    }
                    PublicAPIKeysService apiKeysService = SpringUtils.getBean(PublicAPIKeysService.class);
                    // projectKey stays null for personal and global keys and is set only by the
                    // project case before it falls through.
                    PublicAPIKey refreshedApiKey = apiKeysService.getKeyById(this.apiKey.id, projectKey);
                    if (refreshedApiKey == null) {
                        throw new NotLoggedInException("Invalid API key");
                    }
                    // Rebuilding from the stored key makes permission or group changes since the
                    // original login take effect.
                    newAuthCtx = forAPIKey(refreshedApiKey);
                    break;
                default:
                    // NONE contexts have nothing to reload and are returned unchanged.
                    return this;
            }
            // The factories produce contexts without delegation data, so via, parentUser and
            // immediateParent are carried over; via is copied so the two contexts do not share one
            // list.
            newAuthCtx.via = new ArrayList<>(via);
            newAuthCtx.parentUser = parentUser;
            newAuthCtx.immediateParent = immediateParent;
            return newAuthCtx;
        } 
    }

    public ConfigurablePublicAPIKey getAsConfigurableAPIKey() {
        assert (isConfigurableAPIKey());
        return (ConfigurablePublicAPIKey) apiKey;
    }

    public boolean isConfigurableAPIKey() {
        // Personal keys are not in this set; they act as their owning user rather than as a
        // configurable key.
        return authSource == AuthSource.CONFIGURABLE_API_KEY_GLOBAL || authSource == AuthSource.CONFIGURABLE_API_KEY_PROJECT || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
    }

    @Override
    public String getAssociatedDSSUser() {
        // Non-personal API key contexts and NONE have no user, while a personal key maps to the
        // user stored on the key.
        switch (authSource) {
        case USER_FROM_UI:
            assert (realUserLogin != null);
            return realUserLogin;
        case NONE:
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
        case GLOBAL_API_KEY_WITH_GROUPS:
            return null;
        case PERSONAL_API_KEY:
            assert (apiKey != null);
            assert (apiKey instanceof PersonalPublicAPIKey);
            PersonalPublicAPIKey ppkey = (PersonalPublicAPIKey) apiKey;
            assert (ppkey.user != null);
            return ppkey.user;
        }
        // Reached only if AuthSource gains a constant not handled above.
        throw new Error("unreachable");
    }


    @Override
    public String getAssociatedDSSUserMand() throws DKUSecurityException {
        // Checked-exception variant for callers that require a user; getAssociatedDSSUserMandNoExc
        // below throws an unchecked Error instead.
        String a = getAssociatedDSSUser();
        if (a == null) {
            throw new DKUSecurityException("No associated user in this authentication context (source=" + authSource + ")");
        }
        return a;
    }

    @Override
    public String getAssociatedDSSUserMandNoExc() {
        String a = getAssociatedDSSUser();
        if (a == null) {
            throw new Error("No associated user in this authentication context (source=" + authSource + ")");
        }
        return a;
    }

    @Override
    public String getDSSUserForImpersonation() {
        switch (authSource) {
        case USER_FROM_UI:
            assert (realUserLogin != null);
            return realUserLogin;
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
        case GLOBAL_API_KEY_WITH_GROUPS:
            // Unlike getAssociatedDSSUser, which returns null for these sources, impersonation
            // uses the user named on the configurable key.
            return this.getAsConfigurableAPIKey().dssUserForImpersonation;
        case PERSONAL_API_KEY:
            PersonalPublicAPIKey ppkey = (PersonalPublicAPIKey) apiKey;
            assert (ppkey.user != null);
            return ppkey.user;
        case NONE:
            throw new Error("should not try to impersonate for NONE auth context");
        }
        throw new Error("unreachable");
    }

    public static DSSAuthCtx fakeForTests(String login) {
        return new DSSAuthCtx(AuthSource.NONE);
    }

    public static DSSAuthCtx newNone() {
        return new DSSAuthCtx(AuthSource.NONE);
    }

    /**
     * Migration runs with a NONE context, so isAdmin throws and getPermissions has nothing to
     * return for it.
     */
    public static DSSAuthCtx migrationProcess() {
        return newNone();
    }

    public static DSSAuthCtx forUserFromUI(UsersService userService, String userLogin, String accessToken) throws IOException {
        // An unknown login and a disabled user both produce the same "disabled"
        // NotLoggedInException.
        User user = userService.getInternalUserOrNullUnsafe(userLogin);
        if (user == null || !user.enabled) {
            throw new NotLoggedInException(String.format(PERMISSION_DENIED_USER_DISABLED_MESSAGE, userLogin));
        }
        DSSAuthCtx authCtx = new DSSAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = userLogin;
        authCtx.realUserEmail = user.email;
        authCtx.userAccessToken = accessToken;
        // Groups are copied into a new set, so later changes to the user record do not alter this
        // context.
        authCtx.userGroups = Sets.newHashSet(user.groups);
        authCtx.userGroupLevelPermissions = userService.getUserEffectiveGroupPermissions(user);
        authCtx.userProfile = user.userProfile;
        // isTrial follows token validity, while the profile is replaced whenever a token exists;
        // for example, an existing but invalid token gives isTrial false together with the profile
        // from p.second.
        Pair<TrialTokenStatus, String> p = UsersService.computeTrialStatusAndResultingUserProfile(ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN(), user);
        authCtx.isTrial = p.first.valid;
        if (p.first.exists) {
            authCtx.userProfile = p.second;
        }
        return authCtx;
    }

    /**
     * Same steps as forUserFromUI, but from an already-loaded User with no access token, and with
     * permissions taken from the UserBasicService bean.
     */
    public static DSSAuthCtx forUserLogin(User user) throws IOException {
        if (!user.enabled) {
            throw new NotLoggedInException(String.format(PERMISSION_DENIED_USER_DISABLED_MESSAGE, user.login));
        }
        DSSAuthCtx authCtx = new DSSAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = user.login;
        authCtx.realUserEmail = user.email;
        authCtx.userGroups = Sets.newHashSet(user.groups);
        authCtx.userGroupLevelPermissions = SpringUtils.getBean(UserBasicService.class).getUserEffectiveGroupPermissions(user);
        authCtx.userProfile = user.userProfile;
        Pair<TrialTokenStatus, String> p = UsersService.computeTrialStatusAndResultingUserProfile(ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN(), user);
        authCtx.isTrial = p.first.valid;
        if (p.first.exists) {
            authCtx.userProfile = p.second;
        }
        return authCtx;
    }

    /**
     * No permissions are set, so getPermissions, isAdmin and the code checks cannot be used on
     * this context.
     */
    public static DSSAuthCtx forUserLoginWithoutPermissionsForTests(User user) {
        DSSAuthCtx authCtx = new DSSAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = user.login;
        authCtx.realUserEmail = user.email;
        authCtx.userGroups = Sets.newHashSet(user.groups);
        authCtx.userProfile = user.userProfile;
        return authCtx;
    }

    public static DSSAuthCtx forTestsWithoutInfo(String userLogin) {
        // Delegates with an empty GroupPermissions and an empty group set.
        return forTestsWithoutInfo(userLogin, new GroupPermissions());
    }

    public static DSSAuthCtx forTestsWithoutInfo(String userLogin, GroupPermissions groupPermissions) {
        DSSAuthCtx authCtx = new DSSAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = userLogin;
        authCtx.userGroupLevelPermissions = groupPermissions;
        authCtx.userGroups = new HashSet<>();
        return authCtx;
    }

    /**
     * Admin comes from the permissions, but userGroups is left unset, so group queries are not
     * supported on this context.
     */
    public static DSSAuthCtx fakeAdminForTests(String userLogin) {
        DSSAuthCtx authCtx = new DSSAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = userLogin;
        authCtx.userGroupLevelPermissions = new GroupPermissions().withAdmin(true);
        return authCtx;
    }

    public static DSSAuthCtx forUserTestsWithLambdaDevServer() {
        DSSAuthCtx authCtx = new DSSAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = ApplicationConfigurator.devLambdaServerLogin();
        return authCtx;
    }

    /**
     * Builds an admin context around a key object made in memory, with no secret; its id makes
     * getIdentifier return INTERNAL_COLLECTION_AUTH_IDENTIFIER, and admin is set both on the
     * context and on the key.
     */
    public static DSSAuthCtx internalAdminAuth() {
        DSSAuthCtx authCtx = new DSSAuthCtx(AuthSource.CONFIGURABLE_API_KEY_GLOBAL);
        authCtx.userGroupLevelPermissions = new GroupPermissions().withAdmin(true);
        LegacyGlobalScopePublicAPIKey apiKey = new LegacyGlobalScopePublicAPIKey();
        apiKey.setGlobalPermissions(new GroupPermissions().withAdmin(true));
        apiKey.id = INTERNAL_COLLECTION_AUTH_NAME;
        apiKey.label = INTERNAL_COLLECTION_AUTH_NAME;
        apiKey.description = "Internal use";
        apiKey.createdOn = System.currentTimeMillis();
        apiKey.createdBy = "Internal";
        authCtx.apiKey = apiKey;
        return authCtx;
    }

    /**
     * Same admin context, but the key object comes from PublicAPIKeysService.getInMemoryAPIKey
     * instead of being built here.
     */
    public static DSSAuthCtx internalAdminAuthWithInMemoryAPIKey() {
        DSSAuthCtx authCtx = new DSSAuthCtx(AuthSource.CONFIGURABLE_API_KEY_GLOBAL);
        authCtx.userGroupLevelPermissions = new GroupPermissions().withAdmin(true);
        PublicAPIKeysService apiKeysService = SpringUtils.getBean(PublicAPIKeysService.class);
        authCtx.apiKey = apiKeysService.getInMemoryAPIKey("Internal", INTERNAL_COLLECTION_AUTH_NAME, "daltetra-internal-admin-with-api-key");
        return authCtx;
    }

    /**
     * Dispatches on the runtime class of the key; each branch stores a secret-free copy through
     * setAndSanitizeKey and sets the matching auth source.
     */
    public static DSSAuthCtx forAPIKey(PublicAPIKey apiKey) throws IOException {
        if (apiKey instanceof PersonalPublicAPIKey) {
            PersonalPublicAPIKey ppkey = (PersonalPublicAPIKey) apiKey;
            DSSAuthCtx authCtx = new DSSAuthCtx(AuthSource.PERSONAL_API_KEY);
            authCtx.setAndSanitizeKey(apiKey);
            assert (ppkey.user != null);
            UsersDAO usersDao = SpringUtils.getBean(UsersDAO.class);
            // The owning user must exist (mandatory lookup), and a disabled owner makes the key
            // unusable.
            User user = usersDao.getMandatoryUnsafe(ppkey.user);
            if (!user.enabled) {
                throw new NotLoggedInException(String.format(PERMISSION_DENIED_USER_DISABLED_MESSAGE, user.login));
            }
            authCtx.realUserLogin = user.login;
            authCtx.realUserEmail = user.email;
            authCtx.userGroups = Sets.newHashSet(user.groups);
            authCtx.userGroupLevelPermissions = SpringUtils.getBean(UserBasicService.class).getUserEffectiveGroupPermissions(user);
            authCtx.userProfile = user.userProfile;
            Pair<TrialTokenStatus, String> p = UsersService.computeTrialStatusAndResultingUserProfile(ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN(), user);
            authCtx.isTrial = p.first.valid;
            if (p.first.exists) {
                authCtx.userProfile = p.second;
            }
            return authCtx;
        } else if (apiKey instanceof LegacyGlobalScopePublicAPIKey) {
            LegacyGlobalScopePublicAPIKey globalApiKey = (LegacyGlobalScopePublicAPIKey) apiKey;
            DSSAuthCtx authCtx = new DSSAuthCtx(AuthSource.CONFIGURABLE_API_KEY_GLOBAL);
            authCtx.setAndSanitizeKey(apiKey);
            // Deep-copied so changes to the context's permissions do not alter the key's global
            // permissions.
            authCtx.userGroupLevelPermissions = globalApiKey.getGlobalPermissions().deepCopy();
            return authCtx;
        } else if (apiKey instanceof GlobalScopePublicAPIKeyWithGroups) {
            GlobalScopePublicAPIKeyWithGroups globalApiKey = (GlobalScopePublicAPIKeyWithGroups) apiKey;
            DSSAuthCtx authCtx = new DSSAuthCtx(AuthSource.GLOBAL_API_KEY_WITH_GROUPS);
            authCtx.setAndSanitizeKey(apiKey);
            // Permissions are derived from the key's group list, and the groups are stored too so
            // isInGroup and getGroups work for this source.
            authCtx.userGroupLevelPermissions = SpringUtils.getBean(UserBasicService.class).getEffectiveGroupPermissions(globalApiKey.getGroups());
            authCtx.userGroups = new HashSet<>(globalApiKey.getGroups());
            return authCtx;
        } else if (apiKey instanceof ProjectScopePublicAPIKey) {
            ProjectScopePublicAPIKey projectScopePublicAPIKey = (ProjectScopePublicAPIKey) apiKey;
            DSSAuthCtx authCtx = new DSSAuthCtx(AuthSource.CONFIGURABLE_API_KEY_PROJECT);
            authCtx.setAndSanitizeKey(apiKey);
            authCtx.userGroupLevelPermissions = projectScopePublicAPIKey.getGlobalPermissions();
            return authCtx;
        }
        // Any other PublicAPIKey subclass, or a null key (which fails every instanceof), ends
        // here.
        throw new Error("unreachable");
    }

    @Override
    public String getIdentifier() {
        // User contexts are identified by login; key contexts by "api:" plus the key id, e.g.
        // "api:dku-internal-collection" for internalAdminAuth.
        switch (authSource) {
            case NONE:
                return NO_AUTH_IDENTIFIER;
            case USER_FROM_UI:
            case PERSONAL_API_KEY:
                return this.getAssociatedDSSUser();
            case CONFIGURABLE_API_KEY_PROJECT:
            case CONFIGURABLE_API_KEY_GLOBAL:
            case GLOBAL_API_KEY_WITH_GROUPS:
                return "api:" + this.apiKey.id;
        }
        throw new Error("unreachable");
    }

    @Override
    public String getAssociatedDSSUserOrIdentifier() {
        String associated = this.getAssociatedDSSUser();
        return associated != null ? associated : this.getIdentifier();
    }

    @Override
    public Set<String> getGroups() throws DKUSecurityException {
        // Whether a context carries groups is decided by isGroupsAware in AuthCtx; this method
        // refuses when it does not.
        if (!isGroupsAware()) {
            throw new DKUSecurityException("User needs to be able to belong to some groups");
        }
        assert this.userGroups != null;
        return userGroups;
    }

    public GroupPermissions getPermissions() {
        assert (authSource != AuthSource.NONE);
        assert (userGroupLevelPermissions != null);
        return userGroupLevelPermissions;
    }

    @Override
    public boolean isInGroup(String groupName) {
        // Lists the sources whose factories fill userGroups; other sources have no group set to
        // look in.
        assert authSource == AuthSource.USER_FROM_UI || authSource == AuthSource.PERSONAL_API_KEY || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
        assert this.userGroups != null;
        return userGroups.contains(groupName);
    }

    @Override
    public boolean isAdmin() {
        // Project-scope keys ask the key itself for global admin rather than using their stored
        // permissions; NONE contexts throw.
        switch (authSource) {
        case NONE:
            throw new SecurityException("A NONE context cannot be admin");
        case USER_FROM_UI:
        case PERSONAL_API_KEY:
        case CONFIGURABLE_API_KEY_GLOBAL:
        case GLOBAL_API_KEY_WITH_GROUPS:
            return getPermissions().isAdmin();
        case CONFIGURABLE_API_KEY_PROJECT:
            return this.getAsConfigurableAPIKey().isGlobalAdmin();
        }
        throw new Error("unreachable");
    }

    @Override
    public boolean isUnsafeCodeAllowed() {
        return getPermissions().mayWriteUnsafeCode();
    }

    @Override
    public boolean isSafeCodeAllowed() {
        // When impersonation is disabled, safe code is held to the same rule as unsafe code, so
        // both need mayWriteUnsafeCode.
        ImpersonationResolverService impersonationService = SpringUtils.getBean(ImpersonationResolverService.class);
        if (!impersonationService.isEnabled()) {
            return isUnsafeCodeAllowed();
        }
        return getPermissions().mayWriteSafeCode();
    }

    @Override
    public void failIfNoUnsafeCode(String detail) throws UnauthorizedException {
        if (!isUnsafeCodeAllowed()) {
            throw new UnauthorizedException("You may not execute code: " + detail, "unsafe-code-denied");
        }
    }

    @Override
    public void failIfNoSafeCode(String detail) throws UnauthorizedException {
        // The error code names whichever permission was actually checked: the unsafe one when
        // impersonation is off, the safe one otherwise.
        if (!isSafeCodeAllowed()) {
            ImpersonationResolverService impersonationService = SpringUtils.getBean(ImpersonationResolverService.class);
            if (!impersonationService.isEnabled()) {
                throw new UnauthorizedException("You may not execute code: " + detail, "unsafe-code-denied");
            }
            throw new UnauthorizedException("You may not execute impersonated code: " + detail, "safe-code-denied");
        }
    }

    public void failIfCantUseContainerConf(ContainerExecRuntimeConfig conf) throws UnauthorizedException {
        CanUseAndReason canUse = canUseContainerConf(conf);
        if (!canUse.ok) {
            throw new UnauthorizedException(canUse.reason, "container-config-denied");
        }
    }

    /**
     * Checks run in order: admin passes; a null config or one usable by ALL passes; a context
     * without groups passes only for a legacy global key holding that config's privilege;
     * otherwise the caller must be in one of the config's allowed groups.
     */
    public CanUseAndReason canUseContainerConf(ContainerExecRuntimeConfig conf) {
        if (isAdmin()) {
            return CanUseAndReason.ok();
        }
        // A null config passes here, before the later steps read conf.name.
        boolean ok = conf == null || conf.usableBy == UsableBy.ALL;
        if (ok) {
            return CanUseAndReason.ok();
        }
        if (!isGroupsAware()) {
            if (apiKey instanceof LegacyGlobalScopePublicAPIKey) {
                LegacyGlobalScopePublicAPIKey legacyKey = (LegacyGlobalScopePublicAPIKey) apiKey;
                if(legacyKey.hasContainerConfPrivilege(conf.name)) {
                    return CanUseAndReason.ok();
                } else {
                    return CanUseAndReason.nok("This public API key may not use container configuration " + conf.name);
                }
            }
            return CanUseAndReason.nok("This authentication context is not groups-aware. Cannot use container configuration " + conf.name); 
        }
        // Example: allowedGroups ["a","b"] with user groups {"b"} passes on "b"; an empty
        // allowedGroups list always leads to the refusal below.
        for (String groupName : conf.allowedGroups) {
            if (isInGroup(groupName)) {
                ok = true;
                break;
            }
        }
        return ok ? CanUseAndReason.ok() : CanUseAndReason.nok("You may not use container configuration " + conf.name);
    }

}
