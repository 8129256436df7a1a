/*
 * Runs the SQL and HTTP calls that create, inspect, wait on and remove Snowpark container
 * services, their endpoints and the service functions bound to them, and builds login credentials
 * for Snowflake. Callers first get a connection wrapper from createSQLWrapper_NT and pass it to
 * the query methods. Each query method formats a statement with the dialect's identifier or string
 * quoting, runs it through prepareStatementAndLogQuery, and maps result rows by column name into
 * datamodel objects. The two wait loops share one back-off policy, built once from configuration
 * when the class is initialized. Key-pair JWT signing and session-token login work from the
 * connection's credentials rather than from a wrapper.
 */
package com.daltetra.dip.externalinfras.snowpark;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.PerUserOAuth2Helper;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark.SnowparkDeploymentStatusReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfraEndpoint;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkComputePool;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDeployedEndpoint;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDeployedUserFunction;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkService;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkServiceStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSAlgorithm;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSHeader;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSSigner;
import com.daltetra.dss.shadelib.com.nimbusds.jose.crypto.RSASSASigner;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWTClaimsSet;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.SignedJWT;
import com.google.api.client.util.BackOff;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowparkUtils {

    /**
     * Default upper bound for the wait loops, in seconds: 5 * 60 = 300.
     */
    private static final int DEFAULT_DEPLOYMENT_TIMEOUT_S = 5 * 60;
    private static final String DEFAULT_DEPLOYMENT_TIMEOUT_CONFIG_KEY = "dku.deployer.deployment.snowflake.utils.deploymentTimeoutS";
    private static final BackOffStrategy BACKOFF_STRATEGY;
    static {
        // This value is read once, when the class is initialized, so later changes to the setting
        // are not seen by this class.
        int backOffTimeoutS = DKUApp.getParams()
                .getIntParam(DEFAULT_DEPLOYMENT_TIMEOUT_CONFIG_KEY, DEFAULT_DEPLOYMENT_TIMEOUT_S);
        // The last argument converts the configured seconds to milliseconds, so the default 300
        // becomes 300000. Each wait builds its own BackOff from this shared strategy, so separate
        // waits do not share progress.
        BACKOFF_STRATEGY = BackOffStrategy.expBackOff(5000, 15000, 1.015, backOffTimeoutS * 1000);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.snowpark.utils");

    private SnowparkUtils() {
        // Prevent instantiation
    }

    /**
     * This connection property is written only when a query timeout is given, and its value is the
     * number of seconds as a string.
     */
    private static final String SNOWPARK_QUERY_TIMEOUT_KEY = "queryTimeout";

    public static SQLConnectionProvider.@NonNull SQLConnectionWrapper createSQLWrapper_NT(@NonNull SnowflakeConnection connection,
            @NonNull AuthCtx authCtx, @NonNull SnowparkAPIDeploymentInfra infra, int connectTimeout, int socketTimeout)
            throws SQLException, DKUSecurityException, InterruptedException {
        // Role, warehouse, database and schema come from the deployment infrastructure settings,
        // and no query timeout is set.
        return createSQLWrapper_NT(connection, authCtx, infra.roleName, infra.warehouseName, infra.databaseName,
                infra.schemaName, connectTimeout, socketTimeout);
    }

    public static SQLConnectionProvider.@NonNull SQLConnectionWrapper createSQLWrapper_NT(@NonNull SnowflakeConnection connection,
            @NonNull AuthCtx authCtx, @Nullable String roleName, @Nullable String warehouseName,
            @Nullable String databaseName, @Nullable String schemaName, int connectTimeout, int socketTimeout)
            throws SQLException, DKUSecurityException, InterruptedException {
        // Passing null for the query timeout leaves the queryTimeout property unset.
        return createSQLWrapper_NT(connection, authCtx, roleName, warehouseName, databaseName, schemaName,
                connectTimeout, socketTimeout, null);
    }

    /**
     * Starts from the connection's own data and overrides session properties on it before opening
     * a new connection.
     */
    public static SQLConnectionProvider.@NonNull SQLConnectionWrapper createSQLWrapper_NT(
            @NonNull SnowflakeConnection connection, @NonNull AuthCtx authCtx, @Nullable String roleName,
            @Nullable String warehouseName, @Nullable String databaseName, @Nullable String schemaName,
            int connectTimeout, int socketTimeout, @Nullable final Integer queryTimeoutSeconds)
            throws SQLException, DKUSecurityException, InterruptedException {
        // Any SQLException from resolving or opening the connection is rethrown with the
        // deployer's invalid-connection code and the chained cause messages, so callers see one
        // code for every connection failure.
        try {
            SQLConnectionProvider.SQLConnectionData cd = connection.getConnectionData_NT(authCtx,
                    "__DKU_ANY_PROJECT__");
            // A blank database, warehouse, role or schema is skipped, leaving whatever the
            // connection data already holds for that property.
            if (StringUtils.isNotBlank(databaseName)) {
                cd.withProperty("db", databaseName);
            }
            if (StringUtils.isNotBlank(warehouseName)) {
                cd.withProperty("warehouse", warehouseName);
            }
            if (StringUtils.isNotBlank(roleName)) {
                cd.withProperty("role", roleName);
            }
            if (StringUtils.isNotBlank(schemaName)) {
                cd.withProperty("schema", schemaName);
            }
            // Both HTTP timeouts are always written, as millisecond strings; for example, a
            // connectTimeout of 30000 becomes the text "30000".
            cd.withProperty("net.snowflake.jdbc.http_client_connection_timeout_in_ms",
                    String.valueOf(connectTimeout));
            cd.withProperty("net.snowflake.jdbc.http_client_socket_timeout_in_ms",
                    String.valueOf(socketTimeout));
            // When this is null, no queryTimeout property is added at all.
            if(queryTimeoutSeconds != null){
                cd.withProperty(SNOWPARK_QUERY_TIMEOUT_KEY,
                        String.valueOf(queryTimeoutSeconds));
            }
            return SQLConnectionProvider.newConnection(cd, authCtx, null);
        } catch (SQLException e) {
            throw new CodedSQLException(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_INVALID_CONNECTION,
                    ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Sends CREATE SERVICE with the specification placed as-is between $$ dollar quotes, while the
     * service and pool names go through identifier quoting.
     */
    public static void createService_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
            @NonNull SnowparkDetailedService service, @NonNull String specification) throws SQLException {
        // Every remote operation here first asserts that no transaction context is attached, so
        // these calls never run inside one.
        TransactionContext.assertNoAttachedTransaction();
        SQLDialect dialect = sqlWrapper.getDialect();
        String quotedService = dialect.quoteIdentifier(service.name);
        String quotedComputePool = dialect.quoteIdentifier(service.computePoolName);
        // For example, service svc in pool p with min 1 and max 2 gives CREATE SERVICE <svc> IN
        // COMPUTE POOL <p> FROM SPECIFICATION $$ spec $$ MIN_INSTANCES=1 MAX_INSTANCES=2, with the
        // names quoted by the dialect.
        String query = String.format(
                "CREATE SERVICE %s IN COMPUTE POOL %s FROM SPECIFICATION $$ %s $$ MIN_INSTANCES=%s MAX_INSTANCES=%s",
                quotedService, quotedComputePool, specification, service.minInstances, service.maxInstances);
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            // executeQuery is used even for DDL. The result set it returns is closed together with
            // the statement.
            ps.executeQuery();
        }
    }

    public static void dropService_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
                                      @Nullable String service) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        // A blank name is a no-op, and IF EXISTS lets the drop succeed for an absent service, so
        // cleanup can call this whether or not the service was ever created.
        if (StringUtils.isBlank(service)) return;
        String quotedService = sqlWrapper.getDialect().quoteIdentifier(service);
        String query = String.format("DROP SERVICE IF EXISTS %s", quotedService);
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ps.executeQuery();
        }
    }

    /**
     * Creates a function with a single varchar argument returning varchar, bound to the given
     * service endpoint and route.
     */
    public static void createUdf_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
            @NonNull String functionName, @NonNull String snowparkService, @NonNull String endpointName, @NonNull String route)
            throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        SQLDialect dialect = sqlWrapper.getDialect();
        String quotedUdf = dialect.quoteIdentifier(functionName);
        // SERVICE and ENDPOINT are identifiers in this statement, like the function name; only the
        // route is a string literal.
        String quotedService = dialect.quoteIdentifier(snowparkService);
        String quotedEndpoint = dialect.quoteIdentifier(endpointName);
        // The route becomes a string literal after AS, quoted with the dialect's string quoting.
        String quotedRoute = dialect.quoteString(route);
        String query = String.format("CREATE FUNCTION %s(InputText varchar) RETURNS varchar " +
                                     "SERVICE=%s ENDPOINT=%s AS %s",
                quotedUdf, quotedService, quotedEndpoint, quotedRoute);
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ps.executeQuery();
        }
    }

    public static void dropUdf_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
                                      @Nullable String functionName) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        // Blank is a no-op here too. The (varchar) argument list must match the single varchar
        // parameter declared in createUdf_NT, because functions are dropped by name and argument
        // types.
        if (StringUtils.isBlank(functionName)) return;
        String quotedUdf = sqlWrapper.getDialect().quoteIdentifier(functionName);
        String query = String.format("DROP FUNCTION IF EXISTS %s(varchar)", quotedUdf);
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ps.executeQuery();
        }
    }

    /**
     * Calls the function on one input and returns the first column of the first row. It returns
     * null when there is no row or when the value is SQL NULL.
     */
    public static String callUdf_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
            @NonNull String functionName, @NonNull String input) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        SQLDialect dialect = sqlWrapper.getDialect();
        // The input is inlined as a quoted string literal rather than bound as a parameter, so
        // correct quoting rests entirely on the dialect.
        String quotedInput = dialect.quoteString(input);
        String quotedUdf = dialect.quoteIdentifier(functionName);
        String query = String.format("SELECT %s(%s)",
                quotedUdf, quotedInput);
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            } else {
                return null;
            }
        }
    }

    public static @Nullable SnowparkDetailedService getService_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
            @Nullable String serviceName) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        // The SHOW SERVICES existence check runs first, so a blank or unknown name yields null
        // without issuing DESCRIBE. Only the first described row is mapped.
        if (!doesServiceExist_NT(sqlWrapper, serviceName)) return null;
        String quotedService = sqlWrapper.getDialect().quoteIdentifier(serviceName);
        String query = String.format("DESCRIBE SERVICE %s", quotedService);
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return mapToDetailedService(rs);
            } else {
                return null;
            }
        }
    }


    public static @Nullable List<SnowparkServiceStatus> getServiceStatuses_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
            @Nullable String serviceName) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        if (!doesServiceExist_NT(sqlWrapper, serviceName)) return null;
        // SYSTEM$GET_SERVICE_STATUS takes the service name as a string argument, so here it is
        // quoted as a literal, not as an identifier as DESCRIBE uses.
        String quotedService = sqlWrapper.getDialect().quoteString(serviceName);
        String query = String.format("SELECT SYSTEM$GET_SERVICE_STATUS(%s)", quotedService);
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // The single result cell holds a JSON array, which mapToServiceStatuses turns into
                // a list.
                return mapToServiceStatuses(rs);
            } else {
                return null;
            }
        }
    }

    /**
     * Looks functions up with a LIKE filter on the name and returns the first row listed. It
     * returns null for a blank name or when nothing matches.
     */
    public static @Nullable SnowparkDeployedUserFunction getUserFunction_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
                                                          @Nullable String udfName) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        if (StringUtils.isBlank(udfName)) return null;
        var userFunctions = listUserFunctions_NT(sqlWrapper, udfName);
        if (userFunctions.isEmpty()) return null;
        return userFunctions.get(0);
    }

    /**
     * Reports the session's current database, which reflects the db property given when the
     * wrapper was built, if any. It returns null when no row comes back.
     */
    public static @Nullable String getCurrentDatabase(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper)
            throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        String query = "SELECT CURRENT_DATABASE()";
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            } else {
                return null;
            }
        }
    }


    /**
     * Same pattern as getCurrentDatabase, for the schema property.
     */
    public static @Nullable String getCurrentSchema(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper)
            throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        String query = "SELECT CURRENT_SCHEMA()";
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            } else {
                return null;
            }
        }
    }

    /**
     * Same pattern as getCurrentDatabase, for the warehouse property.
     */
    public static @Nullable String getCurrentWarehouse(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper)
            throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        String query = "SELECT CURRENT_WAREHOUSE()";
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            } else {
                return null;
            }
        }
    }

    public static boolean doesServiceExist_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
            @Nullable String serviceName) throws SQLException {
        // A blank name counts as absent without any query. Otherwise, any row from SHOW SERVICES
        // LIKE the name counts as the service existing.
        if (StringUtils.isBlank(serviceName)) return false;
        return !listServices_NT(sqlWrapper, serviceName).isEmpty();
    }

    public static @NonNull List<SnowparkService> listServices_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper)
            throws SQLException {
        // A null name means no LIKE clause, so every service visible to the session is listed.
        return listServices_NT(sqlWrapper, null);
    }

    /**
     * Builds one entry per endpoint across all services, each carrying the health of the service
     * that owns it.
     */
    public static @NonNull List<ExternalInfraEndpoint> listEndpoints_NT(
            SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        SQLDialect dialect = sqlWrapper.getDialect();
        List<SnowparkService> services = listServices_NT(sqlWrapper);
        final List<ExternalInfraEndpoint> externalInfraEndpoints = new ArrayList<>();
        // Each service costs one status query plus one SHOW ENDPOINTS query, so the number of
        // round trips grows with the number of services.
        for (SnowparkService service : services) {
            var statuses = getServiceStatuses_NT(sqlWrapper, service.name);
            // Health and messages are computed once per service and shared by all of that
            // service's endpoints.
            Pair<DeploymentHealth, InfoMessage.InfoMessages> healthAndMessages =
                    SnowparkDeploymentStatusReporter.checkServiceStatusesHealth(statuses);
            List<ExternalInfraEndpoint> endpoints = getEndpointsInfo_NT(sqlWrapper, service.name).stream()
                    .map(e -> {
                        // For example, endpoint ep of service svc gets the unique name svc.ep. Its
                        // full id is the quoted database, schema and service joined by dots,
                        // followed by .ep, with the endpoint name itself left unquoted.
                        var endpointName = getEndpointUniqueName(e.name, service.name);
                        var endpointFullId = getEndpointFullId(e.name, service.name,
                                service.databaseName, service.schemaName, dialect);
                        var resourceLink = e.ingressUrl != null ? "https://" + e.ingressUrl : null;
                        return new ExternalInfraEndpoint(null, endpointName, endpointFullId, healthAndMessages.first,
                                healthAndMessages.second, resourceLink);
                    })
                    .collect(Collectors.toList());
            externalInfraEndpoints.addAll(endpoints);
        }
        return externalInfraEndpoints;
    }

    private static @NonNull String getQualifiedName(@NonNull String name, @NonNull String database,
            @NonNull String schema, @NonNull SQLDialect dialect) {
        var quotedName = dialect.quoteIdentifier(name);
        var quotedDatabase = dialect.quoteIdentifier(database);
        var quotedSchema = dialect.quoteIdentifier(schema);
        // The three parts are quoted separately and joined in database, schema, name order.
        return String.format("%s.%s.%s", quotedDatabase, quotedSchema, quotedName);
    }

    private static String getEndpointFullId(@NonNull String endpointName, @NonNull String serviceName,
            @NonNull String database, @NonNull String schema, @NonNull SQLDialect dialect) {
        var serviceQualifiedName = getQualifiedName(serviceName, database, schema, dialect);
        // Appends the raw endpoint name after the qualified service name.
        return String.format("%s.%s", serviceQualifiedName, endpointName);
    }

    private static String getEndpointUniqueName(@NonNull String endpointName, @NonNull String serviceName) {
        return String.format("%s.%s", serviceName, endpointName);
    }

    public static @Nullable String getPublicEndpointUrl_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
            @Nullable String service, @NonNull String endpoint) throws InterruptedException, SQLException, IOException {
        // Goes through getPublicEndpoint_NT, so this can block while provisioning is in progress.
        // It returns null when the service or endpoint is not found.
        SnowparkDeployedEndpoint endpointInfo = getPublicEndpoint_NT(sqlWrapper, service, endpoint);
        return endpointInfo != null ? endpointInfo.ingressUrl : null;
    }


    /**
     * Wait a bit until a service is ready (no PENDING status anymore or no service at all)
     * However, we only wait a bit, it might not be ready in the future.
     */
    public static void waitABitUntilServiceIsReady_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
            @Nullable String serviceName) throws SQLException, IOException, InterruptedException {
        // The list of statuses is reduced to one by SnowparkServiceStatus.getWorse before it is
        // tested. When that yields null, the loop does not run.
        var status = SnowparkServiceStatus.getWorse(getServiceStatuses_NT(sqlWrapper, serviceName));
        BackOff backOff = BACKOFF_STRATEGY.build();
        // Only PENDING, compared case-insensitively, keeps the loop going; any other status
        // returns at once.
        while ("PENDING".equalsIgnoreCase(status != null ? status.status : null)) {
            long millis = backOff.nextBackOffMillis();
            // nextBackOffMillis returns BackOff.STOP (-1) once the policy's time is used up. The
            // method then returns without error, so callers must check the status again
            // themselves.
            if (millis <= 0) break;
            Thread.sleep(millis);
            status = SnowparkServiceStatus.getWorse(getServiceStatuses_NT(sqlWrapper, serviceName));
        }
    }

    public static @Nullable SnowparkDeployedEndpoint getPublicEndpoint_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
        @Nullable String service, @NonNull String endpointName) throws InterruptedException, SQLException, IOException {
        TransactionContext.assertNoAttachedTransaction();
        // Waits for the named endpoint's ingress URL to leave the provisioning placeholder,
        // polling on the shared back-off.
        SnowparkDeployedEndpoint endpointInfo = getEndpointInfo_NT(sqlWrapper, service, endpointName);
        BackOff backOff = BACKOFF_STRATEGY.build();
        // The match against this placeholder text is exact and case-sensitive. A null endpoint
        // ends the loop immediately.
        while ("Endpoints provisioning in progress... check back in a few minutes".equals(endpointInfo != null ? endpointInfo.ingressUrl : null)) {
            long millis = backOff.nextBackOffMillis();
            // When the back-off is exhausted, the last fetched endpoint is returned, and its
            // ingressUrl may still be the placeholder rather than a host.
            if (millis <= 0) break;
            Thread.sleep(millis);
            endpointInfo = getEndpointInfo_NT(sqlWrapper, service, endpointName);
        }
        return endpointInfo;
    }

    public static boolean isImageRepositoryAccessible_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
            @Nullable String imageRepositoryURL) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        // A blank URL returns false without running any query.
        if (StringUtils.isBlank(imageRepositoryURL)) return false;
        String query = "SHOW IMAGE REPOSITORIES IN ACCOUNT";
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            String repositoryUrl;
            // Scans every repository in the account and returns true on the first exact,
            // case-sensitive match of repository_url.
            while (rs.next()) {
                repositoryUrl = rs.getString("repository_url");
                if (imageRepositoryURL.equals(repositoryUrl)) return true;
            }
        }
        return false;
    }

    public static @Nullable SnowparkComputePool getComputePool_NT(
            SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper, @Nullable String computePoolName)
            throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        if (StringUtils.isBlank(computePoolName)) return null;
        String quotedComputePool = sqlWrapper.getDialect().quoteString(computePoolName);
        // LIKE takes a string pattern, so the name is quoted as a literal. Only the first matching
        // row is mapped.
        String query = String.format("SHOW COMPUTE POOLS LIKE %s", quotedComputePool);
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return mapToComputePool(rs);
            } else {
                return null;
            }
        }
    }

    /**
     * Accepts three PEM shapes: encrypted PKCS#8, decrypted with the password; a key pair, from
     * which the private part is taken; and unencrypted PKCS#8. Anything else, including empty text
     * where readObject returns null, raises an IOException.
     */
    private static PrivateKey extractPrivateKeyWithBouncyCastle(byte[] privateKeyBytes, String privateKeyPwd)
            throws IOException, PKCSException, OperatorCreationException {

        logger.info("Extracting private key using Bouncy Castle provider");
        PrivateKeyInfo privateKeyInfo = null;
        // The key bytes are read as UTF-8 PEM text.
        try (PEMParser pemParser = new PEMParser(new StringReader(new String(privateKeyBytes, StandardCharsets.UTF_8)))) {
            Object pemObject = pemParser.readObject();
            if (pemObject instanceof PKCS8EncryptedPrivateKeyInfo) {
                PKCS8EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (PKCS8EncryptedPrivateKeyInfo) pemObject;
                // The password is used only in this encrypted branch.
                InputDecryptorProvider pkcs8Prov = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(privateKeyPwd.toCharArray());
                privateKeyInfo = encryptedPrivateKeyInfo.decryptPrivateKeyInfo(pkcs8Prov);
            } else if (pemObject instanceof PEMKeyPair) {
                privateKeyInfo = ((PEMKeyPair) pemObject).getPrivateKeyInfo();
            } else if (pemObject instanceof PrivateKeyInfo) {
                privateKeyInfo = (PrivateKeyInfo) pemObject;
            } else {
                throw new IOException("PEM parser for the private key leads to an unexpected object " + pemObject);
            }
        }
        // The provider named BC must already be registered, which getSnowflakeKeyPairToken does
        // before calling this method.
        final JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
        return converter.getPrivateKey(privateKeyInfo);
    }

    public static String getSnowflakeKeyPairToken(SnowflakeConnection connection, SnowflakeConnection.SerializableSnowflakeCredentials creds) throws DKUSecurityException {
        // Takes the connection's properties and account identifier plus the resolved user, base64
        // key and key password.
        return getSnowflakeKeyPairToken(connection.getDkuPropertiesAsParams(), connection.getAccountIdentifier(), creds.user, creds.privateKeyB64, creds.privateKeyPassword);

    }

    /**
     * For example, account my.acct and user bob give subject MY-ACCT.BOB and issuer
     * MY-ACCT.BOB.SHA256:<fp>, where fp is the base64 SHA-256 of the DER-encoded public key.
     */
    public static String getSnowflakeKeyPairToken(Params dkuProperties, String snowflakeAccount, String username, String privateKeyB64, String privateKeyPassword) throws DKUSecurityException {
        // The base64 value decodes to PEM text, which is then parsed below.
        byte[] key = Base64.getDecoder().decode(privateKeyB64);
        // Dots in the account become dashes, and both the account and the user are upper-cased
        // before they go into the claims.
        String account = snowflakeAccount.toUpperCase().replace(".", "-");
        String user = username.toUpperCase();
        try {
            // Security.addProvider does nothing and returns -1 when a provider with that name is
            // already installed, so repeated calls leave a single registration.
            Security.addProvider(new BouncyCastleProvider());
            final PrivateKey privateKey = extractPrivateKeyWithBouncyCastle(key, privateKeyPassword);
            // A non-RSA key fails this cast; the catch below turns that failure into a
            // DKUSecurityException.
            RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey) privateKey;
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(rsaPrivateCrtKey.getModulus(),
                    rsaPrivateCrtKey.getPublicExponent());
            // The public key is rebuilt from the CRT key's modulus and public exponent, so no
            // separate public key input is needed.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(rsaPublicKeySpec);
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getEncoded gives the X.509 DER form, and that form is what gets hashed into the
            // fingerprint.
            byte[] encodedHash = digest.digest(publicKey.getEncoded());
            JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
            final String sub = String.format("%s.%s", account, user);
            final String iss = String.format("%s.%s.%s", account, user,
                    "SHA256:" + Base64.getEncoder().encodeToString(encodedHash));
            final Date iat = new Date(System.currentTimeMillis());
            // The token expires one hour after it is issued: 3600000 ms.
            final Date exp = new Date(iat.getTime() + 3600000);
            final JWTClaimsSet claimsSet =
                    builder.issuer(iss).subject(sub).issueTime(iat).expirationTime(exp).build();
            SignedJWT signedJWT = new SignedJWT(
                    new JWSHeader(JWSAlgorithm.RS256),
                    claimsSet);
            JWSSigner signer = new RSASSASigner(privateKey);
            signedJWT.sign(signer);

            // Logging is opt-in per connection. The helper logs the token without its signature,
            // and the full signed token is logged only when the separate global flag is also on.
            if (dkuProperties.getBoolParam("dku.snowflake.auth.privateKey.logJWT", false)) {
                PerUserOAuth2Helper.logAsJWTWithoutSignatureOrNothing(signedJWT.serialize(),
                        "Generated Snowflake auth JWT from private key: %s");
                if (DKUApp.getParams().getBoolParam("dku.dangerous.snowflake.auth.privateKey.logJWT.withSignature", false)) {
                    logger.debugV("Generated Snowflake auth JWT with signature: %s", signedJWT.serialize());
                }
            }
            return signedJWT.serialize();
        } catch (Exception exc) {
            // Every failure, checked or unchecked, such as a wrong password or an unexpected PEM
            // object, surfaces as this single exception with its cause attached.
            throw new DKUSecurityException("Unable to generate a JWT token", exc);
        }
    }

    /**
     * Resolves the connection's credentials, posts a login request to the account host, and
     * returns the data object of the reply.
     */
    public static @NonNull JsonObject getSnowflakeToken_NT(@NonNull AuthCtx authCtx,
            @NonNull SnowflakeConnection connection) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        // This connection could require the creation of an access token from the oauth2 token with the given scopes
        // Get credentials with this access token
        SnowflakeConnection.SerializableSnowflakeCredentials creds = connection.getFullyResolvedCredentials_fsLike(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                SnowflakeConnection.SerializableSnowflakeCredentials.class);
        // And now we can also acquire a session token with this information
        SnowflakeConnection.Params params = connection.getParams();
        // The login URL is built from the connection's host parameter with an https scheme.
        String loginUrl = "https://" + params.host;
        JsonObject tokenRequestBody = new JsonObject();
        // Each auth type fills the request body differently. Any other type sends an empty data
        // object.
        switch (creds.authType) {
            case OAUTH2_APP:
                tokenRequestBody.addProperty("AUTHENTICATOR", "OAUTH");
                tokenRequestBody.addProperty("TOKEN", creds.oauth2AccessToken);
                break;
            case PASSWORD:
                tokenRequestBody.addProperty("LOGIN_NAME", creds.user);
                tokenRequestBody.addProperty("PASSWORD", creds.password);
                break;
            case KEY_PAIR:
                tokenRequestBody.addProperty("AUTHENTICATOR", "SNOWFLAKE_JWT");
                // For key pairs, a fresh one-hour JWT is signed on every call.
                tokenRequestBody.addProperty("TOKEN",
                        getSnowflakeKeyPairToken(connection, creds));
                break;
            default:
                break;
        }
        // The request body is wrapped as {"data": {...}} before it is posted.
        JsonObject tokenRequest = new JsonObject();
        tokenRequest.add("data", tokenRequestBody);
        JsonObject tokenResponse;
        // The client uses the connection's proxy settings and is closed after the single request.
        try (ExternalJSONAPIClient loginClient = new ExternalJSONAPIClient(loginUrl, null, true,
                connection.getProxySettings())) {
            tokenResponse = loginClient.postObjectToJSON("session/v1/login-request", JsonObject.class,
                    tokenRequest);
        }
        // A false success flag raises an IOException that includes the whole response.
        if (!tokenResponse.get("success").getAsBoolean()) {
            throw new IOException("Unable to acquire Snowflake token :" + tokenResponse.toString());
        }
        return tokenResponse.get("data").getAsJsonObject();
    }

    private static @NonNull List<SnowparkDeployedEndpoint> getEndpointsInfo_NT(
            SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper, @Nullable String service)
            throws SQLException {
        // A blank service gives an empty list without running any query.
        if (StringUtils.isBlank(service)) return new ArrayList<>();
        final List<SnowparkDeployedEndpoint> endpoints = new ArrayList<>();
        String quotedService = sqlWrapper.getDialect().quoteIdentifier(service);
        String query = String.format("SHOW ENDPOINTS IN SERVICE %s", quotedService);
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Each endpoint row is mapped by name, ingress_url and port.
                SnowparkDeployedEndpoint endpointInfo = mapToEndpoint(rs);
                endpoints.add(endpointInfo);
            }
            return endpoints;
        }
    }

    /**
     * A linear search by exact, case-sensitive endpoint name over the rows of SHOW ENDPOINTS. It
     * returns null when nothing matches.
     */
    private static @Nullable SnowparkDeployedEndpoint getEndpointInfo_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
            @Nullable String service, @NonNull String endpoint) throws SQLException {
        List<SnowparkDeployedEndpoint> endpoints = getEndpointsInfo_NT(sqlWrapper, service);
        for (SnowparkDeployedEndpoint endpointInfo: endpoints) {
            if (endpointInfo.name.equals(endpoint)) {
                return endpointInfo;
            }
        }
        return null;
    }

    /**
     * Columns are read by the names SHOW SERVICES returns. getInt yields 0 when an instance count
     * is SQL NULL.
     */
    private static SnowparkService mapToService(@NonNull ResultSet rs) throws SQLException {
        String name = rs.getString("name");
        String computePool = rs.getString("compute_pool");
        String databaseName = rs.getString("database_name");
        String schemaName = rs.getString("schema_name");
        int minInstances = rs.getInt("min_instances");
        int maxInstances = rs.getInt("max_instances");
        return new SnowparkService(name, databaseName, schemaName, computePool, minInstances, maxInstances);
    }

    private static SnowparkDeployedEndpoint mapToEndpoint(@NonNull ResultSet rs) throws SQLException {
        String name = rs.getString("name");
        String url = rs.getString("ingress_url");
        int port = rs.getInt("port");
        return new SnowparkDeployedEndpoint(name, url, port);
    }

    /**
     * Keeps only the function name and schema from each SHOW USER FUNCTIONS row.
     */
    private static SnowparkDeployedUserFunction mapToUdf(@NonNull ResultSet rs) throws SQLException {
        String name = rs.getString("name");
        String schema = rs.getString("schema_name");
        return new SnowparkDeployedUserFunction(name, schema);
    }


    /**
     * Reads the same columns as mapToService plus spec, which
     * SnowparkDetailedService.buildFromSpecification receives along with the other fields.
     */
    private static SnowparkDetailedService mapToDetailedService(@NonNull ResultSet rs) throws SQLException {
        String name = rs.getString("name");
        String computePool = rs.getString("compute_pool");
        String databaseName = rs.getString("database_name");
        String schemaName = rs.getString("schema_name");
        int minInstances = rs.getInt("min_instances");
        int maxInstances = rs.getInt("max_instances");
        String spec = rs.getString("spec");
        return SnowparkDetailedService.buildFromSpecification(name, databaseName, schemaName, computePool,
                minInstances, maxInstances, spec);
    }

    /**
     * Keeps only the pool name and its state text.
     */
    private static SnowparkComputePool mapToComputePool(@NonNull ResultSet rs) throws SQLException {
        String name = rs.getString("name");
        String state = rs.getString("state");
        return new SnowparkComputePool(name, state);
    }

    private static @Nullable List<SnowparkServiceStatus> mapToServiceStatuses(@NonNull ResultSet rs)
            throws SQLException {
        String content = rs.getString(1);
        // The anonymous TypeToken subclass keeps the element type, so the JSON array is parsed as
        // a list of SnowparkServiceStatus.
        return JSON.parse(content, new TypeToken<List<SnowparkServiceStatus>>() {});
    }


    /**
     * With a non-blank name, a LIKE clause narrows the listing; without one, every service is
     * returned. The result is never null but can be empty.
     */
    private static @NonNull List<SnowparkService> listServices_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
            @Nullable String serviceName) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        List<SnowparkService> services = new ArrayList<>();
        String query = "SHOW SERVICES";
        if (StringUtils.isNotBlank(serviceName)) {
            String quotedService = sqlWrapper.getDialect().quoteString(serviceName);
            query = query + String.format(" LIKE %s", quotedService);
        }
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                SnowparkService service = mapToService(rs);
                services.add(service);
            }
        }
        return services;
    }

    /**
     * Same shape as listServices_NT, for SHOW USER FUNCTIONS. The result is never null but can be
     * empty.
     */
    private static @NonNull List<SnowparkDeployedUserFunction> listUserFunctions_NT(SQLConnectionProvider.@NonNull SQLConnectionWrapper sqlWrapper,
                                                                      @Nullable String udfName) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        List<SnowparkDeployedUserFunction> udfs = new ArrayList<>();
        String query = "SHOW USER FUNCTIONS";
        if (StringUtils.isNotBlank(udfName)) {
            String quotedUdf = sqlWrapper.getDialect().quoteString(udfName);
            query = query + String.format(" LIKE %s", quotedUdf);
        }
        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                SnowparkDeployedUserFunction userFunction = mapToUdf(rs);
                udfs.add(userFunction);
            }
        }
        return udfs;
    }

    /**
     * Logs the full query text at info level, including any inlined specification or input, and
     * then prepares it. Callers close the returned statement with try-with-resources, which also
     * closes its result set.
     */
    public static PreparedStatement prepareStatementAndLogQuery(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper, String query) throws SQLException {
        logger.infoV("Run Snowflake query: %s", query);
        return sqlWrapper.prepareStatement(query);

    }
}
