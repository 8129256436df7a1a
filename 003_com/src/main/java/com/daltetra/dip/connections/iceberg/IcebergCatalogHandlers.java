/*
 * Turns an Iceberg connection's stored catalog settings into a catalog-specific handler that can
 * check those settings, create an Iceberg Catalog object and build the property lists that
 * configure that catalog, Hadoop and Spark. getCatalogHandler picks the handler from the
 * connection's catalog type, and each handler parses its own JSON parameter block into a small
 * params object when it is made. Handlers do not keep credentials: the credentials come in with
 * each getCatalogProperties call and are mapped to catalog-specific property names, with secret
 * values flagged. newCatalog returns a catalog that is not configured here; the property lists
 * built by the other methods hold its configuration. The Snowflake and JDBC handlers share static,
 * process-wide state: isolated class loaders and JDBC drivers registered with DriverManager,
 * created lazily on a first newCatalog call and reused afterwards.
 */
package com.daltetra.dip.connections.iceberg;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.SQLDriverLoader;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.util.IsolatedClassLoaderBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Catalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.hadoop.HadoopCatalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.hive.HiveCatalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.jdbc.JdbcCatalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.nessie.NessieCatalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.HTTPClient;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.RESTCatalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.RESTClient;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.RESTUtil;
import com.daltetra.dss.shadelibawssk2.org.apache.iceberg.aws.glue.GlueCatalog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class IcebergCatalogHandlers {
    /**
     * The Snowflake catalog class is named as a string rather than imported because newCatalog
     * loads it by reflection through the isolated Snowflake class loader, so it is resolved only
     * against the jars given to that loader.
     */
    public static final String SNOWFLAKE_CATALOG_CLASS_NAME = "com.daltetra.dss.shadelibsnowflake.org.apache.iceberg.snowflake.SnowflakeCatalog";

    /**
     * Dispatches on the connection's catalog type. Only the REST handler also receives the
     * connection's custom properties and its dku properties; the other handlers get only the JSON
     * parameter block. A null catalog type makes the enum switch throw NullPointerException before
     * reaching the default branch, which covers any other enum value.
     */
    public static IcebergCatalogHandler getCatalogHandler(IcebergConnection connection) {
        switch (connection.params.icebergCatalogType) {
        case REST:
            return RESTIcebergCatalogHandler.make(connection.params.icebergCatalogParams,
                                                 AbstractSQLConnection.CustomDatabaseProperty.toParams(connection.params.properties),
                                                 connection.getDkuPropertiesAsParams());
        case GLUE:
            return GlueIcebergCatalogHandler.make(connection.params.icebergCatalogParams);
        case HIVE:
            return HiveIcebergCatalogHandler.make(connection.params.icebergCatalogParams);
        case HADOOP:
            return HadoopIcebergCatalogHandler.make(connection.params.icebergCatalogParams);
        case SNOWFLAKE:
            return SnowflakeIcebergCatalogHandler.make(connection.params.icebergCatalogParams);
        case JDBC:
            return JdbcIcebergCatalogHandler.make(connection.params.icebergCatalogParams);
        case NESSIE:
            return NessieIcebergCatalogHandler.make(connection.params.icebergCatalogParams);
        default:
            throw new UnsupportedOperationException("Unknown iceberg catalog type " + connection.params.icebergCatalogType);
        }
    }

    /**
     * REST catalog handler: its catalog properties carry the URI, warehouse, optional scope and
     * access-delegation header, plus properties chosen by authentication type, including a
     * Snowflake key-pair flow that fetches an OAuth2 token while the properties are built.
     */
    static class RESTIcebergCatalogHandler implements IcebergCatalogHandler {
        // Access delegation to be performed by the REST catalog
        enum AccessDelegation {
            /**
             * A null header value means getCatalogProperties adds no access-delegation header at
             * all.
             */
            NONE(null),
            VENDED_CREDENTIALS("vended-credentials"),
            REMOTE_SIGNING("remote-signing");

            private final String headerValue;  // value to put in X-Iceberg-Access-Delegation header

            AccessDelegation(String headerValue) {
                this.headerValue = headerValue;
            }
        }

        /**
         * Filled by JSON.parse from the connection's catalog parameters. getCatalogProperties
         * treats a null accessDelegation the same as NONE.
         */
        static class RESTIcebergCatalogParams {
            public String uri;
            public String warehouse;
            public String scope;
            public AccessDelegation accessDelegation = AccessDelegation.NONE;
            /** Trust any certificate when connecting */
            public boolean trustAnySSLCertificate = false;
        }

        private final RESTIcebergCatalogParams params;
        /**
         * The connection's custom properties. Read for the "pat.property" override of the token
         * property name and as the fallback source of "scope" in the key-pair flow.
         */
        private final Params catalogProperties;
        /**
         * The connection's dku properties. Read for "dku.snowflake.account" and
         * "dku.polaris.tokenUri" and passed whole to SnowparkUtils when signing the key-pair
         * token.
         */
        private final Params dkuProperties;

        static RESTIcebergCatalogHandler make(JsonObject catalogParams, Params catalogProperties, Params dkuProperties) {
            return new RESTIcebergCatalogHandler(JSON.parse(catalogParams, RESTIcebergCatalogParams.class), catalogProperties, dkuProperties);
        }

        RESTIcebergCatalogHandler(RESTIcebergCatalogParams params, Params catalogProperties, Params dkuProperties) {
            this.params = params;
            this.catalogProperties = catalogProperties;
            this.dkuProperties = dkuProperties;
        }

        @Override
        public void checkConfiguration() {
            // Only URI and warehouse are required; scope, access delegation and TLS handling are
            // optional.
            Preconditions.checkArgument(StringUtils.isNotBlank(params.uri), "No URI defined");
            Preconditions.checkArgument(StringUtils.isNotBlank(params.warehouse), "No warehouse defined");
        }

        @Override
        public Catalog newCatalog() {
            // RESTCatalog calls this builder with its own configuration map, so the HTTP client
            // takes its base URI from the "uri" entry and its extra headers from the
            // "header."-prefixed entries that RESTUtil.configHeaders extracts. That is how the
            // "header.X-Iceberg-Access-Delegation" property added in getCatalogProperties reaches
            // every request. The built client is wrapped in ClassFixingHTTPClient before it is
            // returned.
            Function<Map<String, String>, RESTClient> clientBuilder =
                    config -> new ClassFixingHTTPClient(
                            HTTPClient.builder(config)
                                    .uri(config.get("uri"))
                                    .withHeaders(RESTUtil.configHeaders(config))
                                    .build()
                    );
            return new RESTCatalog(clientBuilder);
        }

        @Override
        public boolean addCredentialsHadoopProperties() {
            // REST catalogs take no credential Hadoop properties and no Hadoop user impersonation;
            // authentication travels only in the catalog properties.
            return false;
        }

        @Override
        public boolean impersonateHadoopUser() {
            return false;
        }

        @Override
        public String guessOauth2Endpoint(boolean tokenEndpoint) {
            // Every handler except the Snowflake one throws here, so callers may only ask for
            // guessed OAuth2 endpoints on Snowflake catalogs.
            throw new IllegalArgumentException("Oauth2 endpoints are not defined");
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getCatalogProperties(IcebergConnection.SerializableIcebergCredentials creds) {
            // Property order is URI, warehouse, optional scope and delegation header, then the
            // authentication properties, then the TLS configurer. The third constructor argument
            // marks values such as passwords and tokens as secret.
            List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();

            properties.add(new AbstractSQLConnection.CustomDatabaseProperty("uri", params.uri, false));
            properties.add(new AbstractSQLConnection.CustomDatabaseProperty("warehouse", params.warehouse, false));
            if (StringUtils.isNotBlank(params.scope)) {
                properties.add(new AbstractSQLConnection.CustomDatabaseProperty("scope", params.scope, false));
            }
            // For example VENDED_CREDENTIALS adds "header.X-Iceberg-Access-Delegation" =
            // "vended-credentials"; NONE adds nothing because its header value is null.
            if (params.accessDelegation != null && params.accessDelegation.headerValue != null) {
                properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                        "header.X-Iceberg-Access-Delegation", params.accessDelegation.headerValue, false));
            }
            // A null authType makes this enum switch throw NullPointerException; an unlisted type
            // falls through to the default branch and adds no authentication properties.
            switch (creds.authType) {
                case PASSWORD:
                    // The user and password are joined as the Iceberg REST OAuth2 "credential" in
                    // client_id:client_secret form, so user "svc" and password "pw" give "svc:pw",
                    // exchanged for a token by the REST client.
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty("rest.auth.type", "oauth2", false));
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            "credential", String.format("%s:%s", creds.user, creds.password), true));
                    break;
                case PERSONAL_ACCESS_TOKEN:
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty("rest.auth.type", "oauth2", false));
                    String tokenPropertyName = catalogProperties.getParam("pat.property");
                    if (StringUtils.isBlank(tokenPropertyName)) {
                        // Without override, use "token" for Unity Catalog URIs and "credential" otherwise
                        if (StringUtils.isNotBlank(params.uri) && params.uri.contains("unity-catalog")) {
                            tokenPropertyName = "token";
                        } else {
                            tokenPropertyName = "credential";
                        }
                    }
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            tokenPropertyName, creds.personalAccessToken, true));
                    break;
                case OAUTH2_APP:
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty("rest.auth.type", "oauth2", false));
                    // The OAuth2 access token has already been obtained by the caller and is
                    // passed as a ready bearer "token", with no exchange here.
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty("token", creds.oauth2AccessToken, true));
                    break;
                case SIG_V4:
                    // SigV4 adds only the signing name and region; no key material is placed in
                    // the catalog properties by this branch.
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty("rest.auth.type", "sigv4", false));
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty("rest.signing-name", creds.signingName, false));
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty("rest.signing-region", creds.signingRegion, false));
                    break;
                // Key-pair flow: find the Snowflake account, derive the token endpoint and scope,
                // sign a JWT with the private key, then exchange it through a client-credentials
                // grant for an access token passed as "token". The exchange runs on each call, so
                // building the properties makes a network request.
                case KEY_PAIR:
                    try {
                        /* URI pattern: https://<account>.snowflakecomputing.com/... */
                        String sfAccount;
                        Pattern sfUrlPattern = Pattern.compile("^https://(.*).snowflakecomputing.com/.*$");
                        Matcher sfUrlMatcher = sfUrlPattern.matcher(params.uri);
                        if (sfUrlMatcher.matches()) {
                            sfAccount = sfUrlMatcher.group(1);
                        } else {
                            // Used when the URI is not on a Snowflake host. A blank value aborts
                            // with an explanation, which the catch below rewraps.
                            sfAccount = dkuProperties.getParam("dku.snowflake.account");
                            if (StringUtils.isBlank(sfAccount)) {
                                throw new IllegalArgumentException("No Snowflake account found: URI is not a Snowflake Horizon catalog, and no dku.snowflake.account custom property is defined");
                            }
                        }
                        String uriNoTrailing = params.uri.endsWith("/") ? params.uri.substring(0, params.uri.length() - 1) : params.uri;
                        String tokenUri = dkuProperties.getParam("dku.polaris.tokenUri", uriNoTrailing + "/v1/oauth/tokens");
                        // The scope from the catalog parameters wins; the "scope" custom property
                        // is only a fallback and may itself be blank.
                        String scope = params.scope;
                        if (StringUtils.isBlank(scope)) {
                                scope = catalogProperties.getParam("scope");
                        }
                        String jwtToken = SnowparkUtils.getSnowflakeKeyPairToken(dkuProperties, sfAccount, creds.user, creds.privateKeyB64, creds.privateKeyPassword);
                        // The signed JWT is sent as the client secret with the client-secret-post
                        // method. The client id is a fixed placeholder, and the authorization
                        // endpoint is never contacted because only the client-credentials grant is
                        // used.
                        OAuth2Client oauth2Client = new OAuth2Client.Builder()
                                .clientAuthMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
                                .clientId("dku_unused")
                                .authorizationEndpoint("not used")
                                .tokenEndpoint(tokenUri)
                                .clientSecret(jwtToken)
                                .scope(scope)
                                .build();
                        String token = oauth2Client.acquireAccessTokenResultWithClientCredentialsGrant(true).getAccessToken();
                        properties.add(new AbstractSQLConnection.CustomDatabaseProperty("rest.auth.type", "oauth2", false));
                        properties.add(new AbstractSQLConnection.CustomDatabaseProperty("token", token, true));
                    } catch (Exception e) {
                        throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG,
                                "Unable to get JWT token from keypair", e);
                    }
                    break;
                default:
                    // no auth
            }
            if (params.trustAnySSLCertificate) {
                properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                        "rest.client.tls.configurer-impl",
                        "com.daltetra.dip.connections.iceberg.TrustAllCertsTLSConfigurer", false));
            }
            return properties;
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getHadoopProperties() {
            // REST catalogs need no Hadoop configuration, so an empty, new, mutable list is
            // returned.
            return new ArrayList<>();
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getSparkProperties(String sparkPropertyPrefix) {
            List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
            // The prefix is supplied by the caller, so "spark.sql.catalog.ice" gives
            // "spark.sql.catalog.ice.catalog-impl". Spark is given the unshaded Iceberg class
            // name, unlike the shaded classes used in this process.
            properties.add(new AbstractSQLConnection.CustomDatabaseProperty(sparkPropertyPrefix + ".catalog-impl", "org.apache.iceberg.rest.RESTCatalog", false));
            return properties;
        }

        @Override
        public List<String> getAdditionalSparkDriverJars() {
            return new ArrayList<>();
        }
    }

   /**
    * Nessie catalog handler: URI and warehouse from its JSON parameters, basic or bearer
    * authentication, and a ResolvingFileIO for table data.
    */
   static class NessieIcebergCatalogHandler implements IcebergCatalogHandler {
       static class NessieIcebergCatalogParams {
           public String uri;
           public String warehouse;
       }

       private final NessieIcebergCatalogParams params;

       static NessieIcebergCatalogHandler make(JsonObject catalogParams) {
           return new NessieIcebergCatalogHandler(JSON.parse(catalogParams, NessieIcebergCatalogParams.class));
       }

       NessieIcebergCatalogHandler(NessieIcebergCatalogParams params) {
           this.params = params;
       }

       @Override
       public void checkConfiguration() {
           Preconditions.checkArgument(StringUtils.isNotBlank(params.uri), "No URI defined");
           Preconditions.checkArgument(StringUtils.isNotBlank(params.warehouse), "No warehouse defined");
       }

       @Override
       public Catalog newCatalog() {
           // The catalog is created bare; its URI, warehouse, authentication and FileIO come only
           // from getCatalogProperties.
           return new NessieCatalog();
       }

       @Override
       public boolean addCredentialsHadoopProperties() {
           return false;
       }

       @Override
       public boolean impersonateHadoopUser() {
           return false;
       }

       @Override
       public String guessOauth2Endpoint(boolean tokenEndpoint) {
           throw new IllegalArgumentException("Oauth2 endpoints are not defined");
       }

       @Override
       public List<AbstractSQLConnection.CustomDatabaseProperty> getCatalogProperties(IcebergConnection.SerializableIcebergCredentials creds) {
           List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();

           properties.add(new AbstractSQLConnection.CustomDatabaseProperty("uri", params.uri, false));
           properties.add(new AbstractSQLConnection.CustomDatabaseProperty("warehouse", params.warehouse, false));
           // PASSWORD maps to BASIC with username and password, and OAUTH2_APP to BEARER with the
           // access token. Every other auth type, such as a personal access token or key pair,
           // adds no authentication properties. A null authType throws NullPointerException.
           switch (creds.authType) {
               case PASSWORD:
                   properties.add(new AbstractSQLConnection.CustomDatabaseProperty("authentication.type", "BASIC", false));
                   properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                           "authentication.username", creds.user, false));
                   properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                           "authentication.password", creds.password, true));
                   break;
               case OAUTH2_APP:
                   properties.add(new AbstractSQLConnection.CustomDatabaseProperty("authentication.type", "BEARER", false));
                   properties.add(new AbstractSQLConnection.CustomDatabaseProperty("authentication.token", creds.oauth2AccessToken, true));
                   break;
               default:
                   // no auth
           }

           // Added for every auth type. Iceberg's ResolvingFileIO picks a FileIO implementation
           // from each file location's scheme, and the class is named by its shaded name because
           // it is loaded in this process.
           properties.add(new AbstractSQLConnection.CustomDatabaseProperty("io-impl", "com.daltetra.dss.shadelib.org.apache.iceberg.io.ResolvingFileIO", false));

           return properties;
       }

       @Override
       public List<AbstractSQLConnection.CustomDatabaseProperty> getHadoopProperties() {
           return new ArrayList<>();
       }

       @Override
       public List<AbstractSQLConnection.CustomDatabaseProperty> getSparkProperties(String sparkPropertyPrefix) {
           List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
           // Gives Spark the unshaded Nessie catalog class under the caller's prefix.
           properties.add(new AbstractSQLConnection.CustomDatabaseProperty(sparkPropertyPrefix + ".catalog-impl", "org.apache.iceberg.nessie.NessieCatalog", false));
           return properties;
       }

       @Override
       public List<String> getAdditionalSparkDriverJars() {
           return new ArrayList<>();
       }
   }

    /**
     * AWS Glue catalog handler: the catalog id is required, while warehouse and region are
     * optional properties.
     */
    static class GlueIcebergCatalogHandler implements IcebergCatalogHandler {
        static class GlueIcebergCatalogParams {
            public String glueId;
            public String glueWarehouse;
            public String glueRegion;
        }

        private final GlueIcebergCatalogParams params;

        static GlueIcebergCatalogHandler make(JsonObject catalogParams) {
            return new GlueIcebergCatalogHandler(JSON.parse(catalogParams, GlueIcebergCatalogParams.class));
        }

        GlueIcebergCatalogHandler(GlueIcebergCatalogParams params) {
            this.params = params;
        }

        @Override
        public void checkConfiguration() {
            // checkConfiguration requires both id and warehouse, but getCatalogProperties only
            // requires the id, so without this check a blank warehouse is simply left out.
            Preconditions.checkArgument(StringUtils.isNotBlank(params.glueId), "AWS account ID not specified");
            Preconditions.checkArgument(StringUtils.isNotBlank(params.glueWarehouse), "No warehouse defined");
        }

        @Override
        public Catalog newCatalog() {
            // The Glue catalog is created bare; it is configured through getCatalogProperties,
            // where the region travels as "client.region".
            return new GlueCatalog();
        }

        @Override
        public boolean addCredentialsHadoopProperties() {
            return false;
        }

        @Override
        public boolean impersonateHadoopUser() {
            return false;
        }

        @Override
        public String guessOauth2Endpoint(boolean tokenEndpoint) {
            throw new IllegalArgumentException("Oauth2 endpoints are not defined");
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getCatalogProperties(IcebergConnection.SerializableIcebergCredentials creds) {
            List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();

            // Checked again here because this method can be called without checkConfiguration; the
            // error fires before any property is added.
            if (StringUtils.isBlank(params.glueId)) {
                throw new IllegalArgumentException("No Glue Id defined");
            }
            properties.add(new AbstractSQLConnection.CustomDatabaseProperty("glue.id", params.glueId, false));
            if (StringUtils.isNotBlank(params.glueWarehouse)) {
                properties.add(new AbstractSQLConnection.CustomDatabaseProperty("warehouse", params.glueWarehouse, false));
            }
            if (StringUtils.isNotBlank(params.glueRegion)) {
                // For example glueRegion "eu-west-1" becomes "client.region" = "eu-west-1"; a
                // blank region adds nothing.
                properties.add(new AbstractSQLConnection.CustomDatabaseProperty("client.region", params.glueRegion, false));
            }

            return properties;
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getHadoopProperties() {
            return new ArrayList<>();
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getSparkProperties(String sparkPropertyPrefix) {
            List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
            properties.add(new AbstractSQLConnection.CustomDatabaseProperty(sparkPropertyPrefix + ".catalog-impl", "org.apache.iceberg.aws.glue.GlueCatalog", false));
            return properties;
        }

        @Override
        public List<String> getAdditionalSparkDriverJars() {
            return new ArrayList<>();
        }
    }

    /**
     * Hive metastore catalog handler: URI and warehouse as catalog properties, user Hive
     * properties as Hadoop properties, with credentials and optional user impersonation on the
     * Hadoop side.
     */
    static class HiveIcebergCatalogHandler implements IcebergCatalogHandler {
        static class HiveIcebergCatalogParams {
            public String hiveUri;
            public String hiveWarehouse;
            /**
             * Defaults to impersonation on and is returned as is by impersonateHadoopUser.
             */
            public boolean hiveImpersonateUser = true;
            /**
             * These user-defined properties go to getHadoopProperties, not to the catalog
             * properties.
             */
            public List<AbstractSQLConnection.CustomDatabaseProperty> hiveProperties = new ArrayList<>();
        }

        private final HiveIcebergCatalogParams params;

        static HiveIcebergCatalogHandler make(JsonObject catalogParams) {
            return new HiveIcebergCatalogHandler(JSON.parse(catalogParams, HiveIcebergCatalogParams.class));
        }

        HiveIcebergCatalogHandler(HiveIcebergCatalogParams params) {
            this.params = params;
        }

        @Override
        public void checkConfiguration() {
            Preconditions.checkArgument(StringUtils.isNotBlank(params.hiveUri), "No connection URI to Hive defined");
            Preconditions.checkArgument(StringUtils.isNotBlank(params.hiveWarehouse), "No warehouse defined");
        }

        @Override
        public Catalog newCatalog() {
            return new HiveCatalog();
        }

        @Override
        public boolean addCredentialsHadoopProperties() {
            // Hive and Hadoop are the only handlers here returning true, so only they get
            // credential Hadoop properties added.
            return true;
        }

        @Override
        public boolean impersonateHadoopUser() {
            return params.hiveImpersonateUser;
        }

        @Override
        public String guessOauth2Endpoint(boolean tokenEndpoint) {
            throw new IllegalArgumentException("Oauth2 endpoints are not defined");
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getCatalogProperties(IcebergConnection.SerializableIcebergCredentials creds) {
            List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();

            // Blank values are skipped rather than rejected here; rejecting them is left to
            // checkConfiguration.
            if (StringUtils.isNotBlank(params.hiveUri)) {
                properties.add(new AbstractSQLConnection.CustomDatabaseProperty("uri", params.hiveUri, false));
            }
            if (StringUtils.isNotBlank(params.hiveWarehouse)) {
                properties.add(new AbstractSQLConnection.CustomDatabaseProperty("warehouse", params.hiveWarehouse, false));
            }
            return properties;
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getHadoopProperties() {
            // Returns a new list, so a caller that adds to the result does not change the stored
            // params.
            ArrayList<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
            properties.addAll(params.hiveProperties);
            return properties;
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getSparkProperties(String sparkPropertyPrefix) {
            List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
            properties.add(new AbstractSQLConnection.CustomDatabaseProperty(sparkPropertyPrefix + ".catalog-impl", "org.apache.iceberg.hive.HiveCatalog", false));
            return properties;
        }

        @Override
        public List<String> getAdditionalSparkDriverJars() {
            return new ArrayList<>();
        }
    }

    /**
     * Hadoop filesystem catalog handler: only a warehouse path as catalog property, user Hadoop
     * properties and optional impersonation.
     */
    static class HadoopIcebergCatalogHandler implements IcebergCatalogHandler {
        static class HadoopIcebergCatalogParams {
            public String hadoopWarehouse;
            public boolean hadoopImpersonateUser = true;
            public List<AbstractSQLConnection.CustomDatabaseProperty> hadoopProperties = new ArrayList<>();
        }

        private final HadoopIcebergCatalogParams params;

        static HadoopIcebergCatalogHandler make(JsonObject catalogParams) {
            return new HadoopIcebergCatalogHandler(JSON.parse(catalogParams, HadoopIcebergCatalogParams.class));
        }

        HadoopIcebergCatalogHandler(HadoopIcebergCatalogParams params) {
            this.params = params;
        }

        @Override
        public void checkConfiguration() {
            // The warehouse is the only required setting because a Hadoop catalog keeps its tables
            // under that path.
            Preconditions.checkArgument(StringUtils.isNotBlank(params.hadoopWarehouse), "No warehouse defined");

        }

        @Override
        public Catalog newCatalog() {
            // The catalog is created bare; the warehouse comes from getCatalogProperties.
            return new HadoopCatalog();
        }

        @Override
        public boolean addCredentialsHadoopProperties() {
            return true;
        }

        @Override
        public boolean impersonateHadoopUser() {
            // Defaults to true and, as for Hive, is the only handler setting that decides
            // impersonation.
            return params.hadoopImpersonateUser;
        }

        @Override
        public String guessOauth2Endpoint(boolean tokenEndpoint) {
            throw new IllegalArgumentException("Oauth2 endpoints are not defined");
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getCatalogProperties(IcebergConnection.SerializableIcebergCredentials creds) {
            List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();

            if (StringUtils.isNotBlank(params.hadoopWarehouse)) {
                properties.add(new AbstractSQLConnection.CustomDatabaseProperty("warehouse", params.hadoopWarehouse, false));
            }

            return properties;
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getHadoopProperties() {
            ArrayList<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
            // A copy of the stored list, so later changes by the caller do not reach the params.
            properties.addAll(params.hadoopProperties);
            return properties;
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getSparkProperties(String sparkPropertyPrefix) {
            List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
            properties.add(new AbstractSQLConnection.CustomDatabaseProperty(sparkPropertyPrefix + ".catalog-impl", "org.apache.iceberg.hadoop.HadoopCatalog", false));
            return properties;
        }

        @Override
        public List<String> getAdditionalSparkDriverJars() {
            return new ArrayList<>();
        }
    }

    /**
     * Snowflake catalog handler: creates the catalog through an isolated class loader that also
     * registers the Snowflake JDBC driver, and maps each auth type to JDBC properties on a
     * jdbc:snowflake URI.
     */
    static class SnowflakeIcebergCatalogHandler implements IcebergCatalogHandler {
        static class SnowflakeIcebergCatalogParams {
            public String sfHost;
            public String sfRole;
        }

        private final SnowflakeIcebergCatalogParams params;

        static SnowflakeIcebergCatalogHandler make(JsonObject catalogParams) {
            return new SnowflakeIcebergCatalogHandler(JSON.parse(catalogParams, SnowflakeIcebergCatalogParams.class));
        }

        /**
         * Shared by every Snowflake handler in the process. It is assigned only after the driver
         * has been registered, so a failed attempt leaves it null and the next call tries again.
         */
        private static ClassLoader classLoader = null;

        /**
         * Synchronized so that concurrent first calls build and register exactly one loader and
         * driver.
         */
        static synchronized ClassLoader getOrCreateSnowflakeClassloader() {
            if (classLoader == null) {
                try {
                    // Both locations are inside the install directory: the Snowflake JDBC jars,
                    // searched recursively, and the shaded Snowflake catalog jar.
                    File driverJarsDirectory = DKUApp.getInstallFile("lib", "ivy", "jdbc-snowflake");
                    File shadedSnowflakeJar = DKUApp.getInstallFile("lib", "dss-shadelib", "dss-shadelib-snowflake.jar");
                    ClassLoader loader = new IsolatedClassLoaderBuilder()
                            .withJarsInRecursiveDir(driverJarsDirectory)
                            .withJarFile(shadedSnowflakeJar)
                            .build();
                    // The driver class is loaded and initialized in the isolated loader, then
                    // registered through a DriverWrapper. DriverManager only hands out drivers
                    // whose class the calling code's loader can see, so registering the raw driver
                    // would leave it unreachable by URL.
                    Driver actualDriver = (Driver) Class.forName("net.snowflake.client.jdbc.SnowflakeDriver", true, loader).newInstance();
                    Driver driver = new SQLDriverLoader.DriverWrapper(actualDriver);
                    DriverManager.registerDriver(driver);
                    logger.info("Got the driver : " + actualDriver.getClass().getCanonicalName());
                    classLoader = loader;
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                         | SQLException | IOException e) {
                    throw new IllegalArgumentException("Unable to create classloader for snowflake catalog", e);
                }

            }
            return classLoader;
        }

        SnowflakeIcebergCatalogHandler(SnowflakeIcebergCatalogParams params) {
            this.params = params;
        }

        @Override
        public void checkConfiguration() {
            // Only the host is required; a null role is passed on as is and the credentials arrive
            // later.
            Preconditions.checkArgument(StringUtils.isNotBlank(params.sfHost), "No Snowflake host defined");
        }

        @Override
        public Catalog newCatalog() {
            try {
                ClassLoader classLoader = getOrCreateSnowflakeClassloader();
                // The loader is cached, but a new catalog instance is created on each call. Load
                // or instantiation failures are rethrown as IllegalArgumentException.
                return (Catalog)classLoader.loadClass(SNOWFLAKE_CATALOG_CLASS_NAME).newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new IllegalArgumentException("Unable to load snowflake catalog class", e);
            }
        }

        @Override
        public boolean addCredentialsHadoopProperties() {
            return false;
        }

        @Override
        public boolean impersonateHadoopUser() {
            return false;
        }

        @Override
        public String guessOauth2Endpoint(boolean tokenEndpoint) {
            String base = "https://" + params.sfHost;
            if (tokenEndpoint) {
                return base + "/oauth/token-request";
            } else {
                return base + "/oauth/authorize";
            }
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getCatalogProperties(IcebergConnection.SerializableIcebergCredentials creds) {
            List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
            if (StringUtils.isBlank(params.sfHost)) {
                throw new IllegalArgumentException("No Snowflake host");
            }

            String jdbcUrl = String.format("jdbc:snowflake://%s", params.sfHost);
            properties.add(new AbstractSQLConnection.CustomDatabaseProperty("uri", jdbcUrl, false));
            properties.add(new AbstractSQLConnection.CustomDatabaseProperty("jdbc.role", params.sfRole, false));
            switch (creds.authType) {
                case PASSWORD:
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            "jdbc.user", creds.user, false));
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            "jdbc.password", creds.password, true));
                    break;
                // A personal access token uses the "programmatic_access_token" authenticator with
                // the token in "jdbc.token".
                case PERSONAL_ACCESS_TOKEN:
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            "jdbc.authenticator", "programmatic_access_token", false));
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            "jdbc.token", creds.personalAccessToken, true));
                    break;
                case OAUTH2_APP:
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            "jdbc.authenticator", "oauth", false));
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            "jdbc.token", creds.oauth2AccessToken, true));
                    break;
                // Key-pair authentication sends the base64 private key as a secret. The key
                // password is added only when it is not blank, which covers unencrypted keys.
                case KEY_PAIR:
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            "jdbc.user", creds.user, false));
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            "jdbc.private_key_base64", creds.privateKeyB64, true));
                    if (StringUtils.isNotBlank(creds.privateKeyPassword)) {
                        properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                                "jdbc.private_key_pwd", creds.privateKeyPassword, true));
                    }
                    break;
                default:
                    // nothing
                    break;
            }
            return properties;
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getHadoopProperties() {
            return new ArrayList<>();
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getSparkProperties(String sparkPropertyPrefix) {
            List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
            // Spark gets the unshaded Snowflake catalog class name under the caller's prefix.
            properties.add(new AbstractSQLConnection.CustomDatabaseProperty(sparkPropertyPrefix + ".catalog-impl", "org.apache.iceberg.snowflake.SnowflakeCatalog", false));
            return properties;
        }

        @Override
        public List<String> getAdditionalSparkDriverJars() {
            return new ArrayList<>();
        }
    }

    /**
     * JDBC catalog handler: loads a user-named JDBC driver from a user-given jar directory, passes
     * the URI, warehouse, user JDBC properties and credentials as catalog properties, and can send
     * the driver jars to Spark.
     */
    static class JdbcIcebergCatalogHandler implements IcebergCatalogHandler {
        static class JdbcIcebergCatalogParams {
            public String jdbcUri;
            public String jdbcDriver;
            public String jdbcWarehouse;
            /**
             * Used both to load the driver in this process and, when sendDriverJarsToSpark is
             * true, as the source of the jars listed for Spark.
             */
            public String jdbcJarsDirectory;
            public boolean sendDriverJarsToSpark;
            /**
             * Each entry is passed on with a "jdbc." prefix, so name "ssl" with value "true"
             * becomes "jdbc.ssl" = "true", keeping its secret flag.
             */
            public List<AbstractSQLConnection.CustomDatabaseProperty> jdbcProperties = new ArrayList<>();
        }

        private final JdbcIcebergCatalogParams params;

        static JdbcIcebergCatalogHandler make(JsonObject catalogParams) {
            return new JdbcIcebergCatalogHandler(JSON.parse(catalogParams, JdbcIcebergCatalogParams.class));
        }

        /**
         * Process-wide caches: loaders keyed by jar directory, registered driver wrappers keyed by
         * driver class name. Because drivers are keyed only by class name, a second connection
         * naming the same class with another directory reuses the first driver.
         */
        private static Map<String, ClassLoader> classloaders = new ConcurrentHashMap<>();
        private static Map<String, Driver> drivers = new ConcurrentHashMap<>();

        /**
         * Within this code it is only called from the synchronized ensureDriverIsLoaded, which
         * serializes its check-then-put on the map.
         */
        static ClassLoader getOrCreateClassloader(String jarsDirectory) throws IOException {
            if (!classloaders.containsKey(jarsDirectory)) {
                classloaders.put(jarsDirectory, new IsolatedClassLoaderBuilder().withJarsInRecursiveDir(jarsDirectory).build());
            }
            return classloaders.get(jarsDirectory);
        }

        /**
         * Loads, instantiates and registers the driver once per class name. A failure leaves
         * nothing in the drivers map, so a later call retries; the loader for the directory may
         * already be cached by then.
         */
        static synchronized void ensureDriverIsLoaded(String driverClass, String jarsDirectory) {
            if (!drivers.containsKey(driverClass)) {
                try {
                    ClassLoader classLoader = getOrCreateClassloader(jarsDirectory);
                    Driver actualDriver = (Driver) Class.forName(driverClass, true, classLoader).newInstance();
                    Driver driver = new SQLDriverLoader.DriverWrapper(actualDriver);
                    DriverManager.registerDriver(driver);
                    logger.info("Got the driver : " + actualDriver.getClass().getCanonicalName());
                    drivers.put(driverClass, driver);
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                        | SQLException | IOException e) {
                    throw new IllegalArgumentException("Unable to load jdbc catalog class", e);
                }
            }
        }


        JdbcIcebergCatalogHandler(JdbcIcebergCatalogParams params) {
            this.params = params;
        }

        @Override
        public void checkConfiguration() {
            Preconditions.checkArgument(StringUtils.isNotBlank(params.jdbcUri), "No connection URI defined");
            Preconditions.checkArgument(StringUtils.isNotBlank(params.jdbcDriver), "No JDBC driver class specified");
            Preconditions.checkArgument(StringUtils.isNotBlank(params.jdbcJarsDirectory), "No directory specified for the JDBC jars");
            Preconditions.checkArgument(StringUtils.isNotBlank(params.jdbcWarehouse), "No warehouse defined");
        }

        @Override
        public Catalog newCatalog() {
            // Repeats the blank checks because newCatalog can be called without
            // checkConfiguration.
            if (StringUtils.isBlank(params.jdbcJarsDirectory)) {
                throw new IllegalArgumentException("Driver jars directory is not defined");
            }
            if (StringUtils.isBlank(params.jdbcDriver)) {
                throw new IllegalArgumentException("Driver class is not defined");
            }
            // Registers the driver before the catalog is created so that DriverManager can find a
            // driver for the JDBC URI when the catalog opens connections.
            ensureDriverIsLoaded(params.jdbcDriver, params.jdbcJarsDirectory);
            return new JdbcCatalog();
        }

        @Override
        public boolean addCredentialsHadoopProperties() {
            return false;
        }

        @Override
        public boolean impersonateHadoopUser() {
            return false;
        }

        @Override
        public String guessOauth2Endpoint(boolean tokenEndpoint) {
            throw new IllegalArgumentException("Oauth2 endpoints are not defined");
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getCatalogProperties(IcebergConnection.SerializableIcebergCredentials creds) {
            List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();

            // The URI is the one required value here; warehouse is optional at this point and
            // added only when not blank.
            if (StringUtils.isBlank(params.jdbcUri)) {
                throw new IllegalArgumentException("No JDBC url defined");
            }
            properties.add(new AbstractSQLConnection.CustomDatabaseProperty("uri", params.jdbcUri, false));
            if (StringUtils.isNotBlank(params.jdbcWarehouse)) {
                properties.add(new AbstractSQLConnection.CustomDatabaseProperty("warehouse", params.jdbcWarehouse, false));
            }
            // Added before the user JDBC properties and credentials, for every auth type, using
            // the shaded ResolvingFileIO class name.
            properties.add(new AbstractSQLConnection.CustomDatabaseProperty("io-impl", "com.daltetra.dss.shadelib.org.apache.iceberg.io.ResolvingFileIO", false));
            for (AbstractSQLConnection.CustomDatabaseProperty prop : params.jdbcProperties) {
                properties.add(new AbstractSQLConnection.CustomDatabaseProperty("jdbc." + prop.name,
                        prop.value, prop.secret));
            }
            // PASSWORD adds "jdbc.user" and "jdbc.password" and OAUTH2_APP adds "jdbc.token".
            // Other auth types add nothing, leaving authentication to the user JDBC properties.
            switch (creds.authType) {
                case PASSWORD:
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            "jdbc.user", creds.user, false));
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            "jdbc.password", creds.password, true));
                    break;
                case OAUTH2_APP:
                    properties.add(new AbstractSQLConnection.CustomDatabaseProperty(
                            "jdbc.token", creds.oauth2AccessToken, true));
                    break;
                default:
                    // Nothing
            }
            return properties;
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getHadoopProperties() {
            return new ArrayList<>();
        }

        @Override
        public List<AbstractSQLConnection.CustomDatabaseProperty> getSparkProperties(String sparkPropertyPrefix) {
            List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
            // Spark gets the unshaded JDBC catalog class name under the caller's prefix.
            properties.add(new AbstractSQLConnection.CustomDatabaseProperty(sparkPropertyPrefix + ".catalog-impl", "org.apache.iceberg.jdbc.JdbcCatalog", false));
            return properties;
        }

        @Override
        public List<String> getAdditionalSparkDriverJars() {
            // Jars are listed only when sendDriverJarsToSpark is set; otherwise Spark gets an
            // empty list.
            if (!params.sendDriverJarsToSpark) {
                return Lists.newArrayList();
            }
            String jarsDirectory = params.jdbcJarsDirectory;
            // Falls back to the application's lib/jdbc directory when no jar directory is
            // configured, which can only happen if checkConfiguration was not enforced.
            if (StringUtils.isBlank(jarsDirectory)) {
                jarsDirectory = ApplicationConfigurator.getFile("lib", "jdbc").getAbsolutePath();
            }
            File jarsDir = new File(jarsDirectory);
            ArrayList<String> ret = Lists.newArrayList();
            FilenameFilter jarFilter = new FilenameFilter() {
                @Override
                public boolean accept(File f, String name) {
                    return name.endsWith(".jar");
                }
            };
            // Only .jar files directly in the directory are listed, without recursion. A missing
            // or unreadable directory gives no jars.
            File[] jarFiles = jarsDir.listFiles(jarFilter);
            if (jarFiles == null) {
                return ret;
            }
            // Absolute paths are returned so they do not depend on the working directory of the
            // caller.
            for (File file : jarFiles) {
                ret.add(file.getAbsolutePath());
            }
            return ret;
        }
    }

    /**
     * One logger shared by the Snowflake and JDBC driver loaders to log each driver class they
     * register.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.iceberg.handler");
}
