/*
 * Base type for a configured data connection: it holds the settings every connection type shares
 * (write and managed-object flags, usage and detail-readability rules, proxy choice, indexing
 * options) and leaves type-specific storage, testing and credential lookup to subclasses. Secret
 * handling runs in two layers: encryptFields and decryptFields first call the subclass hook for
 * its own fields, then process each secret entry of the property list that
 * getDkuPropertiesInternal returns. getFullyResolvedCredentials tries a test override first, then
 * a remote fetch when CredentialsRemoteFetchConfigurationProvider names another process, and
 * otherwise decrypts in place and delegates to the subclass. isFreelyUsableBy and
 * detailsReadableBy apply the access rules to an AuthCtx, and a null context is let through.
 */
package com.daltetra.dip.connections;

import com.daltetra.common.server.APIError;
import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.connections.ConnectionWithBasicCredential.CredentialResolutionContext;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DKUSecurityRuntimeException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Subclasses supply getType, the local encrypt and decrypt hooks, the property list, credential
 * resolution, variable expansion and connection testing; the rest has defaults that subclasses may
 * override.
 */
@UIModel
public abstract class DSSConnection implements CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetcher {
    /**
     * Setting key controlling whether connection credentials are hidden when single-user security is in use.
     */
    public static final String SECURE_CREDENTIALS_IN_SINGLE_USER_SECURITY = "security.hideConnectionsInSingleUserSecurity";

    public String name;
    public String type;
    public VersionTag creationTag;
    public String description;

    /**
     * Owner of the personal connection.
     */
    public String owner;

    /**
     * getType() is a subclass override called from this constructor, so it runs before the
     * subclass's own field initializers; the value it returns is stored in type.
     */
    public DSSConnection() {
        this.type = getType();
    }

    /**
     * The subclass hook runs first, then every property flagged secret is replaced by its
     * encrypted form, with a secret-access context built from the auth context, the connection's
     * type and name, and the property name; the service method's name says it skips values that
     * are already encrypted or empty.
     */
    public final void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        encryptLocalFields(authCtx, cryptoService, securitySettings);
        getDkuPropertiesInternal().forEach( cdp -> {
            if(cdp.secret) {
                cdp.value = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field(cdp.name).build(), cdp.value);
            }
        });
    }

    protected abstract void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings);

    /**
     * A null context is replaced by an empty one; getDkuProperties is called only for its side
     * effect of decrypting the secret properties in place, and its returned list is dropped.
     */
    public final void decryptFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        ctx = normalizeResolutionContext(ctx);
        decryptLocalFields(ctx, cryptoService);
        getDkuProperties(ctx);
    }

    protected abstract void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService);

    public boolean allowWrite = true;
    public boolean allowManagedDatasets = true;
    public boolean allowManagedFolders = true;
    public boolean allowKnowledgeBanks = true;
    public boolean useGlobalProxy = true;
    /**
     * Defaults to 0 because it is an int field with no initializer.
     */
    public int maxActivities;
    public JsonObject customFields = new JsonObject();

    public enum CredentialsMode {
        GLOBAL,    // Credentials from connection settings
        PER_USER;  // Credentials from user properties
    }

    /**
     * GLOBAL unless the stored configuration sets another mode.
     */
    public CredentialsMode credentialsMode = CredentialsMode.GLOBAL;

    public String customBasicConnectionCredentialProviderClass;
    /**
     * Starts as an empty list rather than null, so code can iterate it without a null check.
     */
    public List<CustomDatabaseProperty> customBasicConnectionCredentialProviderParams = new ArrayList<>();

    @JSON.FileTransient
    public ConnectionMetadataDAO.ConnectionMetadataWithState indexingMetadata;

    /**
     * Marked with the Java transient keyword, so the field is not part of Java serialization;
     * forceLocalResolution() returns it as is.
     */
    public transient boolean forceLocalResolution;

    /**
     * When non-null, getFullyResolvedCredentials parses this object into the requested class and
     * returns it without any remote or local resolution.
     */
    @JSON.FileTransient
    public JsonObject forceResolvedCredentials_forTests;
    public DaltetraCloudConnectionAccessRestriction daltetraCloudAccessRestriction;

    public static enum DaltetraCloudConnectionAccessRestriction {
        NO_CHANGES
    }

    /**
     * Takes the connection and its parameter list through setters, then builds a basic credential
     * for a given auth context; getCredential may throw any exception.
     */
    public interface BasicConnectionCredentialProvider {
        public void setConnection(DSSConnection connection);
        public void setParams(List<CustomDatabaseProperty> params);
        public ICredentialsService.BasicCredential getCredential(AuthCtx authCtx) throws Exception;
    }

    public abstract static class DkuConnectionParams {
        /**
         * Linear scan that returns the first property whose name matches; StringUtils.equals is
         * null-safe, so a null key matches a property with a null name, and null is returned when
         * nothing matches.
         */
        public static CustomDatabaseProperty getDkuProperty(String key, List<CustomDatabaseProperty> dkuProperties) {
            for(CustomDatabaseProperty kv: dkuProperties) {
                if(StringUtils.equals(key, kv.name)) {
                    return kv;
                }
            }
            return null;
        }

        public void encryptProperties(DSSConnection connection, List<CustomDatabaseProperty> properties, PasswordEncryptionService cryptoService, AuthCtx authCtx) {
            CustomDatabaseProperty.encryptList(authCtx, connection, properties, cryptoService);
        }

        public void decryptProperties(DSSConnection connection, CredentialResolutionContext ctx, List<CustomDatabaseProperty> properties, PasswordEncryptionService cryptoService) {
            CustomDatabaseProperty.decryptList(connection, ctx, properties, cryptoService);
        }

        public void decryptProperties(DSSConnection connection, AuthCtx authCtx, List<CustomDatabaseProperty> properties, PasswordEncryptionService cryptoService) {
           // The auth-context overload wraps it in a resolution context with a null second
           // argument and reuses the context-based version.
           decryptProperties(connection, new CredentialResolutionContext(authCtx, null), properties, cryptoService);
        }
    }

    /**
     * For callers whose signatures only allow IOException: a SQLException from resolution is
     * wrapped in an IOException, while DKUSecurityException passes through unchanged.
     */
    public <T> T getFullyResolvedCredentials_fsLike(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException {
        try {
            return getFullyResolvedCredentials(ctx, clazz);
        } catch (SQLException e) {
            throw new IOException("Failed to get credentials", e);
        }
    }

    /**
     * The mirror of the filesystem variant: an IOException is wrapped in a SQLException so
     * SQL-style callers only see SQL and security exceptions.
     */
    public <T> T getFullyResolvedCredentials_sqlLike(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, SQLException {
        try {
            return getFullyResolvedCredentials(ctx, clazz);
        } catch (IOException e) {
            throw new SQLException("Failed to get credentials", e);
        }
    }

    @Override
    public boolean forceLocalResolution() {
        return forceLocalResolution;
    }

    @Override
    public boolean mustResolveOnBackend() {
        // Reads the raw property list without decrypting it; only an exact
        // "force.resolveOnBackend" name with the value "true" in any case (for example "TRUE")
        // turns this on, and "yes" or "1" do not.
        for(CustomDatabaseProperty p : getDkuPropertiesInternal()) {
            if("force.resolveOnBackend".equals(p.name) && "true".equalsIgnoreCase(p.value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mustResolveOnDSSHost() {
        // Not supported for now
        return false;
    }

    /**
     * Resolution order is the test override, then a remote fetch, then local decryption; ctx is
     * read directly on the remote path, so it must be non-null there.
     */
    public <T> T getFullyResolvedCredentials(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        if(forceResolvedCredentials_forTests != null) {
            return JSON.parse(forceResolvedCredentials_forTests, clazz);
        }

        // A null result means no remote process is configured for this connection, and credentials
        // are resolved in this process.
        MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(this);
        if (rmiTo != null) {
            String userString = ctx.authCtx == null ? "n/a" : ctx.authCtx.getIdentifier();
            logger.infoV("Fetching credentials of connection '%s' for user '%s' on %s from %s", name, userString, rmiTo, ApplicationConfigurator.getProcessType());
            var fetchInfo = new CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo(rmiTo);
            try {
                // Form data is passed as alternating key and value arguments, and the connection
                // name goes last so the remote side can find the connection.
                T creds = CredentialsRemoteFetchConfigurationProvider.getFromRemote(fetchInfo, "/connections/get-fully-resolved-credentials", clazz,
                    "projectKey", ctx.projectKey, "useTokenCache", ctx.useTokenCache, "secretVisibility", ctx.secretVisibility, "name", name);
                logger.infoV("Fetched credentials of connection '%s' for user '%s'", name, userString);
                return creds;
            } catch (APIError.APIErrorException e) {
                // Only a remote error whose message contains "does not have credentials" becomes a
                // coded security exception carrying the connection's display name, the
                // impersonated user and whether that user matches the parent; any other API error
                // is rethrown as it is.
                if (e.getMessage().contains("does not have credentials")) {
                    String impersonatedUser = ctx.authCtx == null ? "n/a" : ctx.authCtx.getDSSUserForImpersonation();
                    throw new DKUSecurityRuntimeException("User '" + impersonatedUser + "' does not have credentials for connection '" + name + "' to access " + type).withCode(ConnectionCodes.ERR_CONNECTION_NO_CREDENTIALS)
                        .withPayload("connectionName", getNameForCredentials())
                        .withPayload("user", impersonatedUser)
                        .withPayload("sameUser", ctx.authCtx != null && ctx.authCtx.isUserSameAsParent());
                }
                throw e;
            }
        } else {
            // Local path: the connection's own fields and secret properties are decrypted in place
            // on this object before the subclass builds the credential object.
            decryptFields(ctx, getPasswordEncryptionService());
            return getFullyResolvedCredentials_internal(ctx, clazz);
        }
    }

    /**
     * Adds the {@link #name} connection parameter to a request
     */
    public <X> X getFromRemote(MainLoggingConfigurator.ProcessType rmiTo, String callPath, Class<X> clazz, Object... formData) throws IOException {
        // The copy keeps the caller's array untouched; for example, formData ["projectKey", "P1"]
        // becomes ["projectKey", "P1", "name", <this name>].
        Object[] formDataWithName = Arrays.copyOf(formData, formData.length + 2);
        formDataWithName[formData.length] = "name";
        formDataWithName[formData.length + 1] = name;
        return CredentialsRemoteFetchConfigurationProvider.getFromRemote(new CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo(rmiTo), callPath, clazz, formDataWithName);
    }

    /** Override this to implement the fetch of actual credentials */
    protected abstract <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException;

    public abstract String getType();

    /**
     * Expands the variables in the connection, at the lowest possible level of the DAO.
     * In effect, this will expand *global* variables in the connection configuration.
     */
    public abstract void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc);

    public enum ConnectionUsableBy {
        NONE,
        ALL,
        ALLOWED
    }

    /**
     * By default everyone may use the connection; allowedGroups only matters when usableBy is
     * ALLOWED.
     */
    public ConnectionUsableBy usableBy = ConnectionUsableBy.ALL;
    public List<String> allowedGroups = new ArrayList<>();

    /** Readability of the connection details */
    public enum DetailsReadableBy {
        /** Only admins */
        NONE,
        /** Everyone */
        ALL,
        /** Only allowed groups */
        ALLOWED
    }

    public static class DetailsReadability {
        /**
         * Details are readable by admins only unless this is changed.
         */
        public DetailsReadableBy readableBy = DetailsReadableBy.NONE;
        public List<String> allowedGroups = new ArrayList<String>();
    }

    /** Who can read the connection details */
    public DetailsReadability detailsReadability = new DetailsReadability();

    public String associatedAlationDatasource;

    public static class ConnectionIndexingSettings {
        public boolean indexIndices;
        public boolean indexForeignKeys;
        public boolean indexSystemTables;
    }

    public ConnectionIndexingSettings indexingSettings = new ConnectionIndexingSettings();

    /** The type of the associated managed datasets */
    public String getMainManagedDatasetType() {
        return this.getType();
    }

    /** The name to use in UI dialogs to identify this connection. Defaults to the name of the connection */
    public String getNameForCredentials() {
        return name;
    }

    /**
     * Whether this DSS connection works like a filesystem.
     */
    public boolean isFSLike() {
        return false;
    }

    public boolean isFS() {
        return false;
    }

    /** Whether this DSS connection is a proper SQL */
    public boolean isProperSQL() {
        return false;
    }

    public @NonNull ProxySettings getProxySettings() {
        // A fresh empty ProxySettings is built on each call when the global proxy is turned off,
        // and the method never returns null.
        return useGlobalProxy ? ApplicationConfigurator.getProxySettings() : new ProxySettings();
    }

    public void checkConfiguration() throws CodedException, DKUSecurityException {
    }

    public boolean isPersonal() {
        // Whitespace-only or empty owners count as non-personal.
        return StringUtils.isNotBlank(owner);
    }

    /**
     * Checks run in this order: missing auth context, owner match, then the usableBy mode; a null
     * usableBy matches none of the three branches and reaches the Error below.
     */
    public boolean isFreelyUsableBy(AuthCtx authCtx) {
        // Check usableBy parameter

        if (authCtx == null)
            return true;

        // The owner may use their connection whatever usableBy says.
        if (owner != null && authCtx.getIdentifier().equals(owner)) {
            return true;
        }

        if (usableBy == ConnectionUsableBy.NONE) {
            return authCtx.isAdmin();
        } else if (usableBy == ConnectionUsableBy.ALL) {
            return true;
        } else if (usableBy == ConnectionUsableBy.ALLOWED) {
            // In ALLOWED mode admins pass first, then membership in any allowed group, then a
            // legacy global-scope API key that lists this connection name.
            if (authCtx.isAdmin()) return true;
            for (String allowedGroup : allowedGroups) {
                if (authCtx.getGroupsIfRelevant().contains(allowedGroup)) {
                    return true;
                }
            }
            if (authCtx.getApiKey() instanceof LegacyGlobalScopePublicAPIKey) {
                LegacyGlobalScopePublicAPIKey apiKey = (LegacyGlobalScopePublicAPIKey) authCtx.getApiKey();
                if (apiKey.canUseConnection(this.name)) {
                    return true;
                }
            }
            return false;
        } else {
            throw new Error("Invalid usableBy value: " + this.usableBy);
        }
    }

    /** Whether a non-admin can save this connection as a personal connection.
     * Allow all connections by default
     */
    public boolean mayBeSavedAsPersonalConnectionByNonAdmin() {
        return true;
    }

    /**
     * Returns true if this connection stores data itself.
     */
    public boolean isADataStoringConnection() {
        return true;
    }

    /**
     * Check readability of connection details (server name, user id, ...)
     */
    public boolean detailsReadableBy(AuthCtx authCtx) {

        // Unlike the usage check, admin status is tested before the readability mode, so admins
        // can always read details, even when the mode is NONE.
        if (authCtx == null)
            return true;

        // Connection owner can view details
        if (owner != null && authCtx.getIdentifier().equals(owner)) {
            return true;
        }

        if (authCtx.isAdmin()) return true;

        // Switching on the enum throws a NullPointerException if readableBy is null, before the
        // default branch is reached.
        switch (detailsReadability.readableBy) {
        case NONE:
            return false;
        case ALL:
            return true;
        case ALLOWED:
            for (String allowedGroup : detailsReadability.allowedGroups) {
                if (authCtx.getGroupsIfRelevant().contains(allowedGroup)) {
                    return true;
                }
            }
            return false;
        default:
            throw new Error("Invalid readability value: " + this.detailsReadability.readableBy);
        }
    }

    public void checkDetailsReadableBy(AuthCtx authCtx) throws DKUSecurityException {
        if (!detailsReadableBy(authCtx)) {
            // The check above is turned into an UnauthorizedException with the code
            // "connection-access-denied".
            throw new UnauthorizedException("You do not have access to the details of this connection", "connection-access-denied");
        }
    }

    public abstract ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService ctx) throws Exception;

    @Deprecated(forRemoval = true)
    @RoutinelyUsedInExtensionCode
    public final List<CustomDatabaseProperty> getDkuProperties() {
        // Uses a context with no auth context, so decryption is done without user identity.
        return getDkuProperties(new CredentialResolutionContext(null, null));
    }

    public final List<CustomDatabaseProperty> getDkuProperties(AuthCtx authCtx) {
        return getDkuProperties(new CredentialResolutionContext(authCtx, null));
    }

    public final List<CustomDatabaseProperty> getDkuProperties(CredentialResolutionContext ctx) {
        ctx = normalizeResolutionContext(ctx);
        // ctx is reassigned above, so the lambda needs this effectively final copy to capture.
        CredentialResolutionContext resolvedCtx = ctx;
        List<CustomDatabaseProperty> dkuProps = getDkuPropertiesInternal();
        dkuProps.forEach( cdp -> {
            if(cdp.secret) {
                // The plaintext is written back into the same property objects that are returned,
                // with the context's secret visibility and auth context deciding how decryption is
                // allowed.
                cdp.value = getPasswordEncryptionService().decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(resolvedCtx.secretVisibility).authCtx(resolvedCtx.authCtx).connection(type, name).field(cdp.name).build(), cdp.value);
            }
        });
        return dkuProps;
    }

    private static CredentialResolutionContext normalizeResolutionContext(CredentialResolutionContext ctx) {
        return ctx == null ? new CredentialResolutionContext(null, null) : ctx;
    }

    protected PasswordEncryptionService getPasswordEncryptionService() {
        // The Spring bean is looked up on each call; subclasses can override this to supply
        // another service.
        return SpringUtils.getBean(PasswordEncryptionService.class);
    }

    /**
     * Subclasses return their secret-bearing properties; the encrypt, decrypt and
     * backend-resolution logic above read and modify the entries of this list.
     */
    protected abstract List<CustomDatabaseProperty> getDkuPropertiesInternal();

    @Override
    public String toString() {
        // Only the name and type are printed, and no credential or property values.
        return "DSSConnection{" +
                    "name='" + name + '\'' +
                    ", type='" + type + '\'' +
               '}';
    }

    public void prepareConnectionForProvider() throws IOException {
        // To be overridden by connection types that need to prepare the connection before it is used
    }

    private static DKULogger logger = DKULogger.getLogger("dip.connection");

    public static void registerAdapter() {
        // Registers DkuConnectionDeserializer.INSTANCE with the JSON layer so that values declared
        // as the abstract DSSConnection type can be parsed through it.
        JSON.registerAdapter(DSSConnection.class, DkuConnectionDeserializer.INSTANCE);
    }
}
