/*
 * Describes a connection to an Azure AI Search service that authenticates with either an API key
 * or OAuth2 app credentials, keeps those two secrets encrypted in its stored params, and exposes
 * the remote indexes and their field schemas as vector store knowledge. For credential requests,
 * it hands back the serializable Azure auth credentials built by
 * getFullyResolvedAzureAuthCredentials. Index listing and schema reading each open a short-lived
 * AzureAISearchRestClient in try-with-resources and rewrap any failure as IOException. Field types
 * are converted recursively: Collection(X) becomes an array of X, complex types become objects
 * carrying sub-fields, and Edm primitive names map onto dataset types, falling back to string.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.analysis.ml.vectorstore.AzureAISearchRestClient;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class AzureAISearchConnection extends DSSConnection implements VectorStoreConnection, ConnectionWithAzureAuthCredentials {

    /**
     * Scope for app-level OAuth2 tokens, returned by getDefaultAuthScope.
     */
    private static final String DEFAULT_OAUTH_SCOPE = "https://search.azure.com/.default";
    /**
     * Scope for per-user delegated authorization; offline_access asks the identity platform for a
     * refresh token as well.
     */
    private static final String DEFAULT_OAUTH_USER_IMPERSONATION_SCOPE = "https://search.azure.com/user_impersonation offline_access";

    /**
     * Auth choice stored in params; getAuthType translates it into the shared Azure auth enum,
     * where API_KEY becomes KEY.
     */
    public enum AuthType {
        OAUTH2_APP,
        API_KEY
    }

    public static class AzureAISearchConnectionParams extends DSSConnection.DkuConnectionParams implements ConnectionWithAzureAuthCredentials.IAzureAuthParams {
        public String resourceName;
        public AzureAISearchConnection.AuthType authType = AzureAISearchConnection.AuthType.API_KEY;
        public String apiKey;
        public String tenantId;
        public String appId;
        public String appSecret;
        public String tokenEndpoint;
        public String authorizationEndpoint;
        public boolean refreshTokenRotation;
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
        public boolean trustAnySSLCertificate;

        @Override
        public ConnectionWithAzureAuthCredentials.AuthType getAuthType() {
            // An old-style switch over an enum is not exhaustive to the compiler, so the throw
            // after it is needed; a null authType fails at the switch itself with
            // NullPointerException.
            switch(authType) {
                case API_KEY:
                    return ConnectionWithAzureAuthCredentials.AuthType.KEY;
                case OAUTH2_APP:
                    return ConnectionWithAzureAuthCredentials.AuthType.OAUTH2_APP;
            }
            throw new IllegalArgumentException("Unhandled auth mode " + authType);
        }

        @Override
        public String getKey() {
            return apiKey;
        }

        @Override
        public String getOauth2TenantId() {
            return tenantId;
        }

        @Override
        public String getOauth2AppId() {
            return appId;
        }

        @Override
        public String getOauth2AppSecret() {
            return appSecret;
        }

        @Override
        public String getOauth2AuthorizationEndpoint() {
            return authorizationEndpoint;
        }

        @Override
        public String getOauth2TokenEndpoint() {
            return tokenEndpoint;
        }

        @Override
        public boolean getRefreshTokenRotation() {
            return refreshTokenRotation;
        }
    }

    /**
     * Single settings object, handed unchanged to the shared Azure auth logic through
     * getAzureAuth2NonResolvedParams.
     */
    public AzureAISearchConnectionParams params = new AzureAISearchConnectionParams();

    public static final String connectionType = "AzureAISearch";

    public AzureAISearchConnection()
    {
        // New connections start with the global proxy disabled.
        useGlobalProxy = false;
    }

    @Override
    public RetrievableKnowledge.VectorStoreType getVectorStoreType() {
        return RetrievableKnowledge.VectorStoreType.AZURE_AI_SEARCH;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Secrets are encrypted only when secureSecretKeys is on; otherwise apiKey and appSecret
        // are stored as entered. Each secret gets an access context keyed by connection type, name
        // and field label, and decryptLocalFields builds the same labels.
        if (securitySettings.secureSecretKeys) {
            params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                    .authCtx(authCtx).connection(type, name).field(FIELD_NAME_API_KEY).build(), params.apiKey);
            params.appSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                    .authCtx(authCtx).connection(type, name).field(FIELD_NAME_CLIENT_SECRET).build(), params.appSecret);
        }
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Unlike encryption, decryption is not gated on secureSecretKeys.
        params.apiKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(type, name).field(FIELD_NAME_API_KEY).build(), params.apiKey);
        params.appSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(type, name).field(FIELD_NAME_CLIENT_SECRET).build(), params.appSecret);
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // The assert runs only with assertions enabled; clazz.cast throws ClassCastException if
        // the requested class cannot hold the Azure credentials object.
        assert clazz.isAssignableFrom(ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.class);
        ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds = getFullyResolvedAzureAuthCredentials(ctx);
        return clazz.cast(creds);
    }

    @Override
    public String getType() {
        return connectionType;
    }

    /**
     * No parameters are expanded here.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {

    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        // Returns the configured property list, while getDkuPropertiesAsParams returns an empty
        // Params regardless of that list.
        return params.dkuProperties;
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    @Override
    public Params getDkuPropertiesAsParams(AuthCtx authCtx) {
        return new Params();
    }

    @Override
    public String getDefaultAuthScope() {
        return DEFAULT_OAUTH_SCOPE;
    }

    @Override
    public String getDefaultAzureOAuth2AuthorizationScope() {
        return DEFAULT_OAUTH_USER_IMPERSONATION_SCOPE;
    }

    @Override
    public boolean trustAnySSLCertificateForAzureOAuth2(AuthCtx authCtx) {
        // The flag comes straight from params; authCtx is not consulted.
        return params.trustAnySSLCertificate;
    }

    @Override
    public String getConnectionName() {
        return name;
    }

    @Override
    public ConnectionWithAzureAuthCredentials.@NonNull IAzureAuthParams getAzureAuth2NonResolvedParams() {
        // Returns the live params object, so its secrets are in whatever state the last encrypt or
        // decrypt step left them.
        return params;
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return getProxySettings();
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testAzureAISearch(this, authCtx);
    }

    public static final String FIELD_NAME_API_KEY = "API key";
    public static final String FIELD_NAME_CLIENT_SECRET = "OAuth2 client secret";

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey, String indexName) throws IOException, DKUSecurityException {
        // The outer catch rewraps every exception, including IOException and DKUSecurityException,
        // in a new IOException.
        try {
            try (AzureAISearchRestClient azClient = new AzureAISearchRestClient(this, authCtx)) {
                AzureAISearchRestClient.AzureAISearchIndexDefinition index = azClient.getIndexDefinition(indexName);
                // A missing index or one without a field list yields an empty mutable list;
                // otherwise the converted list from toList is unmodifiable.
                if (index == null || index.fields == null) {
                    return new ArrayList<>();
                }

                return index.fields.stream().map(AzureAISearchConnection::toSchemaColumn).toList();
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public List<VectorStoreConnection.IndexListItem> listIndexes(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        try {
            try (AzureAISearchRestClient client = new AzureAISearchRestClient(this, authCtx)) {
                AzureAISearchRestClient.AzureAISearchIndexList list = client.listIndexes();
                if (list == null || list.value == null) {
                    return new ArrayList<>();
                }
                List<VectorStoreConnection.IndexListItem> names = new ArrayList<>();
                for (AzureAISearchRestClient.AzureAISearchIndexSummary index : list.value) {
                    if (index == null || StringUtils.isBlank(index.name)) continue;
                    names.add(new VectorStoreConnection.IndexListItem(index.name));
                }
                return names;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * fld.type must be non-null, because startsWith is called on it before any blank check. For
     * "Collection(Edm.String)", the 11-character prefix "Collection(" and the final parenthesis
     * are stripped to leave "Edm.String", which gives a string array marked with a bag-of-words
     * meaning.
     */
    static RetrievableKnowledge.Field toSchemaColumn(AzureAISearchRestClient.AzureAISearchIndexField fld) {
        String azureType = fld.type;

        if (azureType.startsWith("Collection(") && azureType.endsWith(")")) {
            String innerType = azureType.substring("Collection(".length(), azureType.length() - 1);
            Type dssInnerType = mapAzureTypeToDssType(innerType);
            // filterable may be null, and Boolean.TRUE.equals treats null as false. Element
            // sub-fields are not read for arrays, even for Collection(Edm.ComplexType).
            RetrievableKnowledge.Field col = new RetrievableKnowledge.Field(SchemaColumn.simpleArray(fld.name, dssInnerType)).withFilterable(Boolean.TRUE.equals(fld.filterable));
            if ("Edm.String".equals(innerType)) {
                col.setMeaning("BagOfWordsMeaning");
            }
            return col;
        }

        Type dssType = mapAzureTypeToDssType(azureType);
        RetrievableKnowledge.Field col = new RetrievableKnowledge.Field(fld.name, dssType).withFilterable(Boolean.TRUE.equals(fld.filterable));
        // Only the scalar branch reaches this step, and it acts only when the mapped type is
        // OBJECT.
        setObjectSubfieldsIfAny(fld, col);
        return col;
    }

    /**
     * Recurses through toSchemaColumn for each nested field, so the nesting depth follows the
     * index definition. An OBJECT with a null or empty sub-field list keeps objectFields as it
     * was.
     */
    private static void setObjectSubfieldsIfAny(AzureAISearchRestClient.AzureAISearchIndexField source, RetrievableKnowledge.Field target) {
        if (target.getType() != Type.OBJECT) {
            return;
        }
        if (source.fields == null || source.fields.isEmpty()) {
            return;
        }
        target.objectFields = source.fields.stream().map(AzureAISearchConnection::toSchemaColumn).map(x -> (SchemaColumn) x).toList();
    }

    /**
     * Blank or null names and every unlisted name map to STRING; for example, "Edm.GeographyPoint"
     * becomes a string column.
     */
    static Type mapAzureTypeToDssType(String azureType) {
        if (StringUtils.isBlank(azureType)) {
            return Type.STRING;
        }

        Type type = switch (azureType) {
            case "Edm.String" -> Type.STRING;
            case "Edm.Boolean" -> Type.BOOLEAN;
            case "Edm.Int32" -> Type.INT;
            case "Edm.Int64" -> Type.BIGINT;
            case "Edm.Double" -> Type.DOUBLE;
            case "Edm.Single" -> Type.FLOAT;
            // A date-time-with-offset type is read as DATE.
            case "Edm.DateTimeOffset" -> Type.DATE;
            case "Edm.ComplexType" -> Type.OBJECT;
            default -> Type.STRING;
        };
        return type;
    }
}
