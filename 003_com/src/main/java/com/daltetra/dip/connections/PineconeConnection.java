/*
 * Describes a connection to the Pinecone vector store. Its params hold the API key, which is
 * encrypted and decrypted in place and is exposed as the password of a basic credential with an
 * empty user. Listing indexes and reading an index's metadata schema each open a short-lived
 * PineconeRestClient built from the params and the proxy settings, close it afterwards, and report
 * any failure as an IOException.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.analysis.ml.vectorstore.PineconeRestClient;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class PineconeConnection extends DSSConnection implements VectorStoreConnection, ConnectionWithEncryptedFields {
    /**
     * getKnowledgeBankSchema trims the namespace to null, so this default reaches the REST client
     * as null.
     */
    static public final String DEFAULT_NAMESPACE = "";

    public PineconeConnection() {
        this.useGlobalProxy = false;
    }



    @Override
    public RetrievableKnowledge.VectorStoreType getVectorStoreType() {
        return RetrievableKnowledge.VectorStoreType.PINECONE;
    }

    @Override
    public String getConnectionName() {
        return name;
    }

    public enum PineconeApiVersion {
        PRE_APRIL_2024_LEGACY,
        POST_APRIL_2024
    }

    /**
     * The apiKey, version, env and trustAnySSLCertificate fields are the ones passed to
     * PineconeRestClient; namespace is used only when reading the schema.
     */
    public static class PineconeConnectionParams extends DkuConnectionParams {
        public String env;
        public String apiKey;
        public String cloud;
        public String region;
        public PineconeApiVersion version;
        public String namespace = DEFAULT_NAMESPACE;
        public boolean trustAnySSLCertificate;
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<AbstractSQLConnection.CustomDatabaseProperty>();
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // nothing to expand at DAO level
    }


    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // The requested class must be BasicCredential or a supertype of it, and this is checked
        // only when assertions are enabled. The credential carries an empty user and whatever
        // value params.apiKey holds at call time.
        assert clazz.isAssignableFrom(ICredentialsService.BasicCredential.class);
        ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", params.apiKey);
        return clazz.cast(creds);
    }

    public PineconeConnectionParams params = new PineconeConnectionParams();

    static public final String connectionType = "Pinecone";
    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // The secret context names this connection and the "API key" field, the same label
        // decryptLocalFields uses. Empty keys and keys that are already encrypted are left as they
        // are.
        params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name)
                .field("API key").build(), params.apiKey);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.apiKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx)
                .connection(type, name).field("API key").build(), params.apiKey);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }


    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testPinecone(authCtx, this);
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, String projectKey) throws IOException {
        // Try-with-resources closes the client after each call. Any exception, including one
        // thrown on close, is wrapped in an IOException.
        try (PineconeRestClient client = new PineconeRestClient(params.apiKey, params.version, params.env, getProxySettings(), params.trustAnySSLCertificate)) {
            return client.listIndexes().stream().map(IndexListItem::new).toList();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, final @Nullable String projectKey, String indexName) throws IOException {
        // A blank index name gives an empty list without contacting Pinecone.
        if (StringUtils.isBlank(indexName)) {
            return new ArrayList<>();
        }

        try (PineconeRestClient client = new PineconeRestClient(params.apiKey, params.version, params.env, getProxySettings(), params.trustAnySSLCertificate)) {
            final List<SchemaColumn> fields = client.getIndexMetadataSchema(indexName, StringUtils.trimToNull(params.namespace));
            // A null or empty schema gives a new mutable list, whereas the mapped result from
            // toList() cannot be modified.
            if (fields == null || fields.isEmpty()) {
                return new ArrayList<>();
            }
            return fields.stream().map(RetrievableKnowledge.Field::new).toList();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
