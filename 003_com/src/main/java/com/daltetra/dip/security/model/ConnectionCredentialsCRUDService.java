/*
 * Lets a user create, list and remove their own credentials: passwords per connection or plugin
 * parameter, SSH keys for git, OAuth2 refresh tokens from the authorization code flow, and tokens
 * from the Azure device code flow. Every write builds a StoredCredential, encrypts its secret
 * fields with cryptoService, puts it in the user's credentials map and saves the user through
 * UsersService. Connection names, plugin request keys and SSH key names all share that one map, so
 * each key identifies exactly one credential. Two in-memory maps carry state between the calls of
 * the multi-step flows: a device code per user from step 1 to step 2, and a request record per
 * OAuth2 state from getOAuth2AuthorizationEndpoint to confirmOAuth2State. getUserCredentials
 * merges the stored entries with the credentials that connections, cluster settings and plugin
 * presets ask for.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ImpalaSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.ConnectionWithEncryptedFields;
import com.daltetra.dip.connections.ConnectionWithPerUserOAuth2Credentials;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SQLServerConnection;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.User;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.plugins.presets.PluginPreset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SecretString;
import jakarta.servlet.http.HttpServletResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import com.daltetra.dip.security.model.ICredentialsService.CredentialType;
import com.daltetra.dip.security.model.ICredentialsService.StoredCredential;
import com.daltetra.dip.security.model.PluginCredentialRequestService.PluginCredentialRequestInfo;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.google.common.collect.Lists;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.DeviceCode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton, so the two flow maps below are shared by all requests this instance serves.
 */
@Service
public class ConnectionCredentialsCRUDService {
    /**
     * Appended by buildCallbackEndpoint; the same URL is sent when asking for authorization and
     * again when exchanging the code, and the two must match.
     */
    private static final String CALLBACK_ENDPOINT_PATH = "dip/api/oauth2-callback";

    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private UsersDAO usersDAO;
    @Autowired
    private RegularPluginsRegistryService pluginsRegistryService;
    @Autowired
    private PluginCredentialRequestService pluginCredentialRequestService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private PasswordEncryptionService cryptoService;

    /**
     * Tells the UI and the OAuth2 helpers which kind of item asked for a credential; only
     * CONNECTION and PLUGIN can receive an OAuth2 token through getCredentialKey.
     */
    public enum CredentialRequestSource {
        CONNECTION,
        VIRTUAL_CONNECTION,
        DATABRICKS_INTEGRATION,
        PLUGIN,
        EXPLICIT
    }

    /**
     * One row of the listing built by getUserCredentials; rows created only from a plugin request
     * have no connection value and are identified by pluginCredentialRequestInfo.
     */
    class UIUserCredential {
        CredentialRequestSource requestSource;
        ICredentialsService.CredentialType type;
        String connectionType;
        String connection;
        PluginCredentialRequestInfo pluginCredentialRequestInfo;//property is only available when requestSource is PLUGIN
        String user;
        /** Is a credential already known by the DSS server? Set to false iif this is a credential request */
        boolean credentialEntered;
    }

    /**
     * Wrapper returned to the UI; the list order comes from a HashMap and is not stable.
     */
    class UIUserCredentials {
        List<UIUserCredential> credentials = new ArrayList<>();
    }

    // Temporarily stored information needed to perform an OAuth2 authorization code grant
    public static class OAuth2AuthorizationRequestInfo {
        // DSS external URL
        public String dssProtocolHost;
        // current internal state in the Angular app
        public String userCurrentState;
        // the code verifier for PKCE if PKCE is used.
        public String pkceCodeVerifier;
        // the type of the item requesting the credentials. Can be a connection, a plugin
        public CredentialRequestSource source;
        // information on the requesting plugin. Is not null iff source == CredentialRequestSource.PLUGIN
        public PluginCredentialRequestInfo pluginInfo;
        // the connection name if applicable
        public String connection;
        // the user who started the request
        public String userIdentifier;

        /**
         * Returns the key in User.credentials under which the token is stored: the connection name
         * for CONNECTION, the plugin's map name for PLUGIN; any other source throws, and a null
         * source makes the switch throw a NullPointerException.
         */
        public String getCredentialKey() throws DKUSecurityException {
            switch (source) {
                case CONNECTION:
                    return connection;
                case PLUGIN:
                    return pluginInfo.getNameForCredentialMap();
                default:
                    throw new DKUSecurityException("OAuth2 credentials not available for " + source);
            }
        }
    }

    /**
     * Keyed by authCtx.getIdentifier(); holds one pending device code per user between step 1 and
     * step 2, and a new step 1 replaces the previous code.
     */
    private Map<String, DeviceCode> lastReceivedDeviceCodeByUser = new ConcurrentHashMap<>();
    /**
     * Keyed by the random state value sent to the provider; each entry is put when the
     * authorization URL is built and is removed by confirmOAuth2State.
     */
    private Map<String, OAuth2AuthorizationRequestInfo> oauth2StateMap = new ConcurrentHashMap<>();

    /**
     * Step 1 of the device code flow: loads the connection in a read transaction, asks its token
     * endpoint for a device code for the configured client id, waits for it, remembers it for this
     * user and returns it so the user code can be shown.
     */
    public DeviceCode runAzureOAuthDeviceCodeDanceStep1_NT(AuthCtx authCtx, OAuth2AuthorizationRequestInfo authorizationRequestInfo)
            throws Exception {
        String connection = authorizationRequestInfo.connection;
        DSSConnection c = null;
        try (Transaction t = transactionService.beginRead()) {
            c = connectionsDAO.getMandatoryConnection(authCtx, connection);
        }

        // The connection must be a SQLServerConnection; any other type fails here with a
        // ClassCastException before any network call.
        SQLServerConnection ssc = (SQLServerConnection) c;

        // Single-thread pool owned by this call only; shutdown in finally lets its thread end even
        // when the request fails.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        try {
            AuthenticationContext context =
                    new AuthenticationContext(ssc.params.azureOAuth2TokenEndpoint, true, executorService);
            Future<DeviceCode> future = context.acquireDeviceCode(ssc.params.azureOAuthLoginClientId,
                    "https://database.windows.net/", null /* callback */);
            // Blocks until the endpoint answers; a failure surfaces as an exception from get and
            // nothing is remembered.
            DeviceCode code = future.get();
            // Step 2 looks the code up under the same identifier, so both steps must run with the
            // same user.
            lastReceivedDeviceCodeByUser.put(authCtx.getIdentifier(), code);
            return code;
        } finally {
            executorService.shutdown();
        }
    }

    /**
     * Step 2: takes the code remembered by step 1, waits until the user has signed in, and stores
     * the encrypted refresh token under the connection name in a write transaction.
     */
    public void runAzureOAuthDeviceCodeDanceStep2_NT(AuthCtx authCtx, OAuth2AuthorizationRequestInfo authorizationRequestInfo)
            throws Exception {
        String connection = authorizationRequestInfo.connection;
        DSSConnection c = null;
        try (Transaction t = transactionService.beginRead()) {
            c = connectionsDAO.getMandatoryConnection(authCtx, connection);
        }

        SQLServerConnection ssc = (SQLServerConnection) c;

        DeviceCode deviceCode = lastReceivedDeviceCodeByUser.get(authCtx.getIdentifier());
        // Calling step 2 without a prior step 1, or twice after one step 1, ends here.
        if (deviceCode == null) {
            throw new IllegalArgumentException("No DeviceCode known for this user");
        }
        // Removed before the exchange, so a code is used at most once even if the exchange below
        // fails.
        lastReceivedDeviceCodeByUser.remove(authCtx.getIdentifier());

        ExecutorService executorService = Executors.newFixedThreadPool(1);
        try {
            AuthenticationContext context =
                    new AuthenticationContext(ssc.params.azureOAuth2TokenEndpoint, true, executorService);
            Future<AuthenticationResult> future = context.acquireTokenByDeviceCode(deviceCode, null /* callback */);

            // Blocks until sign-in completes or the library gives up; a failure propagates from
            // get and leaves the stored credentials unchanged.
            AuthenticationResult result = future.get();
            ICredentialsService.StoredCredential bcc = new ICredentialsService.StoredCredential();
            bcc.type = CredentialType.AZURE_OAUTH_DEVICECODE;
            // Only the refresh token is kept, encrypted; the access token in the result is not
            // stored.
            bcc.refreshToken = cryptoService.encrypt(result.getRefreshToken());

            // Reads, changes and saves the user inside one write transaction, so the commit covers
            // the whole update.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                User u = usersDAO.getMandatoryUnsafe(authCtx.getAssociatedDSSUserMand());
                u.credentials.put(connection, bcc);
                UsersService.UserSaveContext usc = UsersService.UserSaveContext.buildDefaultWithoutPassword();
                SpringUtils.getBean(UsersService.class).saveUser(u, false, usc, authCtx);

                t.commit("Update Azure OAuth token for connection= " + connection + " user=" + authCtx);
            }
        } finally {
            executorService.shutdown();
        }
    }

    // User credentials

    public void storeUserCredentialForConnection(AuthCtx authCtx, String connection, String user, String password)
            throws IOException, DKUSecurityException, CodedException {
        // The two virtual names skip the lookup: an exact match for the API entry, a prefix match
        // for the JDBC one such as "@virtual(impala-jdbc):default"; any other name must be an
        // existing connection in PER_USER mode or the call throws.
        if (!connection.equals("@virtual(databricks-api)") && !connection.startsWith("@virtual(impala-jdbc)")) {
            DSSConnection c = connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(authCtx, connection);
            if (c.credentialsMode != DSSConnection.CredentialsMode.PER_USER) {
                throw new DKUSecurityException("Connection '" + connection + "' does not accept user credentials");
            }
        }
        // Plugin keys bypass this check and go through storeUserCredentialForPlugin.
        storeUserCredential(authCtx, connection, user, password);
    }
    public void storeUserCredentialForPlugin(AuthCtx authCtx, PluginCredentialRequestService.PluginCredentialRequestInfo pluginRequestInfo, String user, String password) throws IOException, DKUSecurityException, CodedException {
        // Uses the same key that getUserCredentials computes for the request, so the stored entry
        // lines up with its request row.
        storeUserCredential(authCtx, pluginRequestInfo.getNameForCredentialMap(), user, password);
    }
    /**
     * Both blank deletes the entry, and removing an absent key does nothing. A blank user with a
     * password gives SINGLE_FIELD, e.g. user "" and password "tok" stores only the encrypted
     * "tok"; a non-blank user gives BASIC even if the password is blank. Any earlier entry under
     * the key, of any type, is replaced.
     */
    private void storeUserCredential(AuthCtx authCtx, String credentialKey, String user, String password) throws DKUSecurityException, IOException, CodedException {
        User u = usersDAO.getMandatoryUnsafe(authCtx.getAssociatedDSSUserMand());
        if (StringUtils.isBlank(user) && StringUtils.isBlank(password)) {
            u.credentials.remove(credentialKey);
        } else {
            ICredentialsService.StoredCredential bcc = new ICredentialsService.StoredCredential();
            if (StringUtils.isBlank(user)) {
                bcc.type = CredentialType.SINGLE_FIELD;
            } else {
                bcc.type = CredentialType.BASIC;
                bcc.user = user;
            }
            bcc.password = cryptoService.encrypt(password);
            u.credentials.put(credentialKey, bcc);
        }
        // Saves the user record without touching the user's login password.
        UsersService.UserSaveContext usc = UsersService.UserSaveContext.buildDefaultWithoutPassword();
        SpringUtils.getBean(UsersService.class).saveUser(u, false, usc, authCtx);
    }

    // SSH credentials (used for git), stored under their key name

    public void checkSshKeyName(AuthCtx authCtx, String sshKeyName) throws IOException, DKUSecurityException {
        // Meant to run before storing a new SSH key: a blank name or a name used by any credential
        // type is rejected, since all types share one map.
        if (StringUtils.isBlank(sshKeyName)) {
            throw new IllegalArgumentException("SSH key name must not be empty");
        }
        if (usersDAO.getMandatoryUnsafe(authCtx.getAssociatedDSSUserMand()).credentials.containsKey(sshKeyName)) {
            throw new IllegalArgumentException("A credential named '" + sshKeyName + "' already exists");
        }
    }

    /**
     * Does not check the name itself and puts over any existing entry; the non-secret fields are
     * set first because sshSecretCtx reads sc.generateFingerprint() when building the encryption
     * context.
     */
    public void storeUserSSHCredential(AuthCtx authCtx, String sshKeyName, int order, String sshPublicKey, String sshPrivateKey,
                                       String sshPassphrase, String gitReposWhitelistRegex) throws IOException, CodedException, DKUSecurityException {
        StoredCredential sc = new StoredCredential();
        sc.type = CredentialType.SSH;
        sc.order = order;
        sc.sshPublicKey = sshPublicKey;
        sc.gitReposWhitelistRegex = gitReposWhitelistRegex;
        // Epoch milliseconds of this write; update changes it too.
        sc.lastUpdate = System.currentTimeMillis();
        // encrypted with the same context that UserGitCredentialsService decrypts them with
        sc.sshPrivateKey = cryptoService.encryptIfNotEncryptedOrEmpty(sshSecretCtx(authCtx, sc, "sshPrivateKey"), SecretString.buildOrNull(sshPrivateKey));
        // The passphrase gets its own context, differing from the private key's only by the field
        // name.
        sc.sshPassphrase = cryptoService.encryptIfNotEncryptedOrEmpty(sshSecretCtx(authCtx, sc, "sshPassphrase"), SecretString.buildOrNull(sshPassphrase));
        User u = usersDAO.getMandatoryUnsafe(authCtx.getAssociatedDSSUserMand());
        u.credentials.put(sshKeyName, sc);
        SpringUtils.getBean(UsersService.class).saveUser(u, false, UsersService.UserSaveContext.buildDefaultWithoutPassword(), authCtx);
    }

    /**
     * Builds an encryption context from the caller, their identifier, the credential's fingerprint
     * and the field name; decryption has to rebuild the same values.
     */
    private static DKUSecretAccessCtx sshSecretCtx(AuthCtx authCtx, StoredCredential sc, String field) {
        return DKUSecretAccessCtx.forEncryption().authCtx(authCtx).user(authCtx.getIdentifier())
                .property("fingerprint", sc.generateFingerprint()).field(field).build();
    }

    /**
     * Changes only order, whitelist regex and timestamp; keys and secrets stay as stored. A
     * missing name or a non-SSH entry throws, so connection credentials of the same name are never
     * altered here.
     */
    public void updateUserSSHCredential(AuthCtx authCtx, String sshKeyName, int order, String gitReposWhitelistRegex) throws IOException, CodedException, DKUSecurityException {
        User u = usersDAO.getMandatoryUnsafe(authCtx.getAssociatedDSSUserMand());
        StoredCredential sc = u.credentials.get(sshKeyName);
        if (sc == null || sc.type != CredentialType.SSH) {
            throw new IllegalArgumentException("No SSH credential named '" + sshKeyName + "'");
        }
        sc.order = order;
        sc.gitReposWhitelistRegex = gitReposWhitelistRegex;
        sc.lastUpdate = System.currentTimeMillis();
        SpringUtils.getBean(UsersService.class).saveUser(u, false, UsersService.UserSaveContext.buildDefaultWithoutPassword(), authCtx);
    }

    /**
     * Removes only SSH entries; a connection or plugin credential with this name throws instead of
     * being deleted.
     */
    public void deleteUserSSHCredential(AuthCtx authCtx, String sshKeyName) throws IOException, CodedException, DKUSecurityException {
        User u = usersDAO.getMandatoryUnsafe(authCtx.getAssociatedDSSUserMand());
        StoredCredential sc = u.credentials.get(sshKeyName);
        if (sc == null || sc.type != CredentialType.SSH) {
            throw new IllegalArgumentException("No SSH credential named '" + sshKeyName + "'");
        }
        u.credentials.remove(sshKeyName);
        SpringUtils.getBean(UsersService.class).saveUser(u, false, UsersService.UserSaveContext.buildDefaultWithoutPassword(), authCtx);
    }

    /** Generates the key pair with ssh-keygen (no passphrase), then stores it in its own write transaction. */
    public void generateAndStoreUserSSHCredential_NT(AuthCtx authCtx, String sshKeyName, int order, String algorithm, Integer keySize,
                                                     String gitReposWhitelistRegex) throws Exception {
        // Scratch directory for the key files, deleted in finally whether generation succeeds or
        // not.
        Path dir = Files.createTempDirectory("dku-ssh-keygen");
        try {
            Path key = dir.resolve("key");
            // Runs ssh-keygen without a shell, quiet, with an empty passphrase, the user's
            // identifier as comment and output to "key" plus "key.pub"; each value is passed as
            // one argument.
            List<String> command = new ArrayList<>(List.of("ssh-keygen", "-q", "-t", algorithm, "-N", "", "-C", authCtx.getIdentifier(), "-f", key.toString()));
            // With no size given, ssh-keygen picks its default for the algorithm.
            if (keySize != null) {
                command.addAll(List.of("-b", keySize.toString()));
            }
            DKUtils.ExecutionResults res = DKUtils.execAndGetOutputAndErrors(new ProcessBuilder(command));
            // A non-zero exit throws with ssh-keygen's output and error text, before anything is
            // stored.
            if (res.rv != 0) {
                throw new IOException("Failed to generate SSH key: " + res.out + res.err);
            }
            // trim drops the trailing newline ssh-keygen writes.
            String publicKey = Files.readString(dir.resolve("key.pub")).trim();
            // The empty passphrase matches the -N "" used above, and storing happens inside this
            // method's own write transaction.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                storeUserSSHCredential(authCtx, sshKeyName, order, publicKey, Files.readString(key), "", gitReposWhitelistRegex);
                t.commit("Generated ssh credential '" + sshKeyName + "' for " + authCtx);
            }
        } finally {
            // Deletion errors are ignored, so they never hide the result or exception of the steps
            // above.
            org.apache.commons.io.FileUtils.deleteQuietly(dir.toFile());
        }
    }

    // Generic OAuth2 helpers

    /** Start building the callback endpoint URL from the provided base */
    public String buildCallbackEndpoint(String dssExternalUrl) {
        // A slash is added only when missing: base "X" and base "X/" both give
        // "X/dip/api/oauth2-callback"; a null base throws a NullPointerException.
        String endpoint = dssExternalUrl;
        if (!endpoint.endsWith("/")) {
            endpoint += "/";
        }
        return endpoint + CALLBACK_ENDPOINT_PATH;
    }

    /**
     * Builds the OAuth2 client for the request's source; both the authorization URL and the code
     * exchange get their client here, so both use the same client settings.
     */
    public OAuth2Client getOAuth2Client(AuthCtx authCtx, OAuth2AuthorizationRequestInfo authorizationRequestInfo)
            throws DKUSecurityException, IOException, URISyntaxException {
        switch (authorizationRequestInfo.source) {
            case CONNECTION:
                DSSConnection dssConnection;
                // Read transaction only around the load; the rest works on the loaded object.
                try (Transaction ignored = transactionService.beginRead()) {
                    dssConnection = connectionsDAO.getMandatoryConnection(authCtx, authorizationRequestInfo.connection);
                }

                // Decrypts the loaded object's fields in place before the client is built from
                // them.
                if (dssConnection instanceof ConnectionWithEncryptedFields) {
                    ((ConnectionWithEncryptedFields) dssConnection).decryptFields(authCtx, cryptoService);
                }

                // A connection that implements the interface but has no per-user OAuth2 credential
                // falls through to the exception below.
                if (dssConnection instanceof ConnectionWithPerUserOAuth2Credentials &&
                        ((ConnectionWithPerUserOAuth2Credentials) dssConnection).actuallyHasPerUserOAuth2Credential()) {
                    ProxySettings proxySettings = ApplicationConfigurator.getProxySettings(cryptoService);
                    return ((ConnectionWithPerUserOAuth2Credentials) dssConnection).buildOAuth2ClientForAuthorization(proxySettings, authCtx);
                }

                throw new DKUSecurityException("OAuth2 credentials not available for " +
                        authorizationRequestInfo.connection);
            case PLUGIN:
                // Plugin clients are built entirely by PluginCredentialRequestService from the
                // plugin request info.
                return pluginCredentialRequestService.buildOAuth2AuthorizationClient(authCtx, authorizationRequestInfo.pluginInfo);
            default:
                throw new DKUSecurityException("OAuth2 credentials not available for " +
                        authorizationRequestInfo.source);
        }
    }

    /**
     * Generate the authorization endpoint URL.
     */
    public String getOAuth2AuthorizationEndpoint(HttpServletResponse resp, AuthCtx authCtx, OAuth2AuthorizationRequestInfo authorizationRequestInfo)
            throws IOException, DKUSecurityException, URISyntaxException {

        // Build the OAuth2 client to check the existence of the requested credentials
        OAuth2Client oAuth2Client = getOAuth2Client(authCtx, authorizationRequestInfo);

        String codeVerifier;
        // With PKCE, the verifier is kept both in the request record, which
        // storeOAuth2RefreshToken reads, and in a cookie for the callback; without it, null is
        // passed on.
        if (oAuth2Client.usePkce()) {
            codeVerifier = OAuth2Client.generatePkceCodeVerifier();
            authorizationRequestInfo.pkceCodeVerifier = codeVerifier;
            // the callback reads the verifier back from this cookie
            SpringUtils.getBean(UIAuthService.class).createPKCECodeVerifierCookie(resp, codeVerifier);
        } else {
            codeVerifier = null;
        }

        // The provider sends this value back to the callback, where confirmOAuth2State uses it to
        // find the request record.
        String state = OAuth2Client.generateAStateValue();
        // Registered before the URL is returned, so the callback can find it as soon as the user
        // is redirected.
        oauth2StateMap.put(state, authorizationRequestInfo);

        // The redirect URI comes from dssProtocolHost; storeOAuth2RefreshToken rebuilds it from
        // the same field.
        return oAuth2Client.getAuthorizationUrl(
                buildCallbackEndpoint(authorizationRequestInfo.dssProtocolHost),
                state,
                codeVerifier);
    }

    /**
     * Single use: a found entry is removed, so a second callback with the same state throws, as
     * does an unknown state.
     */
    public OAuth2AuthorizationRequestInfo confirmOAuth2State(String state) throws DKUSecurityException  {
        OAuth2AuthorizationRequestInfo authorizationRequestInfo = oauth2StateMap.get(state);
        if (authorizationRequestInfo == null) {
            throw new DKUSecurityException("State does not match any known authorization request state");
        }
        oauth2StateMap.remove(state);
        return authorizationRequestInfo;
    }

    /**
     * Retrieve & store the refresh token obtained with the authorization code.
     */
    public void storeOAuth2RefreshToken(AuthCtx authCtx, String code, OAuth2AuthorizationRequestInfo authorizationRequestInfo)
            throws DKUSecurityException, IOException, URISyntaxException, ParseException, CodedException {

        // Rebuilds the client from the request record, including the PKCE verifier, which stays
        // null when PKCE is not used.
        OAuth2Client oAuth2Client = getOAuth2Client(authCtx, authorizationRequestInfo);
        String refreshToken = oAuth2Client.acquireRefreshTokenFromAuthorizationCode(
                code,
                buildCallbackEndpoint(authorizationRequestInfo.dssProtocolHost),
                authorizationRequestInfo.pkceCodeVerifier);

        StoredCredential storedCredential = new StoredCredential();
        storedCredential.type = CredentialType.OAUTH_REFRESH_TOKEN;
        storedCredential.refreshToken = cryptoService.encrypt(refreshToken);
        // The client id is stored beside the token.
        storedCredential.clientId = oAuth2Client.getClientId();
        // Computed before the transaction, so an unsupported source throws before anything is
        // written.
        String credentialKey = authorizationRequestInfo.getCredentialKey();

        // Replaces any earlier credential under the key within one write transaction.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            User u = usersDAO.getMandatoryUnsafe(authCtx.getAssociatedDSSUserMand());
            u.credentials.put(credentialKey, storedCredential);
            UsersService.UserSaveContext usc = UsersService.UserSaveContext.buildDefaultWithoutPassword();
            SpringUtils.getBean(UsersService.class).saveUser(u, false, usc, authCtx);

            t.commit("Updated OAuth token for " + credentialKey + " user=" + authCtx);
        }
    }

    /**
     * Stores a renewed refresh token of the given client under the credential key, in its own
     * write transaction.
     */
    public void storeOAuth2RefreshToken_NT(AuthCtx authCtx, String refreshToken, String clientId, String credentialKey)
            throws DKUSecurityException, IOException, CodedException {
        // No code exchange here: the caller passes a token and client id, and the token is stored
        // under the key exactly as given.
        StoredCredential storedCredential = new StoredCredential();
        storedCredential.type = CredentialType.OAUTH_REFRESH_TOKEN;
        storedCredential.refreshToken = cryptoService.encrypt(refreshToken);
        storedCredential.clientId = clientId;

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            User u = usersDAO.getMandatoryUnsafe(authCtx.getAssociatedDSSUserMand());
            u.credentials.put(credentialKey, storedCredential);
            UsersService.UserSaveContext usc = UsersService.UserSaveContext.buildDefaultWithoutPassword();
            SpringUtils.getBean(UsersService.class).saveUser(u, false, usc, authCtx);

            t.commit("Renewed OAuth token for " + credentialKey + " user=" + authCtx);
        }
    }

    // UI helpers

    private UIUserCredential buildUIUserCredentialForConnection(DSSConnection connection,
            ICredentialsService.CredentialType credentialType) {
        // Request row with nothing entered yet: no user, credentialEntered false, named by the
        // connection's credential name.
        UIUserCredential ui = new UIUserCredential();
        ui.type = credentialType;
        ui.connection = connection.getNameForCredentials();
        ui.connectionType = connection.type;
        ui.requestSource = CredentialRequestSource.CONNECTION;
        ui.credentialEntered = false;
        return ui;
    }
    /**
     * Applied when the user already stored a credential under this name: the type follows the
     * connection's current settings while the user and credentialEntered stay as stored.
     */
    private void updateUIUserCredentialForConnection(UIUserCredential uiCredential,
        ICredentialsService.CredentialType credentialType, String connectionType) {
        uiCredential.type = credentialType;
        uiCredential.connectionType = connectionType;
        uiCredential.requestSource = CredentialRequestSource.CONNECTION;
    }

    // Main credential listing function

    /** Return the stored credentials of this user, plus the credential requests of connections and plugins */
    public UIUserCredentials getUserCredentials(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Keyed by credential key: stored entries are added first, and a later request with the
        // same key updates that row instead of adding a second one.
        Map<String, UIUserCredential> map = new HashMap<>();
        User u = usersDAO.getMandatoryUnsafe(authCtx.getAssociatedDSSUserMand());
        // Stored rows start with no request source or connection type; they get one only if a
        // request below matches their key.
        for (Entry<String, StoredCredential> storedCred : u.credentials.entrySet()) {
            UIUserCredential ui = new UIUserCredential();
            ui.connection = storedCred.getKey();
            ui.type = storedCred.getValue().type;
            ui.user = storedCred.getValue().user;
            ui.credentialEntered = true;
            map.put(storedCred.getKey(), ui);
        }

        // Now list connections for which we know that the user is expected to add a credential
        for (DSSConnection c : connectionsDAO.listUnsafe().values()) {
            // Only PER_USER connections ask for a user credential.
            if (c.credentialsMode != DSSConnection.CredentialsMode.PER_USER) {
                continue;
            }
            CredentialType credentialType = null;
            // SQL Server type follows its Azure settings: login disabled gives BASIC, DEVICE_CODE
            // grant gives AZURE_OAUTH_DEVICECODE, and any other grant gives OAUTH_REFRESH_TOKEN.
            if (c instanceof SQLServerConnection) {
                SQLServerConnection sqlServerConnection = ((SQLServerConnection) c);
                if (!sqlServerConnection.params.azureOAuthLoginEnabled) {
                    credentialType = CredentialType.BASIC;
                } else if (sqlServerConnection.params.grantType == SQLServerConnection.GrantType.DEVICE_CODE) {
                    credentialType = CredentialType.AZURE_OAUTH_DEVICECODE;
                } else {
                    credentialType = CredentialType.OAUTH_REFRESH_TOKEN;
                }
            } else if (c instanceof ConnectionWithPerUserOAuth2Credentials &&
                    ((ConnectionWithPerUserOAuth2Credentials) c).actuallyHasPerUserOAuth2Credential()) {
                credentialType = CredentialType.OAUTH_REFRESH_TOKEN;
            } else {
                credentialType = CredentialType.BASIC;
            }

            // The connection's credential name is the key compared with stored entries.
            if (!map.containsKey(c.getNameForCredentials())) {
                map.put(c.getNameForCredentials(), buildUIUserCredentialForConnection(c, credentialType));
            } else {
                updateUIUserCredentialForConnection(
                    map.get(c.getNameForCredentials()), credentialType, c.type);
            }
        }

        // Only the global cluster's JDBC settings are checked, under the fixed default virtual
        // name, and the request is always BASIC.
        ImpalaSettings impalaSettings = new ClusterSelector().selectGlobal(authCtx).getImpalaSettings();
        if (impalaSettings.enabled &&
                impalaSettings.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
            DSSConnection c = connectionsDAO.getConnection(authCtx, "@virtual(impala-jdbc):default");
            if (!map.containsKey(c.getNameForCredentials())) {
                UIUserCredential ui = new UIUserCredential();
                ui.connection = c.getNameForCredentials();
                ui.type = CredentialType.BASIC;
                ui.connectionType = c.type;
                ui.requestSource = CredentialRequestSource.VIRTUAL_CONNECTION;
                ui.credentialEntered = false;
                map.put(c.getNameForCredentials(), ui);
            } else {
                // Unlike regular connections, a matched stored row keeps its stored type here.
                map.get(c.getNameForCredentials()).connectionType = c.type;
                map.get(c.getNameForCredentials()).requestSource = CredentialRequestSource.VIRTUAL_CONNECTION;
            }

        }

        // Databricks integration
        SparkSettings sparkSettings = new ClusterSelector().selectGlobal(authCtx).getSparkSettings();
        // The fixed virtual name is the same one storeUserCredentialForConnection accepts without
        // a lookup.
        if (sparkSettings.databricksSettings.enabled &&
                sparkSettings.databricksSettings.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
            String connectionName = "@virtual(databricks-api)";
            if (!map.containsKey(connectionName)) {
                UIUserCredential ui = new UIUserCredential();
                ui.connection = connectionName;
                ui.type = CredentialType.BASIC;
                ui.connectionType = "Databricks API";
                ui.requestSource = CredentialRequestSource.DATABRICKS_INTEGRATION;
                ui.credentialEntered = false;
                map.put(connectionName, ui);
            } else {
                map.get(connectionName).connectionType = "Databricks API";
                map.get(connectionName).requestSource = CredentialRequestSource.DATABRICKS_INTEGRATION;
            }
        }

        // Plugins
        Collection<String> loadedPluginIds = pluginsRegistryService.getLoadedPluginIds();
        // For each loaded plugin, each parameter set with a descriptor and each credential-request
        // parameter in it, one row is matched or created per matching preset.
        for (String pluginId : loadedPluginIds) {
            InstalledPluginDesc desc = pluginsRegistryService.getInstalledDesc(pluginId);
            PluginSettings pluginSettings = pluginsRegistryService.getSettings(pluginId);

            // Parameter sets
            for (LoadedParameterSet paramSet : desc.customParameterSets) {
                if (paramSet.desc == null) {
                    continue;
                }
                for (ParamDesc paramDesc : paramSet.desc.params) {
                    // Skips ordinary parameters and credential requests that have no settings.
                    if (paramDesc.type != ParamDesc.Type.CREDENTIAL_REQUEST || paramDesc.credentialRequestSettings == null) {
                        continue;
                    }

                    CredentialType type;
                    // Maps the plugin's request type to a stored type, e.g. OAUTH2 becomes
                    // OAUTH_REFRESH_TOKEN.
                    switch (paramDesc.credentialRequestSettings.type) {
                        case SINGLE_FIELD:
                            type = CredentialType.SINGLE_FIELD;
                            break;
                        case BASIC:
                            type = CredentialType.BASIC;
                            break;
                        case OAUTH2:
                            type = CredentialType.OAUTH_REFRESH_TOKEN;
                            break;
                        default:
                            logger.warnV("Parameter set credential request '%s' has unknown type '%s'", paramDesc.name, paramDesc.credentialRequestSettings.type);
                            // This continue inside the switch moves on to the next parameter, so
                            // an unknown type adds no rows.
                            continue;
                    }

                    // E.g. plugin "p1" and set "s1" give "parameter-set-p1-s1"; only presets of
                    // that type create new rows.
                    String presetType = "parameter-set-" + pluginId + "-" + paramSet.id;
                    // Every preset of the plugin is visited; the type check sits only in the else
                    // branch, so a stored entry whose key matches is marked as a plugin request
                    // whatever the preset's type.
                    for (PluginPreset preset : pluginSettings.presets) {
                        PluginCredentialRequestInfo credentialRequestInfo = new PluginCredentialRequestInfo();
                        credentialRequestInfo.pluginId = pluginId;
                        credentialRequestInfo.paramSetId = paramSet.id;
                        credentialRequestInfo.presetId = preset.name;
                        credentialRequestInfo.paramName = paramDesc.name;

                        // Same key as storeUserCredentialForPlugin uses, built from plugin, set,
                        // preset and parameter.
                        String keyInMap = credentialRequestInfo.getNameForCredentialMap();
                        if (map.containsKey(keyInMap)) {
                            // A matched stored row keeps its stored type and user.
                            map.get(keyInMap).requestSource = CredentialRequestSource.PLUGIN;
                            map.get(keyInMap).pluginCredentialRequestInfo = credentialRequestInfo;
                        } else {
                            if (!presetType.equals(preset.type)) {
                                continue;
                            }
                            // New plugin rows carry no connection or user, only the request info.
                            UIUserCredential ui = new UIUserCredential();
                            ui.type = type;
                            ui.requestSource = CredentialRequestSource.PLUGIN;
                            ui.pluginCredentialRequestInfo = credentialRequestInfo;
                            ui.credentialEntered = false;
                            map.put(keyInMap, ui);
                        }
                    }
                }
            }
        }

        UIUserCredentials ret = new UIUserCredentials();
        // Copies the merged rows in HashMap order.
        ret.credentials = Lists.newArrayList(map.values());
        return ret;
    }

    /**
     * Receives the warning for unknown plugin credential types above.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.oauth");
}
