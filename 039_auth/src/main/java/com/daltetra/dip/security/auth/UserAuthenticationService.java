/*
 * Authenticates logins against credential authenticators and keeps local user records in line with
 * external user suppliers; both are held in maps keyed by user source type.
 * authenticateWithPassword tries the authenticators that fit the login in configured order, then
 * hands the identity to syncOrProvisionFromTrustedSourceAtLoginTime. That method either patches an
 * existing non-local user from its supplier's attributes or creates a new user through the first
 * supplier that can provide it. Explicit on-demand sync, pre-action sync, bulk provisioning and
 * external user listing reuse the same patching, group-mapping and profile-granting helpers. Sync
 * behaviour and the actions for missing or unauthorized users are read from authSyncSettings on
 * each call.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Subclasses are expected to set authSyncSettings and isEmailSafe. The sync paths dereference
 * authSyncSettings directly, and the constructor leaves it unset.
 */
public abstract class UserAuthenticationService {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    /**
     * One authenticator per source type, built in the constructor. Iteration order is not
     * meaningful; callers sort by the configured order when it matters.
     */
    private final Map<UserSourceType, UserCredentialsAuthenticator> userAuthenticators;
    /**
     * One supplier per source type. Lookups by a user's source type return null when no supplier
     * is registered for it, and each caller handles that case itself.
     */
    private final Map<UserSourceType, UserSupplier> userSuppliers;

    private final DkuUsersService usersService;
    private final TransactionService transactionService;
    private final DkuLicenseEnforcementService licenseEnforcementService;

    private final AuditTrailService auditTrailService;

    /**
     * Read at every use, so replacing it affects the next login or sync without any restart of
     * this service.
     */
    protected AuthSyncSettings authSyncSettings;

    /**
     * Whether users may not edit their own email and display name, so that the source's values
     * can be trusted. Kept up to date by the subclass from the security settings.
     */
    protected boolean isEmailSafe;

    /**
     * Both lists are turned into maps keyed by the source type in each element's settings.
     * Collectors.toMap throws IllegalStateException when two elements share a source type, so
     * construction fails rather than silently keeping one of them.
     */
    public UserAuthenticationService(
            AuditTrailService auditTrailService,
            DkuUsersService usersService, TransactionService transactionService,
            List<UserCredentialsAuthenticator> userCredentialsAuthenticators,
            List<UserSupplier> userSuppliers, DkuLicenseEnforcementService licenseEnforcementService) {
        this.auditTrailService = auditTrailService;
        this.usersService = usersService;
        this.transactionService = transactionService;
        this.userAuthenticators = userCredentialsAuthenticators.stream()
                .collect(Collectors.toMap(u -> u.getAuthenticatorSettings().getUserSourceType(), Function.identity()));
        this.userSuppliers = userSuppliers.stream()
                .collect(Collectors.toMap(u -> u.getUserSupplierSettings().getUserSourceType(), Function.identity()));
        this.licenseEnforcementService = licenseEnforcementService;
    }

    /**
     * Thrown when credentials succeed but the resolved local user is disabled. The desensitizing
     * helpers below map it to the fixed text "User is disabled".
     */
    public static class UserDisabledException extends DKUSecurityException {
        private static final long serialVersionUID = 1L;

        public UserDisabledException(String message) {
            super(message);
        }
    }

    /**
     * What a node tells about a login (public API user-exists): whether the user exists there,
     * is enabled, and whether a missing user would be provisioned at first login.
     */
    public static class UserAuthInfo {
        public boolean exists;
        public boolean enabled;
        public boolean provisioningAtLogin;
    }

    /**
     * Returns the local user for a successful login, creating or syncing it as needed. Bad
     * credentials and unreachable authenticators fall through to the next candidate. A user
     * outside the authorized groups, a known user missing from its source, or a license quota hit
     * ends the attempt at once.
     */
    public DkuUser authenticateWithPassword(String inputLogin, String password)
            throws ServerAuthenticationFailure, UnauthorizedException, UserDisabledException,
            UserAuthenticationException {

        // A null result means the login is unknown locally. The filter below then keeps
        // authenticators of every source type; for a known user it keeps only the authenticator of
        // that user's source.
        DkuUser dkuUser = getUserWithCaseSensitivenessRule(inputLogin);
        if (dkuUser != null) {
            logger.debugV("Found already existing user %s for login '%s'", dkuUser, dkuUser.getLogin());
        } else {
            logger.debugV("No DSS user with login '%s'", inputLogin);
        }

        //We selectively retrieve authenticators available for authentication
        List<UserCredentialsAuthenticator> authenticators = userAuthenticators.values().stream()
                .filter(candidate -> dkuUser == null || candidate.getAuthenticatorSettings().getUserSourceType() == dkuUser.getUserSourceType())
                .filter(u -> u.getAuthenticatorSettings().isEnabled())
                .filter(u -> u.getAuthenticatorSettings().isAuthenticationEnabled())
                .sorted(Comparator.comparingInt(u -> u.getAuthenticatorSettings().getOrder()))
                .collect(Collectors.toList());

        //We test each authenticator one by one until one is successful : failure to authenticate or connect to the authenticator will lead to testing the next one.
        for (UserCredentialsAuthenticator authenticator : authenticators) {
            // The sync and provisioning call at the end of this block is also inside the try. Its
            // UserNotFoundException, ServerAuthenticationFailure and license errors are therefore
            // handled by the catches below, just like failures of authenticate itself.
            try {
                // The authenticator reports each kind of failure through a distinct exception
                // type, and each type gets its own catch below.
                UserIdentity userIdentity = authenticator.authenticate(inputLogin, password);

                //If there are authorized groups set in the settings, we check that the user is in one of them
                Set<String> authorizedGroups = authenticator.getAuthenticatorSettings().getAuthorizedGroups();
                // An empty authorized set means no restriction. Example: authorized {analysts,
                // admins} and user groups {sales} are disjoint, so the login is rejected even
                // though the password was correct.
                if (!authorizedGroups.isEmpty() && Collections.disjoint(authorizedGroups, userIdentity.groupNames)) {
                    if (dkuUser != null) {
                        // Only an existing local user can be disabled or warned about. An unknown
                        // login is simply refused and nothing is created for it.
                        applyNotInAuthorizedGroupsAction(dkuUser);
                    }
                    // This throw sits inside the same try, so the
                    // UserNotInAuthorizedGroupsException catch below logs and rethrows it. That
                    // ends the loop instead of moving on to the next authenticator.
                    throw new UserNotInAuthorizedGroupsException(String.format("successfully authenticated the user but none of the user groups (%s) is within authorized groups (%s)", String.join(", ", userIdentity.groupNames), String.join(", ", authorizedGroups)));
                }

                // The login as typed replaces whatever the authenticator put in the identity. Sync
                // and provisioning then look up and create the user under the entered login.
                userIdentity.login = inputLogin;
                logger.infoV("Authentication success for login '%s' with authenticator of source '%s'", inputLogin, authenticator.getAuthenticatorSettings().getUserSourceType());
                // The first authenticator that succeeds decides the result; later ones are never
                // tried. A UserDisabledException from this call is not caught here and reaches the
                // caller.
                return syncOrProvisionFromTrustedSourceAtLoginTime(userIdentity, dkuUser);
            } catch (UserAuthenticationException e) {
                // Covers wrong passwords and similar credential failures; the next authenticator
                // in order is tried.
                logger.infoV("Authenticator for user type '%s' could not authenticate login '%s', trying next authentication method. Reason: %s", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin, e.getMessage());
            } catch (UserNotFoundException e) {
                //If the user already exists in the instance but can't be found anymore in the source,
                // the missing user action is applied
                if (dkuUser != null) {
                    // For a known user, absence from the source triggers the configured
                    // missing-user action and ends the whole login. No other authenticator is
                    // tried, because the filter above left only this user's source type.
                    logger.warnV("Authenticator for user type '%s' could not find user '%s', applying missing user action", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin);
                    applyMissingUserAction(dkuUser, authenticator.getAuthenticatorSettings().getUserSourceType());
                    throw new UserAuthenticationException(String.format("Authenticator for user type '%s' could not find user '%s'", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin), e);
                } else {
                    // An unknown login may still exist in another source, so the loop continues.
                    logger.infoV("Authenticator for user type '%s' could not find user '%s', trying next authentication method. Reason: %s", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin, e.getMessage());
                }
            } catch (ServerAuthenticationFailure e) {
                //Catches exceptions related to the authenticator's availability itself : connecting to the server, configuration, etc. These should not prevent the user from logging in if another authenticator succeeds.
                logger.errorV(e, "Authenticator for user type '%s' wasn't operational, trying next authentication method", authenticator.getAuthenticatorSettings().getUserSourceType());
            } catch (UserNotInAuthorizedGroupsException e) {
                logger.infoV("Authenticator for user type '%s' found user '%s' but is not in the authorized groups. Reason: %s", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin, e.getMessage());
                // Rethrown so that a group restriction on one source is never bypassed by trying
                // another authenticator.
                throw e;
            } catch (LimitsStatusComputer.LicenseLimitException e) {
                logger.warnV(e, "Could not provision %s user '%s' due to quota limit: %s", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin, e.getMessage());
                // A quota hit while provisioning becomes an UnauthorizedException with the code
                // "license-limit-quota". Callers can then tell it apart from a credential failure.
                throw new UnauthorizedException(String.format("Could not provision %s user '%s' due to quota limit", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin), "license-limit-quota", e);
            }
        }

        // Reached when no authenticator fit the filters, for example a known user whose source's
        // authenticator is disabled, or when every candidate fell through.
        throw new UserAuthenticationException("No authenticator was able to authenticate user '" + inputLogin +"'");
    }

    /**
     * Resolves the local user for an authenticated identity. It syncs an existing user from its
     * supplier, or provisions a missing one, and then rejects the result if that user is disabled.
     */
    public DkuUser syncOrProvisionFromTrustedSourceAtLoginTime(UserIdentity userIdentity, DkuUser dkuUser) throws
            UserNotFoundException, ServerAuthenticationFailure, UserDisabledException,
            UserNotInAuthorizedGroupsException, LimitsStatusComputer.LicenseLimitException {
        if (dkuUser != null) {
            logger.debug("Found already existing user. User=" + dkuUser);

            // LOCAL users have no external source to read from, so they skip attribute sync
            // entirely.
            if (dkuUser.getUserSourceType() != UserSourceType.LOCAL) {
                //Sync login from trusted attributes source
                readAttributesAndSyncAtLoginTime(userIdentity, dkuUser);
            }
        } else {
            //This method provisions the user from trusted attributes if a supplier allows it.
            dkuUser = readAttributesAndProvisionAtLoginTime(userIdentity);
        }

        // Runs after sync and provisioning, so a user disabled earlier by an administrator is
        // refused here even with valid credentials.
        if (!dkuUser.isEnabled()) {
            throw new UserDisabledException("User '" + userIdentity.login + "' is disabled");
        }
        return dkuUser;
    }

    /**
     * Returns enum names, such as the result of name() on each source type, for suppliers that are
     * enabled, can list users, and allow on-demand provisioning. All three conditions must hold.
     */
    public Set<String> getFetchableSourceTypes() {
        return userSuppliers.values().stream()
                .filter(userSupplier -> userSupplier.getUserSupplierSettings().isEnabled())
                .filter(UserSupplier::canFetchUsers)
                .filter(userSupplier -> userSupplier.getUserSupplierSettings().isOnDemandUsersProvisioningEnabled())
                .map(userSupplier -> userSupplier.getUserSupplierSettings().getUserSourceType().name())
                .collect(Collectors.toSet());
    }

    /**
     * Syncs the given logins, or every eligible user when logins is null, and collects per-user
     * warnings instead of stopping at the first failure. The InfoMessages returned accumulate the
     * messages of every single-user sync.
     */
    public InfoMessage.InfoMessages explicitOnDemandSync(List<String> logins) throws IOException, ServerAuthenticationFailure {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        List<DkuUser> usersToSync = new ArrayList<>();
        logger.info("Starting explicit on-demand sync of users: " + JSON.json(logins));
        // With a null list, ineligible users are skipped silently. Only an explicit list produces
        // a warning for each login that cannot be synced.
        if (logins == null) {
            List<? extends DkuUser> allUsers;
            // The user list is read in a short read transaction. Each later sync opens its own
            // write transaction, so no read transaction is held across supplier calls.
            try (Transaction t = transactionService.beginRead()) {
                allUsers = usersService.listUsers();
            }
            for (DkuUser user : allUsers) {
                UserSupplier userSupplier = userSuppliers.get(user.getUserSourceType());
                // The same four conditions that explicitOnDemandSyncSingleUserInternal asserts: an
                // enabled user, an existing and enabled supplier, the ability to sync on demand,
                // and the setting that allows it.
                if (user.isEnabled() && userSupplier != null
                        && userSupplier.getUserSupplierSettings().isEnabled()
                        && userSupplier.canSyncOnDemand()
                        && userSupplier.getUserSupplierSettings().isOnDemandUsersSyncEnabled()) {
                    usersToSync.add(user);
                }
            }
        } else {
            for (String login : logins) {
                DkuUser user = null;
                // A read failure is only logged. The login then stays null and is reported below
                // as an unknown user.
                try {
                    try (Transaction t = transactionService.beginRead()) {
                        user = usersService.getUserWithCaseSensitiveRule(login);
                    }
                } catch (Exception e) {
                    logger.warn("Failed to read users list", e);
                }
                if (user == null) {
                    ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE, "Not syncing user '%s': Unknown user", login);
                } else if (!user.isEnabled()) {
                    ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE, "Not syncing user '%s': User is disabled", login);
                } else {
                    UserSupplier userSupplier = userSuppliers.get(user.getUserSourceType());
                    if (userSupplier == null) {
                        ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE, "Not syncing user '%s': supplier for source type %s not found",
                                login, user.getUserSourceType());
                    } else if (!userSupplier.getUserSupplierSettings().isEnabled()) {
                        ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE, "Not syncing user '%s': supplier for source type %s disabled",
                                login, user.getUserSourceType());
                    } else if (!userSupplier.canSyncOnDemand()) {
                        ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE, "Not syncing user '%s': supplier for source type %s cannot sync on demand",
                                login, user.getUserSourceType());
                    } else if (!userSupplier.getUserSupplierSettings().isOnDemandUsersSyncEnabled()) {
                        ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE, "Not syncing user '%s': supplier for source type %s does not allow on-demand sync",
                                login, user.getUserSourceType());
                    } else {
                        usersToSync.add(user);
                    }
                }
            }
        }
        try {
            // The progress target is the number of eligible users. It advances once per user
            // whether that user's sync succeeded or failed.
            FutureProgress.pushState("Syncing users", usersToSync.size(), FutureProgressState.StateUnit.RECORDS);
            for (DkuUser userToSync : usersToSync) {
                UserSupplier userSupplier = userSuppliers.get(userToSync.getUserSourceType());
                try {
                    ret.mergeFrom(explicitOnDemandSyncSingleUserInternal(userToSync, userSupplier));
                } catch (ServerAuthenticationFailure e) {
                    logger.warnV(e, "Unknown error while syncing user %s", userToSync.getLogin());
                    ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_FAILED, "Unknown error while syncing user %s from source %s: %s",
                            userToSync.getLogin(), userSupplier.getUserSupplierSettings().getUserSourceType(),
                            ExceptionUtils.getMessageWithCauses(e));
                }
                FutureProgress.incrementState(1);
            }
        } catch (InterruptedException e) {
            ret.withWarningV(SecurityCodes.WARN_SECURITY_SUPPLIER_SYNC_ABORTED, "Operation aborted, %d/%d users have been synchronized",
                    (int) FutureProgress.getState().cur, (int) FutureProgress.getState().target);
        }
        // Holds the eligibility warnings together with the messages merged from each synced user.
        return ret;
    }

    /**
     * Brings one user up to date with its source before an action runs, when the user's supplier
     * allows on-demand sync.
     */
    public void syncUserBeforeAction(String username) throws ServerAuthenticationFailure, IOException {
        DkuUser userToSync;
        try (Transaction t = transactionService.beginRead()) {
            userToSync = usersService.getUserWithCaseSensitiveRule(username);
        }
        // commons-lang3 Validate.notNull throws NullPointerException with the formatted message
        // for an unknown login.
        Validate.notNull(userToSync, "Could not find user '%s' to sync", username);
        UserSupplier userSupplier = userSuppliers.get(userToSync.getUserSourceType());
        // A missing supplier or a supplier that cannot sync on demand lets the action go ahead
        // unsynced. Only a disabled supplier makes it fail.
        if (userSupplier == null) {
            logger.debug("Did not find a user supplier for source type '" + userToSync.getUserSourceType() + "', bypassing user sync");
            return;
        } else if (!userSupplier.getUserSupplierSettings().isEnabled()) {
            throw new ServerAuthenticationFailure("User source type is '" + userToSync.getUserSourceType() +"' but supplier '" + userToSync.getUserSourceType() + "' is disabled.");
        } else if (!userSupplier.canSyncOnDemand()) {
            return;
        } else if (!userSupplier.getUserSupplierSettings().isOnDemandUsersSyncEnabled()) {
            logger.warn("User source type is '" + userToSync.getUserSourceType() + "' but sync on demand is explicitly disabled.");
            return;
        }

        // The returned messages are discarded. A user found missing or unauthorized is handled by
        // the configured actions without failing this call.
        explicitOnDemandSyncSingleUserInternal(userToSync, userSupplier);
    }

    /**
     * Syncs one user whose supplier the caller has already checked. The asserts restate those
     * preconditions and are evaluated only when assertions are enabled.
     */
    private InfoMessage.InfoMessages explicitOnDemandSyncSingleUserInternal(DkuUser userToSync, UserSupplier userSupplier) throws ServerAuthenticationFailure {
        assert userSupplier != null;
        assert userSupplier.getUserSupplierSettings().isEnabled();
        assert userSupplier.canSyncOnDemand();
        assert userSupplier.getUserSupplierSettings().isOnDemandUsersSyncEnabled();
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        try {
            //We generate a user identity made of the local login and nothing else.
            UserIdentity identityToSync = new UserIdentity(null, userToSync.getLogin());

            UserAttributes userAttributes = userSupplier.getUserAttributes(identityToSync);
            logger.infoV("Supplier for user type '%s' retrieved some user attributes %s", userSupplier.getUserSupplierSettings().getUserSourceType(), userAttributes);

            Set<String> authorizedGroups = userSupplier.getUserSupplierSettings().getAuthorizedGroups();
            // Uses the supplier's authorized groups, which may differ from the authenticator's set
            // checked at login.
            if (!authorizedGroups.isEmpty() && Collections.disjoint(authorizedGroups, userAttributes.sourceGroupNames)) {
                logger.warnV("User %s is not authorized anymore by authorized groups (%s)", userToSync.getLogin(), JSON.json(authorizedGroups));
                // Only DISABLE_USER and WARN act. Any other value leaves the user untouched and
                // adds no message.
                switch (authSyncSettings.notInAuthorizedGroupsAction) {
                    case DISABLE_USER:
                        infoMessages.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_AUTHORIZED_ANYMORE, "User '%s' not authorized anymore by authorized groups, disabling it", userToSync.getLogin());
                        // Disabling commits in its own write transaction before the audit event is
                        // emitted.
                        disableDkuUser(userToSync.getLogin(), "not authorized anymore during on-demand resync");
                        auditTrailService.generic("security-admin-user-disable")
                                .with("login", userToSync.getLogin())
                                .with("reason", "on-demand-sync-not-authorized-anymore").emit();
                        break;
                    case WARN:
                        infoMessages.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_AUTHORIZED_ANYMORE, "User '%s' not authorized anymore by authorized groups, not syncing it", userToSync.getLogin());
                        break;
                }
            } else {
                // syncLocalUser writes only when patchUser reports a change. The audit event is
                // emitted whether or not anything changed.
                syncLocalUser(userSupplier.getUserSupplierSettings(), userToSync.getLogin(), userAttributes, userSupplier.getDefaultProfile());
                auditTrailService.generic("security-admin-user-on-demand-sync-from-source")
                        .with("login", userToSync.getLogin()).emit();
            }
        } catch (UserNotFoundException e) {
            logger.warnV(e, "User %s does not exist anymore in source", userToSync.getLogin());
            // Same two actions as for the authorized-group case, driven here by missingUserAction.
            switch (authSyncSettings.missingUserAction) {
                case DISABLE_USER:
                    infoMessages.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_FOUND, "User '%s' does not exist anymore in source (%s), disabling it", userToSync.getLogin(), userSupplier.getUserSupplierSettings().getUserSourceType());
                    disableDkuUser(userToSync.getLogin(), "not found anymore in source during on-demand resync");
                    auditTrailService.generic("security-admin-user-disable")
                            .with("login", userToSync.getLogin())
                            .with("reason", "on-demand-sync-not-found-anymore").emit();
                    break;
                case WARN:
                    infoMessages.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_FOUND, "User '%s' does not exist anymore in source (%s), not syncing it", userToSync.getLogin(), userSupplier.getUserSupplierSettings().getUserSourceType());
                    break;
            }
        }
        return infoMessages;
    }

    /**
     * Returns the named user without checking any credentials, and only when no-login mode is on.
     * Both rejections throw the unchecked SecurityException rather than a checked authentication
     * failure.
     */
    public DkuUser authenticateWithNoLoginAuthMethod(boolean noLoginMode, String noLoginImpersonateUserName) throws ServerAuthenticationFailure {
        if (!noLoginMode) throw new SecurityException("No-login mode is disabled");
        DkuUser user = getUserWithCaseSensitivenessRule(noLoginImpersonateUserName);
        if (user == null) throw new SecurityException("Invalid impersonation user");
        return user;
    }

    /**
     * Re-reads the user inside a DSS write transaction and applies the supplier's attributes to
     * it. The update is committed only when patchUser changed something. The user is returned in
     * either case.
     */
    private DkuUser syncLocalUser(UserSupplierSettings userSupplierSettings,
                                  String userLogin, UserAttributes userAttributes, String defaultProfile) throws ServerAuthenticationFailure {
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            // Read inside the write transaction so that the patch and the update act on the record
            // as currently stored.
            DkuUser syncedUser = getUserWithCaseSensitivenessRule(userLogin);
            try {
                if (patchUser(syncedUser, userSupplierSettings, userAttributes, defaultProfile)) {
                    usersService.updateUser(syncedUser);
                    // When nothing changed, no commit happens and the transaction just closes on
                    // leaving the try.
                    t.commit(String.format("Sync local user '%s'", userLogin));
                }
                return syncedUser;
            } catch (LimitsStatusComputer.LicenseLimitException e) {
                logger.warnV(e, "Could not sync user '%s' with new profile %s due to quota limit: %s", userLogin, syncedUser.getUserProfile(), e.getMessage());
                // Quota errors from a profile change are rethrown as ServerAuthenticationFailure.
                // Login-time callers catch that type and move on to the next authenticator.
                throw new ServerAuthenticationFailure(String.format("Could not provision %s user '%s' due to quota limit", syncedUser.getUserProfile(), userLogin), e);
            } catch (IOException | CodedException e) {
                throw new ServerAuthenticationFailure("Could not sync local user", e);
            }
        }
    }

    /**
     * Disables the user in its own DSS write transaction. The reason text ends up only in the
     * commit message.
     */
    private void disableDkuUser(String userLogin, String reason) throws ServerAuthenticationFailure {
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            usersService.disableDkuUser(userLogin);
            t.commit(String.format("Disabled user '%s':  %s", userLogin, reason));
        } catch (LimitsStatusComputer.LicenseLimitException | CodedException | IOException e) {
            throw new ServerAuthenticationFailure("Could not disable user", e);
        }
    }

    /**
     * Mutates dkuUser in memory and returns true if any synced field changed; the caller persists
     * it. It also rewrites userAttributes.dkuGroupNames, which later steps read.
     */
    private boolean patchUser(DkuUser dkuUser, UserSupplierSettings userSupplierSettings, UserAttributes userAttributes, String defaultProfile) throws IOException {
        boolean modified = false;

        //Sync user attributes
        logger.infoV("Patching user '%s' with user attributes %s", dkuUser, userAttributes);
        if (!authSyncSettings.syncUserDisplayName) {
            logger.info("Syncing display name is not enabled");
        } else if (StringUtils.isNotEmpty(userAttributes.displayName)
                && !userAttributes.displayName.equals(dkuUser.getDisplayName())) {
            logger.infoV("Syncing user '%s' display name from '%s' to '%s'", dkuUser.getLogin(), dkuUser.getDisplayName(), userAttributes.displayName);
            dkuUser.setDisplayName(userAttributes.displayName);
            modified = true;
        } else {
            logger.infoV("No update required on user '%s' display name '%s'", dkuUser.getLogin(), dkuUser.getDisplayName());
        }

        if (!authSyncSettings.syncUserEmail) {
            logger.info("Syncing email is not enabled");
        } else if (StringUtils.isNotEmpty(userAttributes.email)
                && !userAttributes.email.equals(dkuUser.getEmail())) {
            logger.infoV("Syncing user '%s' email from '%s' to '%s'", dkuUser.getLogin(), dkuUser.getEmail(), userAttributes.email);
            dkuUser.setEmail(userAttributes.email);
            modified = true;
        } else {
            logger.infoV("No update required on user '%s' email '%s'", dkuUser.getLogin(), dkuUser.getEmail());
        }

        if (!authSyncSettings.syncUserGroups) {
            logger.info("Syncing user groups is not enabled");
            //In this case the user's current group membership is kept
            userAttributes.dkuGroupNames = new HashSet<>(dkuUser.getGroups());
        } else {
            List<? extends DkuGroup> allDkuGroups;
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                // Mapped groups are added to whatever dkuGroupNames already held, so names
                // supplied by the supplier are kept too.
                Set<String> dkuGroups = toDkuGroups(userAttributes, dkuUser.getUserSourceType());
                userAttributes.dkuGroupNames.addAll(dkuGroups);
                allDkuGroups = usersService.listGroups();
            }
            //Determine the DKU groups within the source with which the user is already in
            Set<String> groupsWithMapping = allDkuGroups.stream()
                    .filter(g -> g.getUserSourceType() == dkuUser.getUserSourceType())
                    .map(DkuGroup::getName).collect(Collectors.toSet());
            // Example: user groups {admins, eng} with eng tied to this source, and mapped groups
            // {ops}. Then userGroupsWithMapping is {eng}, which differs from {ops}, so eng is
            // removed, ops is added, and admins stays.
            Set<String> userGroupsWithMapping = dkuUser.getGroups().stream()
                    .filter(groupsWithMapping::contains).collect(Collectors.toSet());

            // Set equality, so a change in order alone never counts as a change.
            if (!userGroupsWithMapping.equals(userAttributes.dkuGroupNames)) {
                userGroupsWithMapping.forEach(dkuUser::removeGroupMembership);
                if (logger.isInfoEnabled())
                    logger.infoV("Syncing user '%s' groups with mapping from [%s] to [%s]",
                            dkuUser.getLogin(), String.join(",", userGroupsWithMapping), String.join(",", userAttributes.dkuGroupNames));
                userAttributes.dkuGroupNames.forEach(dkuUser::addGroupMembership);
                modified = true;
            } else {
                if (logger.isInfoEnabled())
                    logger.infoV("No update required on user '%s' groups with mapping '%s'", dkuUser.getLogin(), String.join(",", userGroupsWithMapping));
            }
        }

        // A null granted profile leaves the current profile as it is. Otherwise a different
        // profile replaces it.
        if (!authSyncSettings.syncUserProfile) {
            logger.info("Syncing user profile is not enabled");
        } else {
            String profile = getGrantedProfile(userSupplierSettings, userAttributes, defaultProfile);
            if (profile != null && !profile.equals(dkuUser.getUserProfile())) {
                logger.infoV("Syncing user '%s' profile from '%s' to '%s'", dkuUser.getLogin(), dkuUser.getUserProfile(), profile);
                dkuUser.setUserProfile(profile);
                modified = true;
            } else {
                logger.infoV("No update required on user '%s' profile '%s'", dkuUser.getLogin(), dkuUser.getUserProfile());
            }
        }

        return modified;
    }

    /**
     * Loads all groups and maps the user's source groups onto them. It opens no transaction
     * itself; patchUser calls it inside retrieveOrBeginRead.
     */
    public Set<String> toDkuGroups(UserAttributes userAttributes, UserSourceType userSourceType) throws IOException {
        return toDkuGroups(usersService.listGroups(), userAttributes, userSourceType);
    }

    /**
     * Keeps groups of the given source type whose external group names share at least one name
     * with the user's source groups. Example: group eng with external names {cn-eng, cn-dev} and
     * source groups {cn-dev} gives {eng}.
     */
    private static Set<String> toDkuGroups(List<? extends DkuGroup> dkuGroups, UserAttributes userAttributes, UserSourceType userSourceType) {
        return dkuGroups.stream()
                .filter(g -> g.getUserSourceType() == userSourceType)
                .filter(g -> {
                    Set<String> externalGroupNames = g.getExternalGroupNames();
                    // retainAll leaves only the shared names; the group qualifies when that
                    // intersection is not empty.
                    externalGroupNames.retainAll(userAttributes.sourceGroupNames);
                    return !externalGroupNames.isEmpty();
                })
                .map(DkuGroup::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Creates a foreign user from supplier attributes with mapped groups and the given profile. IO
     * and coded errors become ServerAuthenticationFailure, while license limit errors propagate
     * unchanged.
     */
    private DkuUser createUser(String login, UserAttributes userAttributes, UserSourceType userSourceType,
                               String grantedProfile) throws ServerAuthenticationFailure, LimitsStatusComputer.LicenseLimitException {
        try {
            if (!usersService.isValidLogin(login)) {
                // Thrown inside the try, so an invalid login is reported to the caller as a
                // ServerAuthenticationFailure carrying this message.
                throw new CodedException(SecurityCodes.ERR_SECURITY_CRUD_INVALID_SETTINGS, "Login is invalid or contains special characters");
            }

            // Copy user groups from the configured mapping of external groups to DKU groups
            userAttributes.dkuGroupNames.addAll(toDkuGroups(userAttributes, userSourceType));

            // Create dku user
            DkuUser provisionedUser = usersService.createForeignUser(null, userSourceType, login, StringUtils.isEmpty(userAttributes.displayName) ? login : userAttributes.displayName, userAttributes.email, userAttributes.dkuGroupNames, grantedProfile, Collections.emptyMap());
            logger.infoV("Authenticator for user type '%s' provisioned user %s", userSourceType, provisionedUser);
            return provisionedUser;
        } catch (IOException | CodedException e) {
            throw new ServerAuthenticationFailure(e.getMessage(), e);
        }
    }

    /**
     * Chooses a profile in three steps: one granted by the group-to-profile mappings and licensed,
     * else the supplier's default if licensed, else the license's fallback profile.
     */
    private String getGrantedProfile(UserSupplierSettings userSupplierSettings, UserAttributes userAttributes, String defaultProfile) {
        Set<String> profilesGranted;
        LimitsStatusComputer.LicenseLimitsStatus ls;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            // Mappings with an empty group or empty profile are dropped with a warning. For a
            // repeated group the later entry wins.
            Map<String, String> profileMappings = userSupplierSettings.getProfileMappings().stream()
                    .filter(groupProfile -> {
                        if (StringUtils.isEmpty(groupProfile.group)) {
                            logger.warnV("One group to profile mapping for supplier '%s' has an empty group, rule is ignored", userSupplierSettings.getUserSourceType());
                            return false;
                        } else if (StringUtils.isEmpty(groupProfile.profile)) {
                            logger.warnV("One group to profile mapping for supplier '%s' has an empty profile, rule is ignored", userSupplierSettings.getUserSourceType());
                            return false;
                        } else {
                            return true;
                        }
                    })
                    .collect(Collectors.toMap(GroupProfile::getGroup, GroupProfile::getProfile, (existing, newest) -> {
                        logger.warnV("Duplicate group \u00e2\u0086\u0092 profile mapping for %s user supplier", userSupplierSettings.getUserSourceType());
                        return newest;
                    }));
            // Profiles reached through any of the user's source groups. Source groups without a
            // mapping contribute nothing.
            profilesGranted = userAttributes.sourceGroupNames.stream().map(profileMappings::get).filter(Objects::nonNull).collect(Collectors.toSet());
            ls = licenseEnforcementService.getLimitsStatus();
        }

        //Return the first licensed profile granted by the mappings
        for (LimitsStatusComputer.LicensedProfile licensedProfile : ls.licensedProfiles.values()) {
            if (profilesGranted.contains(licensedProfile.profile)) {
                return licensedProfile.profile;
            }
        }
        //Return the default profile that was configured for this supplier if it is licensed
        if (StringUtils.isNotEmpty(defaultProfile)) {
            for (LimitsStatusComputer.LicensedProfile licensedProfile : ls.licensedProfiles.values()) {
                if (defaultProfile.equals(licensedProfile.profile)) {
                    return licensedProfile.profile;
                }
            }
        }
        // Warns only when mappings granted profiles but none of them was licensed and no licensed
        // default was found.
        if (!profilesGranted.isEmpty()) {
            logger.warn("Did not find granted profile: " + JSON.json(profilesGranted));
        }
        return ls.fallbackProfile;
    }

    /**
     * Re-reads an existing user's attributes from its supplier at login and enforces the
     * supplier's authorized groups. It writes the attributes only when auto-sync at login is on,
     * and returns whether it synced; the caller ignores that value.
     */
    private boolean readAttributesAndSyncAtLoginTime(UserIdentity userIdentity, DkuUser dkuUser)
            throws ServerAuthenticationFailure, UserNotFoundException, UserNotInAuthorizedGroupsException {
        UserSupplier userSupplier = userSuppliers.get(dkuUser.getUserSourceType());
        // With no supplier registered for this source, the login proceeds with the user as stored.
        if (userSupplier == null) {
            logger.debug("Did not find a user supplier for source type '" + dkuUser.getUserSourceType() + "', bypassing user sync");
            return false;
        }
        if (!userSupplier.getUserSupplierSettings().isEnabled()) {
            // A disabled supplier blocks this user's login. In authenticateWithPassword this
            // failure is caught and the next authenticator is tried.
            throw new ServerAuthenticationFailure("User source type is '" + dkuUser.getUserSourceType() +"' but supplier '" + dkuUser.getUserSourceType() + "' is disabled.");
        }

        UserAttributes userAttributes;
        try {
            userAttributes = userSupplier.getUserAttributes(userIdentity);
        } catch (UserNotFoundException e) {
            // The missing-user action runs first, then the exception is rethrown so the login
            // fails.
            applyMissingUserAction(dkuUser, userSupplier.getUserSupplierSettings().getUserSourceType());
            throw e;
        }

        logger.infoV("Supplier for user type '%s' retrieved some user attributes %s", userSupplier.getUserSupplierSettings().getUserSourceType(), userAttributes);
        Set<String> authorizedGroups = userSupplier.getUserSupplierSettings().getAuthorizedGroups();
        if (!authorizedGroups.isEmpty() && Collections.disjoint(authorizedGroups, userAttributes.sourceGroupNames)) {
            // The configured action runs before the exception, so a DISABLE_USER setting takes
            // effect even though the login is refused.
            applyNotInAuthorizedGroupsAction(dkuUser);
            throw new UserNotInAuthorizedGroupsException(String.format("none of the user groups (%s) is within authorized groups (%s)", String.join(", ", userIdentity.groupNames), String.join(", ", authorizedGroups)));
        }
        // With auto-sync off, the presence and group checks above still run but no attribute is
        // written.
        if (userSupplier.getUserSupplierSettings().isUsersAutoSyncAtLoginTimeEnabled()) {
            DkuUser syncedUser = syncLocalUser(userSupplier.getUserSupplierSettings(), dkuUser.getLogin(),
                    userAttributes, userSupplier.getDefaultProfile());
            logger.infoV("Supplier for user type '%s' synced user %s", userSupplier.getUserSupplierSettings().getUserSourceType(), syncedUser);
            return true;
        }
        return false;
    }

    /**
     * Runs the configured reaction for a user no longer found in its source. Only DISABLE_USER and
     * WARN do anything.
     */
    private void applyMissingUserAction(DkuUser dkuUser, UserSourceType userSourceType) throws ServerAuthenticationFailure {
        switch (authSyncSettings.missingUserAction) {
            case DISABLE_USER:
                logger.warnV("User '%s' does not exist anymore in source (%s), disabling it", dkuUser.getLogin(), userSourceType);
                disableDkuUser(dkuUser.getLogin(), "not found anymore in source during login time resync");
                auditTrailService.generic("security-admin-user-disable")
                        .with("login", dkuUser.getLogin())
                        .with("reason", "login-time-sync-not-found-anymore").emit();
                break;
            case WARN:
                logger.warnV("User '%s' does not exist anymore in source (%s), not syncing it", dkuUser.getLogin(), userSourceType);
                break;
        }
    }

    /**
     * Runs the configured reaction for a user outside the authorized groups. DISABLE_USER also
     * records an audit event; WARN only logs.
     */
    private void applyNotInAuthorizedGroupsAction(DkuUser dkuUser) throws ServerAuthenticationFailure {
        switch (authSyncSettings.notInAuthorizedGroupsAction) {
            case DISABLE_USER:
                logger.warnV("User '%s' not authorized anymore by authorized groups, disabling it", dkuUser.getLogin());
                disableDkuUser(dkuUser.getLogin(), "not authorized anymore during login time resync");
                auditTrailService.generic("security-admin-user-disable")
                        .with("login", dkuUser.getLogin())
                        .with("reason", "login-time-sync-not-authorized-anymore").emit();
                break;
            case WARN:
                logger.warnV("User '%s' not authorized anymore by authorized groups, not syncing it", dkuUser.getLogin());
                break;
        }
    }

    /**
     * Finds the first enabled supplier, in configured order, that allows provisioning at login and
     * can return the user's attributes. It creates the user in that supplier's own write
     * transaction.
     */
    private DkuUser readAttributesAndProvisionAtLoginTime(UserIdentity userIdentity)
            throws UserNotFoundException, LimitsStatusComputer.LicenseLimitException {
        logger.info("User does not exist yet, finding a supplier that is able to provision the user");

        // An identity of type LOCAL_NO_AUTH may be provisioned by a supplier of any source type;
        // any other identity only by the supplier of its own type.
        List<UserSupplier> provisioningUserSuppliers = userSuppliers.values().stream()
            .filter(u -> u.getUserSupplierSettings().isEnabled())
            .filter(supplier -> userIdentity.sourceType == UserSourceType.LOCAL_NO_AUTH || supplier.getUserSupplierSettings().getUserSourceType() == userIdentity.sourceType)
            .filter(supplier -> supplier.getUserSupplierSettings().isUsersAutoProvisioningAtLoginTimeEnabled())
            .sorted(Comparator.comparingInt(supplier -> supplier.getUserSupplierSettings().getOrder()))
            .collect(Collectors.toList());
        for (UserSupplier userSupplier : provisioningUserSuppliers) {
            try {
                UserAttributes userAttributes = userSupplier.getUserAttributes(userIdentity);
                // The login from the authenticated identity overrides whatever login the supplier
                // returned.
                userAttributes.login = userIdentity.login;
                try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                    // A user outside the supplier's authorized groups is raised as
                    // UserNotFoundException, so the next supplier gets a chance. A license limit
                    // error leaves the loop and this method at once.
                    DkuUser dkuUser = provisionUserAttributes(userAttributes, userSupplier);
                    // The commit happens only after creation succeeds. A failure leaves the try
                    // without committing, and the next supplier starts a fresh transaction.
                    t.commit(String.format("Imported a '%s' new user: %s", userSupplier.getUserSupplierSettings().getUserSourceType(), dkuUser.getLogin()));
                    return dkuUser;
                }
            } catch (UserNotFoundException e) {
                logger.infoV("Supplier for user type '%s' could not find user %s. Reason: %s", userSupplier.getUserSupplierSettings().getUserSourceType(), userIdentity.login, e.getMessage());
            } catch (IOException | ServerAuthenticationFailure e) {
                logger.warnV(e, "Supplier for user type '%s' could not provision user %s", userSupplier.getUserSupplierSettings().getUserSourceType(), userIdentity.login);
            }
        }
        logger.infoV("No supplier was able to provision user '%s'", userIdentity.login);
        // Thrown after every candidate failed, or when none qualified. In authenticateWithPassword
        // this lets the loop try another authenticator.
        throw new UserNotFoundException("Unknown user '" + userIdentity.login + "'");
    }

    /**
     * Checks authorized groups and then creates the user with the granted profile. It neither
     * opens nor commits a transaction, so the caller must already hold a write transaction.
     */
    private DkuUser provisionUserAttributes(UserAttributes userAttributes, UserSupplier userSupplier) throws ServerAuthenticationFailure, UserNotFoundException, LimitsStatusComputer.LicenseLimitException {
        logger.infoV("Supplier for user type '%s' retrieved some user attributes %s", userSupplier.getUserSupplierSettings().getUserSourceType(), userAttributes);
        Set<String> authorizedGroups = userSupplier.getUserSupplierSettings().getAuthorizedGroups();
        if (!authorizedGroups.isEmpty() && Collections.disjoint(authorizedGroups, userAttributes.sourceGroupNames)) {
            throw new UserNotFoundException(String.format("none of the user groups (%s) is within authorized groups (%s)", String.join(", ", userAttributes.sourceGroupNames), String.join(", ", authorizedGroups)));
        } else {
            //If we're here then we're going to create a user on the instance
            String grantedProfile = getGrantedProfile(userSupplier.getUserSupplierSettings(), userAttributes, userSupplier.getDefaultProfile());
            return createUser(userAttributes.login, userAttributes, userSupplier.getUserSupplierSettings().getUserSourceType(), grantedProfile);
        }
    }

    /**
     * Returns null for an unknown login. An IOException from the lookup becomes
     * ServerAuthenticationFailure.
     */
    public DkuUser getUserWithCaseSensitivenessRule(String inputLogin) throws ServerAuthenticationFailure {
        DkuUser dkuUser;
        try {
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                dkuUser = usersService.getUserWithCaseSensitiveRule(inputLogin);
            }
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Could not fetch user", e);
        }
        return dkuUser;
    }

    /**
     * Enum names of the source types whose suppliers are enabled, can sync on demand, and allow
     * on-demand sync.
     */
    public Set<String> getOnDemandSyncableSourceTypes() {
        return userSuppliers.values().stream()
                .filter(userSupplier -> userSupplier.getUserSupplierSettings().isEnabled())
                .filter(UserSupplier::canSyncOnDemand)
                .filter(userSupplier -> userSupplier.getUserSupplierSettings().isOnDemandUsersSyncEnabled())
                .map(userSupplier -> userSupplier.getUserSupplierSettings().getUserSourceType().name())
                .collect(Collectors.toSet());
    }

    /**
     * Collapses authentication errors into three fixed texts, with "Login failure" for anything
     * else, so messages shown to users reveal no details.
     */
    public static String getDesensitizedMessageForUserAuthenticationException(Exception e) {
        if (e instanceof UserNotFoundException) {
            return "User not found";
        } else if (e instanceof UserDisabledException) {
            return "User is disabled";
        } else if (e instanceof UnauthorizedException) {
            return "User is not allowed to login";
        } else {
            return "Login failure";
        }
    }

    /**
     * Same mapping as the message variant, but returns new exceptions that carry only the fixed
     * text and no cause.
     */
    public static Exception getDesensitizedExceptionForUserAuthenticationException(Exception e) {
        if (e instanceof UserNotFoundException) {
            return new UserNotFoundException("User not found");
        } else if (e instanceof UserDisabledException) {
            return new UserDisabledException("User is disabled");
        } else if (e instanceof UnauthorizedException) {
            return new UnauthorizedException("User is not allowed to login", "unauthorized");
        } else {
            return new ServerAuthenticationFailure("Login failure");
        }

    }

    /**
     * Lists a source's users with the groups and profile each would get, and compares each against
     * the local users. Users and groups are read once in a single read transaction and reused for
     * every fetched user.
     */
    public FetchedUsersResponse fetchUsers(UserSourceType userSourceType, UserQueryFilter filter) throws ServerAuthenticationFailure {
        UserSupplier userSupplier = userSuppliers.get(userSourceType);
        if (!userSupplier.canFetchUsers()) throw new ServerAuthenticationFailure("Trying to fetch users from incompatible supplier");
        final Map<String, DkuUser> dkuUsers;
        final List<? extends DkuGroup> dkuGroups;
        try (Transaction t = transactionService.beginRead()) {
            dkuUsers = usersService.listUsers().stream().collect(Collectors.toMap(DkuUser::getLogin, u -> u));
            dkuGroups = usersService.listGroups();
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Could not fetch existing users;");
        }
        Set<ExternalUser> externalUsers = userSupplier.fetchUsers(filter).stream()
                .map(userAttributes -> {
                    // Remapping runs before the lookup, so the status compares the remapped login
                    // against local logins.
                    userAttributes.login = remapProvidedLogin(userAttributes.login, userSupplier.getUserSupplierSettings().getUserRemappingRules());
                    userAttributes.dkuGroupNames = toDkuGroups(dkuGroups, userAttributes, userSourceType);
                    String profile = getGrantedProfile(userSupplier.getUserSupplierSettings(), userAttributes, userSupplier.getDefaultProfile());
                    ExternalUser.Status status;
                    // Example: an unknown login gives NOT_PROVISIONED. A login owned by another
                    // source type gives SOURCE_CONFLICT. A same-source login gives SYNCED or
                    // UNSYNCED according to isSynced.
                    if (!dkuUsers.containsKey(userAttributes.login)) {
                        status = ExternalUser.Status.NOT_PROVISIONED;
                    } else {
                        DkuUser dkuUser = dkuUsers.get(userAttributes.login);
                        if (dkuUser.getUserSourceType() == userSourceType) {
                            status = isSynced(userSupplier, userAttributes, dkuUser) ? ExternalUser.Status.SYNCED : ExternalUser.Status.UNSYNCED;
                        } else {
                            status = ExternalUser.Status.SOURCE_CONFLICT;
                        }
                    }
                    return new ExternalUser(userAttributes, status, profile);
                })
                .collect(Collectors.toSet());
        // The filter reports which of its criteria went unused, and they are passed back with the
        // users.
        return new FetchedUsersResponse(externalUsers, filter.getUnusedFilters());
    }

    private String remapProvidedLogin(String inputLogin, List<UserRemappingRule> userRemappingRules) {
        if (StringUtils.isEmpty(inputLogin)) return inputLogin;
        for (UserRemappingRule rule : userRemappingRules) {
            Pattern p = Pattern.compile(rule.ruleFrom.trim());
            final Matcher m = p.matcher(inputLogin);
            // matches() needs the whole login to match, so a pattern that would match only part of
            // it does not apply.
            if (m.matches()) {
                return m.replaceFirst(rule.ruleTo.trim());
            }
        }
        return inputLogin;
    }

    /**
     * Compares only the fields whose sync is enabled. Groups are compared across all of the user's
     * groups, not only those of this source.
     */
    private boolean isSynced(UserSupplier userSupplier, UserAttributes u, DkuUser existingUser) {
        boolean isSynced = true;
        if (authSyncSettings.syncUserEmail) {
            isSynced &= Objects.equals(existingUser.getEmail(), u.email);
        }
        if (authSyncSettings.syncUserDisplayName) {
            isSynced &= Objects.equals(existingUser.getDisplayName(), u.displayName);
        }
        if (authSyncSettings.syncUserGroups) {
            // isEqualCollection ignores order but counts each element, so any extra local group
            // makes the user UNSYNCED.
            isSynced &= CollectionUtils.isEqualCollection(existingUser.getGroups(), u.dkuGroupNames);
        }
        if (authSyncSettings.syncUserProfile) {
            String profile = getGrantedProfile(userSupplier.getUserSupplierSettings(), u, userSupplier.getDefaultProfile());
            isSynced &= profile.equals(existingUser.getUserProfile());
        }
        return isSynced;
    }

    /**
     * Returns the source's group names in natural sorted order.
     */
    public List<String> fetchGroups(UserSourceType userSourceType) throws ServerAuthenticationFailure {
        UserSupplier userSupplier = userSuppliers.get(userSourceType);
        if (!userSupplier.canFetchGroups()) throw new ServerAuthenticationFailure("Trying to fetch groups from incompatible supplier");

        return userSupplier.fetchGroups().stream()
                .sorted()
                .collect(Collectors.toList());
    }
    /**
     * Provisions a batch of supplier users inside one DSS write transaction. Each user's failure
     * becomes a warning, and the batch is committed once at the end. Audit events are emitted only
     * after that commit.
     */
    public InfoMessage.InfoMessages provisionUsers(UserSourceType userSourceType, Set<UserAttributes> users) throws InterruptedException {
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        UserSupplier userSupplier = userSuppliers.get(userSourceType);

        if (!userSupplier.getUserSupplierSettings().isOnDemandUsersProvisioningEnabled()) {
            // When on-demand provisioning is off, the result is this error alone and no user is
            // created.
            infoMessages.withError(SecurityCodes.ERR_SECURITY_SUPPLIER_PROVISIONING_FAILED, "On-demand provisioning is not enabled for this user supplier in the settings of your instance");
        } else {
            try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                int count = 0;
                List<AuditTrailService.EmittableAuditObj> auditLogs = new ArrayList<>();
                // The progress target is the batch size and advances once per user, including
                // failed ones.
                FutureProgress.pushState("Provisioning users", users.size(), FutureProgressState.StateUnit.RECORDS);
                for (UserAttributes user : users) {
                    try {
                        // Each user is created under the login in the attributes as received; no
                        // remapping is applied here.
                        provisionUserAttributes(user, userSupplier);
                        auditLogs.add(auditTrailService.generic("security-admin-user-on-demand-provisioning-from-source")
                                .with("login", user.login));
                        count++;
                    } catch (UserNotFoundException e) {
                        logger.errorV(e, "Supplier for user type '%s' could not authorize user %s. Reason: %s", userSupplier.getUserSupplierSettings().getUserSourceType(), user.login, e.getMessage());
                        infoMessages.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_PROVISIONING_FAILED, "Supplier for user type '%s' could not authorize user %s. Reason: %s", userSupplier.getUserSupplierSettings().getUserSourceType(), user.login, e.getMessage());
                    } catch (Exception e) {
                        logger.errorV(e, "Supplier for user type '%s' could not provision user %s. Reason: %s", userSupplier.getUserSupplierSettings().getUserSourceType(), user.login, e.getMessage());
                        infoMessages.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_PROVISIONING_FAILED, "Supplier for user type '%s' could not provision user %s. Reason: %s", userSupplier.getUserSupplierSettings().getUserSourceType(), user, e.getMessage());
                    }
                    FutureProgress.incrementState(1);
                }
                // The commit runs even when count is zero. The message records how many of the
                // batch succeeded, for example "Imported 8/10".
                t.commit(String.format("Imported %d/%d new users of source type '%s'", count, users.size(), userSourceType));
                // Audit events are emitted after the commit, so an IOException from the commit
                // skips them.
                auditLogs.forEach(AuditTrailService.EmittableAuditObj::emit);
                infoMessages.withInfoV(SecurityCodes.INFO_SECURITY_SUPPLIER_PROVISIONING_SUMMARY, "Imported %d/%d new users of source type '%s'", count, users.size(), userSourceType);
            } catch (IOException e) {
                logger.errorV(e, "Could not provision users. Reason: %s", e.getMessage());
                infoMessages.withFatal(SecurityCodes.ERR_SECURITY_SUPPLIER_PROVISIONING_FAILED, String.format("Could not provision users of type '%s'. Reason: %s", userSupplier.getUserSupplierSettings().getUserSourceType(), e.getMessage()));
            } catch (InterruptedException e) {
                logger.warn("Users were not provisioned. Reason: Operation was aborted by user");
                // The interruption is rethrown without a commit, so users created so far in this
                // batch are not committed.
                throw e;
            }
        }
        return infoMessages;
    }
}
