/*
 * Static helpers that drive Snowflake's Snowpark container features through SQL on a
 * SQLConnectionWrapper, plus the token handshake used to call it over HTTP. A caller first opens a
 * wrapper with createSQLWrapper_NT, then passes it to the methods that create or drop services and
 * service functions, call functions, and describe services, endpoints, user functions, compute
 * pools and image repositories. Every query goes through prepareStatementAndLogQuery, which logs
 * the SQL text, and names are quoted with the wrapper's dialect: quoteIdentifier for object names,
 * quoteString for LIKE patterns and string arguments. Two polling methods share one exponential
 * back-off strategy, read once at class load, to wait for a service to leave PENDING or for an
 * endpoint URL to be provisioned. The token helpers build an RS256-signed JWT from a PEM key pair,
 * or post OAuth, password or key-pair credentials to the account's login endpoint to get a session
 * token.
 */
package com.daltetra.dip.externalinfras.snowpark;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.apideployer.datamodel.actual.snowpark.SnowparkDeploymentStatusReporter;
import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.InfoMessage;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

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

public class SnowparkUtils {

    /**
     * Default upper bound, in seconds, for the polling loops; 5 * 60 gives 300 seconds, used only
     * when the config key below is not set.
     */
    private static final int DEFAULT_DEPLOYMENT_TIMEOUT_S = 5 * 60;
    private static final String DEFAULT_DEPLOYMENT_TIMEOUT_CONFIG_KEY =
            "dku.deployer.deployment.snowflake.utils.deploymentTimeoutS";
    /**
     * Shared by waitABitUntilServiceIsReady_NT and getPublicEndpoint_NT; each call builds a fresh
     * BackOff from it, so the elapsed-time budget restarts for every wait.
     */
    private static final BackOffStrategy BACKOFF_STRATEGY;

    private final static DKULogger logger;
    static {
        // Read once in the static initializer, so a change to the config value takes effect only
        // when the class is loaded again.
        final int backOffTimeoutS = DKUApp.getParams()
                .getIntParam(DEFAULT_DEPLOYMENT_TIMEOUT_CONFIG_KEY, DEFAULT_DEPLOYMENT_TIMEOUT_S);
        // The timeout is turned into milliseconds for the strategy: the default 300 s becomes
        // 300000 ms. The product is computed in int, so it stays exact only up to 2,147,483
        // seconds.
        BACKOFF_STRATEGY = BackOffStrategy.expBackOff(5_000, 15_000, 1.015, backOffTimeoutS*1_000);
        logger = DKULogger.getLogger("dku.deployer.deployment.snowpark.utils");
    }

    /**
     * The class holds only static members and is never instantiated.
     */
    private SnowparkUtils() {
    }

    /**
     * Convenience overload that takes the role, warehouse, database and schema from the deployment
     * infra and forwards them with the timeouts unchanged.
     */
    public static SQLConnectionWrapper createSQLWrapper_NT(
            @Nonnull SnowflakeConnection connection,
            @Nonnull AuthCtx authCtx,
            @Nonnull SnowparkAPIDeploymentInfra infra,
            int connectTimeout, int socketTimeout
    ) throws SQLException, DKUSecurityException, InterruptedException {
        return createSQLWrapper_NT(
                connection, authCtx,
                infra.roleName, infra.warehouseName, infra.databaseName, infra.schemaName,
                connectTimeout, socketTimeout
        );
    }

    /**
     * Create the SQLConnectionWrapper
     * @param connection holds the credentials
     * @param authCtx the auth context
     * @param roleName - optional, if present privileges will be associated to that role
     * @param warehouseName - optional, if present computation will be done on that warehouse
     * @param databaseName - optional, if present the connection will use that database
     * @param schemaName - optional, if present the connection will use that schema
     * @param connectTimeout in millis
     * @param socketTimeout in millis
     * @return an SQL connection
     */
    public static SQLConnectionWrapper createSQLWrapper_NT(
            @Nonnull SnowflakeConnection connection,
            @Nonnull AuthCtx authCtx,
            @Nullable String roleName,
            @Nullable String warehouseName,
            @Nullable String databaseName,
            @Nullable String schemaName,
            int connectTimeout,
            int socketTimeout
    ) throws SQLException, DKUSecurityException, InterruptedException {
        try {
            // Connection data is fetched for the caller's auth context with a fixed project key;
            // the properties set below are layered on top of whatever that data already holds.
            SQLConnectionProvider.SQLConnectionData cd = connection.getConnectionData_NT(authCtx, "__DKU_ANY_PROJECT__");
            // Null or blank names are skipped, so only the values actually given override the
            // connection's own settings; for example a null role with database "DB" sets only db.
            if (!StringUtils.isBlank(databaseName)) cd.withProperty("db", databaseName);
            if (!StringUtils.isBlank(warehouseName)) cd.withProperty("warehouse", warehouseName);
            if (!StringUtils.isBlank(roleName)) cd.withProperty("role", roleName);
            if (!StringUtils.isBlank(schemaName)) cd.withProperty("schema", schemaName);
            // Set the timeouts
            cd.withProperty("net.snowflake.jdbc.http_client_connection_timeout_in_ms", String.valueOf(connectTimeout));
            cd.withProperty("net.snowflake.jdbc.http_client_socket_timeout_in_ms", String.valueOf(socketTimeout));
            return SQLConnectionProvider.newConnection(cd, authCtx, null);
        } catch (SQLException e) {
            // Only SQLException is wrapped here, into a coded deployer error carrying the message
            // of the whole cause chain; security and interruption exceptions propagate as thrown.
            throw new CodedSQLException(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_INVALID_CONNECTION, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public static void createService_NT(
            SQLConnectionWrapper sqlWrapper,
            SnowparkDetailedService service,
            String specification
    ) throws SQLException {
        // Checked before any remote call so that this DDL is never issued while a transaction is
        // attached.
        TransactionContext.assertNoAttachedTransaction();
        final SQLDialect dialect = sqlWrapper.getDialect();

        // Service and pool names are quoted as identifiers, while the specification text is
        // inserted verbatim between the $$ delimiters, so it must not itself contain $$.
        final String quotedService = dialect.quoteIdentifier(service.name);
        final String quotedComputePool = dialect.quoteIdentifier(service.computePoolName);

        // With min 1 and max 3 the statement reads CREATE SERVICE <service> IN COMPUTE POOL <pool>
        // FROM SPECIFICATION $$ <spec> $$ MIN_INSTANCES=1 MAX_INSTANCES=3, the counts written as
        // plain numbers.
        final String query = String.format(
                "CREATE SERVICE %s IN COMPUTE POOL %s FROM SPECIFICATION $$ %s $$ MIN_INSTANCES=%s MAX_INSTANCES=%s",
                quotedService,
                quotedComputePool,
                specification,
                service.minInstances,
                service.maxInstances
        );

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            // executeQuery is used for DDL too; the result is ignored and try-with-resources
            // closes the statement even when the query fails.
            ps.executeQuery();
        }
    }

    public static void dropService_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nullable String service
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        // A null or blank name is a no-op, and IF EXISTS makes dropping an absent service succeed,
        // so the drop can be repeated safely during cleanup.
        if(StringUtils.isBlank(service)) return;

        final String quotedService = sqlWrapper.getDialect().quoteIdentifier(service);

        final String query = String.format("DROP SERVICE IF EXISTS %s", quotedService);

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ps.executeQuery();
        }
    }

    /**
     * Creates a service function with one varchar argument named InputText returning varchar;
     * dropUdf_NT relies on this exact signature.
     */
    public static void createUdf_NT(
            SQLConnectionWrapper sqlWrapper,
            String functionName,
            String snowparkService,
            String endpointName,
            String route
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        final SQLDialect dialect = sqlWrapper.getDialect();

        final String quotedUdf = dialect.quoteIdentifier(functionName);
        // The function name, service and endpoint are identifiers; only the route is written as
        // a string literal in the CREATE FUNCTION clause.
        final String quotedService = dialect.quoteIdentifier(snowparkService);
        final String quotedEndpoint = dialect.quoteIdentifier(endpointName);
        // The function name, service and endpoint are quoted as identifiers, and the route becomes
        // the string literal after AS.
        final String quotedRoute = dialect.quoteString(route);

        final String query = String.format(
                "CREATE FUNCTION %s(InputText varchar) RETURNS varchar SERVICE=%s ENDPOINT=%s AS %s",
                quotedUdf,
                quotedService,
                quotedEndpoint,
                quotedRoute
        );

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ps.executeQuery();
        }
    }

    public static void dropUdf_NT(
            SQLConnectionWrapper sqlWrapper,
            @Nullable String functionName
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        if(StringUtils.isBlank(functionName)) return;

        final String quotedUdf = sqlWrapper.getDialect().quoteIdentifier(functionName);

        // The (varchar) argument list must match the signature written by createUdf_NT, since
        // Snowflake identifies a function by name and argument types; changing one requires
        // changing the other.
        final String query = String.format("DROP FUNCTION IF EXISTS %s(varchar)", quotedUdf);

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ps.executeQuery();
        }
    }

    public static String callUdf_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nonnull String functionName,
            @Nonnull String input
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        final SQLDialect dialect = sqlWrapper.getDialect();

        // The input is sent as a string literal, so SELECT <function>(<quoted input>) returns one
        // row whose first column is the function's varchar reply.
        final String quotedInput = dialect.quoteString(input);
        final String quotedUdf = dialect.quoteIdentifier(functionName);

        final String query = String.format("SELECT %s(%s)", quotedUdf, quotedInput);

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            final ResultSet rs = ps.executeQuery();

            // Only the first column of the first row is read; no row gives null. Closing the
            // statement also closes its result set.
            if(rs.next()) return rs.getString(1);
            return null;
        }
    }

    /**
     * Detailed description of a Snowflake Service.
     *
     * @param sqlWrapper holds the connection to Snowflake.
     * @param serviceName the name of the Snowpark service to be described.
     * @return the Snowpark service if it exists, otherwise null.
     */
    @Nullable
    public static SnowparkDetailedService getService_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nullable String serviceName
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        // The existence check runs a SHOW SERVICES LIKE query first, so DESCRIBE is never issued
        // for a missing or blank name; LIKE treats _ and % as wildcards, so the check matches by
        // pattern.
        if(!doesServiceExist_NT(sqlWrapper, serviceName)) return null;

        final String quotedService = sqlWrapper.getDialect().quoteIdentifier(serviceName);
        final String query = String.format("DESCRIBE SERVICE %s", quotedService);

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            // DESCRIBE SERVICE returns one row per service; only the first is mapped, including
            // its spec column.
            if(rs.next()) return mapToDetailedService(rs);
            return null;
        }
    }

    @Nullable
    public static List<SnowparkServiceStatus> getServiceStatuses_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nullable String serviceName
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        if (!doesServiceExist_NT(sqlWrapper, serviceName)) return null;

        // quoteString rather than quoteIdentifier, because the name is passed as a string argument
        // to SYSTEM$GET_SERVICE_STATUS rather than used as an object name.
        final String quotedService = sqlWrapper.getDialect().quoteString(serviceName);
        final String query = String.format(("SELECT SYSTEM$GET_SERVICE_STATUS(%s)"), quotedService);

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)){
            final ResultSet rs = ps.executeQuery();
            // The first column holds a JSON array with one status object per container instance,
            // which is parsed into the list.
            if (rs.next()) return mapToServiceStatuses(rs);
            return null;
        }
    }

    @Nullable
    public static SnowparkDeployedUserFunction getUserFunction_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nullable String udfName
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        // A blank name returns null without querying, which also keeps the LIKE filter below from
        // being dropped and listing every function.
        if(StringUtils.isBlank(udfName)) return null;

        List<SnowparkDeployedUserFunction> userFunctions = listUserFunctions_NT(sqlWrapper, udfName);

        if(userFunctions.isEmpty()) return null;
        // The name is a LIKE pattern, so several functions may match; the first row in SHOW output
        // order wins.
        return userFunctions.get(0);
    }

    @Nullable
    public static String getCurrentDatabase(
            @Nonnull SQLConnectionWrapper sqlWrapper
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        // Reports the session's current database, which reflects the db property set in
        // createSQLWrapper_NT, if any; an SQL NULL or no row both yield null.
        final var query = "SELECT CURRENT_DATABASE()";

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)){
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) return rs.getString(1);
            return null;
        }
    }

    @Nullable
    public static String getCurrentSchema(
            @Nonnull SQLConnectionWrapper sqlWrapper
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        // Same pattern for the session's current schema.
        final var query = "SELECT CURRENT_SCHEMA()";

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)){
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) return rs.getString(1);
            return null;
        }
    }

    @Nullable
    public static String getCurrentWarehouse(
            @Nonnull SQLConnectionWrapper sqlWrapper
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        // Same pattern for the session's current warehouse.
        final var query = "SELECT CURRENT_WAREHOUSE()";

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)){
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) return rs.getString(1);
            return null;
        }
    }

    public static boolean doesServiceExist_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nullable String serviceName
    ) throws SQLException {
        // Blank names short-circuit to false, so no SHOW SERVICES query lists every service.
        if(StringUtils.isBlank(serviceName)) return false;
        return !(listServices_NT(sqlWrapper, serviceName).isEmpty());
    }

    @Nonnull
    public static List<SnowparkService> listServices_NT(SQLConnectionWrapper sqlWrapper) throws SQLException {
        // A null pattern makes the private overload run an unfiltered SHOW SERVICES.
        return listServices_NT(sqlWrapper, null);
    }

    /**
     * Returns the endpoints of all services of the Snowflake infrastructure.
     *
     * @param sqlWrapper holds the connections to Snowflake.
     */
    @Nonnull
    public static List<ExternalInfraEndpoint> listEndpoints_NT(SQLConnectionWrapper sqlWrapper) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        final SQLDialect dialect = sqlWrapper.getDialect();

        // Each service costs further queries: a status lookup that itself reruns SHOW SERVICES
        // LIKE, the status query, and SHOW ENDPOINTS. For 4 services that is 1 + 3 × 4 = 13
        // queries.
        List<SnowparkService> services= listServices_NT(sqlWrapper);
        List<ExternalInfraEndpoint> externalInfraEndpoints = new ArrayList<>();


        for(SnowparkService service : services) {
            List<SnowparkServiceStatus> statuses = getServiceStatuses_NT(sqlWrapper, service.name);
            // Health and messages are computed once per service and shared by every endpoint of
            // that service.
            Pair<DeploymentHealth, InfoMessage.InfoMessages> healthAndMessages = SnowparkDeploymentStatusReporter.checkServiceStatusesHealth(statuses);

            List<ExternalInfraEndpoint> endpoints = getEndpointsInfo_NT(sqlWrapper, service.name).stream().map(
                    e -> {
                        // The unique name is unquoted, e.g. service "svc" and endpoint "ep" give
                        // "svc.ep", while the full id quotes the database, schema and service and
                        // appends the endpoint name unquoted.
                        String endpointName = getEndpointUniqueName(e.name, service.name);
                        String endpointFullId =
                                getEndpointFullId(e.name, service.name, service.databaseName, service.schemaName, dialect);
                        String resourceLink = e.ingressUrl != null ? "https://" + e.ingressUrl : null;
                        return new ExternalInfraEndpoint(
                                null,
                                endpointName,
                                endpointFullId,
                                healthAndMessages.first,
                                healthAndMessages.second,
                                resourceLink
                        );
                    }
                    ).collect(Collectors.toList());

            externalInfraEndpoints.addAll(endpoints);
        }

        return externalInfraEndpoints;
    }

    /**
     * Get quoted qualified name.
     *
     * @param name an operation, a compute pool, a service, ...
     */
    @Nonnull
    private static String getQualifiedName(
            @Nonnull String name,
            @Nonnull String database,
            @Nonnull String schema,
            @Nonnull SQLDialect dialect
    ) {
        // Each part is quoted separately, so names with dots or mixed case keep their meaning in
        // the dotted result.
        final String quotedName = dialect.quoteIdentifier(name);
        final String quotedDatabase = dialect.quoteIdentifier(database);
        final String quotedSchema = dialect.quoteIdentifier(schema);

        // For name "svc", database "DB" and schema "SC" this yields the quoted forms of DB, SC and
        // svc joined by dots, in that order.
        return String.format("%s.%s.%s", quotedDatabase, quotedSchema, quotedName);
    }

    private static String getEndpointFullId(
            @Nonnull String endpointName,
            @Nonnull String serviceName,
            @Nonnull String database,
            @Nonnull String schema,
            @Nonnull SQLDialect dialect) {
        String serviceQualifiedName = getQualifiedName(serviceName, database, schema, dialect);

        // The endpoint part is appended without quoting after the quoted service path.
        return String.format("%s.%s", serviceQualifiedName, endpointName);
    }

    private static String getEndpointUniqueName(
            @Nonnull String endpointName, @Nonnull String serviceName) {
        return String.format("%s.%s", serviceName, endpointName);
    }
    /**
     * Retrieves the publicly accessible URL of the given endpoint.
     * The function waits with an exponential back-off schedule, up to the configured
     * deployment timeout (5 minutes by default), for the endpoint to be created and the URL to be available.
     *
     * @param sqlWrapper holds the connections to Snowflake.
     * @param service is the name of the service.
     * @param endpoint is the name of the endpoint.
     */
    @Nullable
    public static String getPublicEndpointUrl_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nullable String service,
            @Nonnull String endpoint
    ) throws InterruptedException, SQLException, IOException {
        // Delegates all waiting to getPublicEndpoint_NT and keeps only the ingress URL; null when
        // the service or endpoint is not found.
        final SnowparkDeployedEndpoint endpointInfo =
                getPublicEndpoint_NT(sqlWrapper, service, endpoint);
        return endpointInfo != null ? endpointInfo.ingressUrl : null;
    }

    public static void waitABitUntilServiceIsReady_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nullable String serviceName
    ) throws SQLException, IOException, InterruptedException {
        // The per-instance statuses are reduced to one by getWorse, and the loop below keys on
        // that single status.
        SnowparkServiceStatus status = SnowparkServiceStatus.getWorse(getServiceStatuses_NT(sqlWrapper, serviceName));
        BackOff backOff = BACKOFF_STRATEGY.build();
        // The loop continues only while the status is PENDING, case-insensitive; any other status,
        // or a null status, stops it at once. It returns without error on timeout, so callers must
        // check the status themselves.
        while("PENDING".equalsIgnoreCase(status != null ? status.status : null)) {
            final long millis = backOff.nextBackOffMillis();
            // nextBackOffMillis returns BackOff.STOP (-1) once the elapsed budget is spent, which
            // ends the wait.
            if(millis <= 0) break;
            Thread.sleep(millis);
            status = SnowparkServiceStatus.getWorse(getServiceStatuses_NT(sqlWrapper, serviceName));
        }
    }

    /**
     * Retrieves detailed information about the given endpoint with the publicly
     * accessible URL. The function waits with an exponential back-off schedule,
     * up to the configured deployment timeout (5 minutes by default), for the endpoint
     * to be created and the URL to be available.
     *
     * @param sqlWrapper holds the connections to Snowflake.
     * @param service is the name of the service.
     * @param endpointName is the name of the endpoint.
     */
    @Nullable
    public static SnowparkDeployedEndpoint getPublicEndpoint_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nullable String service,
            @Nonnull String endpointName
    ) throws InterruptedException, SQLException, IOException {
        TransactionContext.assertNoAttachedTransaction();

        // The first lookup happens before any sleep, so an endpoint that is already provisioned
        // returns without waiting.
        SnowparkDeployedEndpoint endpoint = getEndpointInfo_NT(sqlWrapper, service, endpointName);
        final BackOff backOff = BACKOFF_STRATEGY.build();

        // Poll endpoints info at regular interval until the url is available under Ingress url
        // or deployment timeout is reached.
        while("Endpoints provisioning in progress... check back in a few minutes".equals(endpoint != null ? endpoint.ingressUrl : null)) {
            final long millis = backOff.nextBackOffMillis();
            if(millis <= 0) break;
            Thread.sleep(millis);
            endpoint = getEndpointInfo_NT(sqlWrapper, service, endpointName);
        }

        // On timeout the last endpoint seen is returned, which may still carry the provisioning
        // message instead of a URL.
        return endpoint;
    }

    /**
     * Checks whether the image repository is available or not.
     * Returns false if imageRepository url is null or blank.
     *
     * @param sqlWrapper holds the connections to Snowflake.
     * @param imageRepositoryURL is the name of the image repository.
     */
    public static boolean isImageRepositoryAccessible_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nullable String imageRepositoryURL
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        // Return false if imageRepositoryURL is blank.
        if(StringUtils.isBlank(imageRepositoryURL)) return false;

        // All repositories in the account are listed and compared client-side, so the cost grows
        // with the number of repositories rather than using a filter.
        final String query = "SHOW IMAGE REPOSITORIES IN ACCOUNT";

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();

            // loop through the result set
            while (rs.next()) {
                String repositoryUrl = rs.getString("repository_url");

                // Check if the repository_url matches
                if (imageRepositoryURL.equals(repositoryUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Retrieves the compute pool with the given name.
     * Returns null if the compute pool name is null or blank, or if no compute pool matches.
     *
     * @param sqlWrapper holds the connections to Snowflake.
     * @param computePoolName is the name of the compute pool to retrieve.
     */
    @Nullable
    public static SnowparkComputePool getComputePool_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nullable String computePoolName
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        if(StringUtils.isBlank(computePoolName)) return null;

        final String quotedComputePool = sqlWrapper.getDialect().quoteString(computePoolName);
        // The name is a LIKE pattern, so wildcards in it can match other pools; only the first row
        // is mapped.
        final String query = String.format("SHOW COMPUTE POOLS LIKE %s", quotedComputePool);

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            final ResultSet rs = ps.executeQuery();
            if(rs.next()) return mapToComputePool(rs);
            return null;
        }
    }

    /**
     * Extract the private key using Bouncy Castle provider.
     *
     * @return The private key
     */
    private static PrivateKey extractPrivateKeyWithBouncyCastle(
            byte[] privateKeyBytes, String privateKeyPwd
    ) throws IOException, PKCSException, OperatorCreationException {
        logger.info("Extracting private key using Bouncy Castle provider");
        // Stays null until one of the three accepted PEM forms is recognised; every other path
        // throws before it is used.
        PrivateKeyInfo  pki = null;
        try (PEMParser pemParser = new PEMParser(new StringReader(new String(privateKeyBytes, StandardCharsets.UTF_8)))){
            Object pemObject = pemParser.readObject();
            // An encrypted PKCS#8 block is decrypted with the password, which must be non-null
            // here because toCharArray is called on it.
            if (pemObject instanceof PKCS8EncryptedPrivateKeyInfo) {
                PKCS8EncryptedPrivateKeyInfo encrpki = (PKCS8EncryptedPrivateKeyInfo) pemObject;
                InputDecryptorProvider pkcs8Prov =
                        new JceOpenSSLPKCS8DecryptorProviderBuilder()
                                .build(privateKeyPwd.toCharArray());
                pki = encrpki.decryptPrivateKeyInfo(pkcs8Prov);
            }
            else if (pemObject instanceof PEMKeyPair) {
                pki = ((PEMKeyPair) pemObject).getPrivateKeyInfo();
            }
            else if (pemObject instanceof PrivateKeyInfo) {
                pki = (PrivateKeyInfo)  pemObject;
            }
            else {
                // Any other object, including null when the text holds no PEM block, is rejected
                // with the object's text in the message.
                throw new IOException("PEM parser for the private key leads to an unexpected object " + pemObject);
            }
        }
        // The BC provider must already be registered; getSnowflakeKeyPairToken adds it before
        // calling this method.
        final JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
        return converter.getPrivateKey(pki);
    }

    /**
     * Get a JWT token from a snowflake key pair credential.
     *
     * @param  creds - The credential of type KEY_PAIR
     * @return The token
     */
    public static String getSnowflakeKeyPairToken(
            SnowflakeConnection connection,
            SnowflakeConnection.SerializableSnowflakeCredentials creds) throws DKUSecurityException {
        // The stored key is the Base64 of the PEM text; this decode runs outside the try below, so
        // invalid Base64 surfaces as IllegalArgumentException rather than DKUSecurityException.
        final byte[] key = Base64.getDecoder().decode(creds.privateKeyB64);
        // Account identifiers are upper-cased and dots replaced by hyphens, e.g. "ab.cd" becomes
        // "AB-CD", and the user is upper-cased, because both feed the JWT claims.
        final String account = connection.getAccountIdentifier()
                .toUpperCase().replace(".", "-");
        final String user = creds.user.toUpperCase();

        try {
            // Security.addProvider returns -1 and changes nothing when a provider of that name is
            // already installed, so repeated calls do not stack providers.
            Security.addProvider(new BouncyCastleProvider());
            final PrivateKey privateKey = extractPrivateKeyWithBouncyCastle(key, creds.privateKeyPassword);
            // Only RSA CRT keys are accepted; any other key type fails the cast and is wrapped by
            // the catch below.
            RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey) privateKey;
            // The public key is rebuilt from the private key's modulus and public exponent, so no
            // separate public key needs to be stored.
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(
                    rsaPrivateCrtKey.getModulus(),
                    rsaPrivateCrtKey.getPublicExponent()
            );
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashing the X.509-encoded public key gives the SHA-256 fingerprint that goes into
            // the issuer claim.
            byte[] encodedHash = digest.digest(publicKey.getEncoded());

            JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
            final String sub = String.format("%s.%s",account,user);
            // For account "AB-CD" and user "BOB" the subject is "AB-CD.BOB" and the issuer is
            // "AB-CD.BOB.SHA256:" followed by the Base64 fingerprint.
            final String iss = String.format("%s.%s.%s",account,user,"SHA256:" + Base64.getEncoder().encodeToString(encodedHash));
            final Date iat = new Date(System.currentTimeMillis());
            // 3,600,000 ms puts expiry one hour after issue time.
            final Date exp = new Date(iat.getTime() + 3600000L);
            final JWTClaimsSet claimsSet = builder
                    .issuer(iss)
                    .subject(sub)
                    .issueTime(iat)
                    .expirationTime(exp)
                    .build();
            SignedJWT signedJWT = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claimsSet);
            JWSSigner signer = new RSASSASigner(privateKey);
            signedJWT.sign(signer);

            return signedJWT.serialize();

        } catch(Exception exc) {
            // Every failure inside the try, from PEM parsing to signing, is reported as a
            // DKUSecurityException with the original as cause.
            throw new DKUSecurityException("Unable to generate a JWT token", exc);
        }
    }

    /**
     * Get a temporary token from a Snowflake connection.
     *
     * @param connection is the Snowflake connection to use.
     * @return the Snowflake token.
     */
    @Nonnull
    public static JsonObject getSnowflakeToken_NT(
            @Nonnull AuthCtx authCtx,
            @Nonnull SnowflakeConnection connection
    ) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        // Prepare data
        final SnowflakeConnection.SerializableSnowflakeCredentials creds = connection.getFullyResolvedCredentials_fsLike(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                SnowflakeConnection.SerializableSnowflakeCredentials.class
        );
        SnowflakeConnection.Params params = connection.getParams();

        final String loginUrl = "https://" + params.host;
        final JsonObject tokenRequestBody = new JsonObject();

        // The request body depends on the auth type; any other type leaves the data object empty
        // and the request is still sent.
        switch (creds.authType) {
            case OAUTH2_APP:
                // OAuth2 app
                tokenRequestBody.addProperty("AUTHENTICATOR", "OAUTH");
                tokenRequestBody.addProperty("TOKEN", creds.oauth2AccessToken);
                break;
            case PASSWORD:
                // Password base authentication
                tokenRequestBody.addProperty("LOGIN_NAME", creds.user);
                tokenRequestBody.addProperty("PASSWORD", creds.password);
                break;
            case KEY_PAIR:
                // Keypair based authentication
                tokenRequestBody.addProperty("AUTHENTICATOR", "SNOWFLAKE_JWT");
                // The key-pair case signs a fresh one-hour JWT on every call rather than reusing
                // one.
                tokenRequestBody.addProperty("TOKEN",getSnowflakeKeyPairToken(connection, creds));
                break;
            default:
                break;
        }

        final JsonObject tokenRequest = new JsonObject();
        // The login request expects its fields nested under "data".
        tokenRequest.add("data", tokenRequestBody);

        final JsonObject tokenResponse;
        // Request a Snowflake session token from the login endpoint
        try (ExternalJSONAPIClient loginClient = new ExternalJSONAPIClient(loginUrl, null, true, connection.getProxySettings())){
            tokenResponse = loginClient.postObjectToJSON("session/v1/login-request", JsonObject.class, tokenRequest);
        }

        // Snowflake signals failure in the body's success flag, so this check turns a rejected
        // login into an IOException carrying the full response.
        if(!tokenResponse.get("success").getAsBoolean()) {
            throw new IOException("Unable to acquire Snowflake token :" + tokenResponse.toString());
        }
        // Only the data object is returned, leaving the caller to pick out the token fields it
        // needs.
        return tokenResponse.get("data").getAsJsonObject();
    }

    @Nonnull
    private static List<SnowparkDeployedEndpoint> getEndpointsInfo_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nullable String service
    ) throws SQLException {
        // A blank service yields an empty list without querying; getEndpointInfo_NT and
        // listEndpoints_NT rely on this instead of null.
        if (StringUtils.isBlank(service)) return new ArrayList<>();
        final List<SnowparkDeployedEndpoint> endpoints = new ArrayList<>();

        final String quotedService = sqlWrapper.getDialect().quoteIdentifier(service);
        final String query = String.format("SHOW ENDPOINTS IN SERVICE %s", quotedService);

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)) {
            final ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                final SnowparkDeployedEndpoint endpointInfo = mapToEndpoint(rs);
                endpoints.add(endpointInfo);
            }

            return endpoints;
        }
    }

    @Nullable
    private static SnowparkDeployedEndpoint getEndpointInfo_NT(
            @Nonnull SQLConnectionWrapper sqlWrapper,
            @Nullable String service,
            @Nonnull String endpoint
    ) throws SQLException {
        final List<SnowparkDeployedEndpoint> endpoints = getEndpointsInfo_NT(sqlWrapper, service);
        for(SnowparkDeployedEndpoint endpointInfo : endpoints) {
            // The first endpoint whose name equals the requested name exactly is returned; no
            // match gives null.
            if (endpointInfo.name.equals(endpoint)) return endpointInfo;
        }
        return null;
    }

    /**
     * Column names follow SHOW SERVICES output; getInt returns 0 for an SQL NULL, so missing
     * instance counts read as 0.
     */
    private static SnowparkService mapToService(
            @Nonnull ResultSet rs
    ) throws SQLException {
        final String name = rs.getString("name");
        final String computePool = rs.getString("compute_pool");
        final String databaseName = rs.getString("database_name");
        final String schemaName = rs.getString("schema_name");
        final int minInstances = rs.getInt("min_instances");
        final int maxInstances = rs.getInt("max_instances");

        return new SnowparkService(name, databaseName, schemaName, computePool, minInstances, maxInstances);
    }

    private static SnowparkDeployedEndpoint mapToEndpoint(
            @Nonnull ResultSet rs
    ) throws SQLException {
        final String name = rs.getString("name");
        final String url = rs.getString("ingress_url");
        // An SQL NULL port reads as 0 by the JDBC getInt rule.
        final int port = rs.getInt("port");

        return new SnowparkDeployedEndpoint(name, url, port);
    }

    private static SnowparkDeployedUserFunction mapToUdf(
            @Nonnull ResultSet rs
    ) throws SQLException {
        // Only the name and schema of SHOW USER FUNCTIONS rows are kept.
        final String name = rs.getString("name");
        final String schema = rs.getString("schema_name");

        return new SnowparkDeployedUserFunction(name, schema);
    }

    private static SnowparkDetailedService mapToDetailedService(
            @Nonnull ResultSet rs
    ) throws SQLException {
        final String name = rs.getString("name");
        final String computePool = rs.getString("compute_pool");
        final String databaseName = rs.getString("database_name");
        final String schemaName = rs.getString("schema_name");
        final int minInstances = rs.getInt("min_instances");
        final int maxInstances = rs.getInt("max_instances");
        // DESCRIBE SERVICE adds the spec column, which buildFromSpecification parses along with
        // the same fields as mapToService.
        final String spec = rs.getString("spec");

        return SnowparkDetailedService.buildFromSpecification(
                name,
                databaseName,
                schemaName,
                computePool,
                minInstances,
                maxInstances,
                spec);
    }

    private static SnowparkComputePool mapToComputePool(
            @Nonnull ResultSet rs
    ) throws SQLException {
        final String name = rs.getString("name");
        final String state = rs.getString("state");

        return new SnowparkComputePool(name, state);
    }

    @Nullable
    private static List<SnowparkServiceStatus> mapToServiceStatuses(
            @Nonnull ResultSet rs
    ) throws SQLException {
        String content = rs.getString(1);
        // The first column holds the status JSON array; it is parsed through a TypeToken so the
        // generic list type is preserved.
        return JSON.parse(content, new TypeToken<List<SnowparkServiceStatus>>(){});
    }

    @Nonnull
    private static List<SnowparkService> listServices_NT(
            SQLConnectionWrapper sqlWrapper,
            @Nullable String serviceName
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        final List<SnowparkService> services= new ArrayList<>();

        String query = "SHOW SERVICES";
        // A null or blank name lists every service; otherwise the name is sent as a LIKE pattern.
        if(StringUtils.isNotBlank(serviceName)) {
            final String quotedService = sqlWrapper.getDialect().quoteString(serviceName);
            query += String.format(" LIKE %s", quotedService);
        }

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)){
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                final SnowparkService service = mapToService(rs);
                services.add(service);
            }
        }

        return services;
    }

    @Nonnull
    private static List<SnowparkDeployedUserFunction> listUserFunctions_NT(
            SQLConnectionWrapper sqlWrapper,
            @Nullable String udfName
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        final List<SnowparkDeployedUserFunction> udfs= new ArrayList<>();
        String query = "SHOW USER FUNCTIONS";

        // Same filtering rule as listServices_NT: blank names list every user function.
        if(StringUtils.isNotBlank(udfName)) {
            final String quotedUdf = sqlWrapper.getDialect().quoteString(udfName);
            query += String.format(" LIKE %s", quotedUdf);
        }

        try (PreparedStatement ps = prepareStatementAndLogQuery(sqlWrapper, query)){
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                final SnowparkDeployedUserFunction userFunction = mapToUdf(rs);
                udfs.add(userFunction);
            }
        }

        return udfs;
    }

    private static PreparedStatement prepareStatementAndLogQuery(SQLConnectionWrapper sqlWrapper, String query) throws SQLException {
        // Each SQL text is logged at info level before being prepared; the caller owns the
        // returned statement and must close it.
        logger.infoV("Run Snowflake query: %s", query);
        return sqlWrapper.prepareStatement(query);
    }
}
