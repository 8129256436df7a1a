/*
 * An HDFS connection whose root path and extra Hadoop configuration are resolved per user and
 * project. They come either from the params or from a custom provider class loaded by reflection.
 * The resolved result is always a copy, which then has its secret properties decrypted and all
 * values expanded with the connection, project and user variables. Secret extra-conf values are
 * encrypted in place in the stored params, but only when the security settings ask for it.
 * Expansion with global variables only touches the stored root.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class HDFSConnection extends DSSConnection implements HDFSAbleConnection, FSProviderizableConnection {

    public static enum ACLSynchronizationMode {
        NONE,
        SUBDIRECTORY,
    }

    public static enum ClearMode {
        DSS_USER,
        IMPERSONATED_NO_SETACL,
    };

    public static enum HiveSynchronizationMode {
        KEEP_IN_SYNC, NO_SYNC,
    }

    /**
     * Prefixes and suffixes used to build HDFS paths and table names for managed datasets. Only
     * the uploads prefix has a default value.
     */
    public static class HDFSManagedDatasetNamingRule {
        public String hdfsPathDatasetNamePrefix;
        public String hdfsPathDatasetNameSuffix;
        public String tableNameDatasetNamePrefix;
        public String tableNameDatasetNameSuffix;
        public String hiveDatabaseName;
        public String uploadsPathPrefix = "uploads";
    }

    /**
     * The root and extraConf are private with setters, so other code reads them through
     * getUnresolvedRootForDisplayOnly or the resolution methods below.
     */
    public static class Params extends DkuConnectionParams {
        private String root;
        private List<AbstractSQLConnection.CustomDatabaseProperty> extraConf = Lists.newArrayList();

        public void setRoot(String root) {
            this.root = root;
        }
        public void setExtraConf(List<AbstractSQLConnection.CustomDatabaseProperty> extraConf) {
            this.extraConf = extraConf;
        }

        public HiveSynchronizationMode hiveSynchronizationMode = HiveSynchronizationMode.KEEP_IN_SYNC;

        public String defaultDatabase;

        public String customPropertiesProviderClass;
        public List<AbstractSQLConnection.CustomDatabaseProperty> customPropertiesProviderParams = new ArrayList<>();
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

        public HDFSManagedDatasetNamingRule namingRule = new HDFSManagedDatasetNamingRule();
        public ACLSynchronizationMode aclSynchronizationMode = ACLSynchronizationMode.SUBDIRECTORY;

        public ClearMode clearMode = ClearMode.DSS_USER;

        /**
         * A flag that overrides pre-creating the managed dataset folder before metastore sync for
         * recipes. It is off by default.
         */
        public boolean overridePreCreateManagedDatasetFolderBeforeMetastoreSyncForRecipes = false;

        public Params() {
        }
    }

    public Params params = new Params();
    public static final String connectionType = "HDFS";

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean allowManagedDatasets() {
        return allowManagedDatasets;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Only the stored root is expanded here. Variables in extraConf are expanded later, per
        // user and project, during resolution.
        this.params.root = vc.expand(this.params.root);
    }

    public String getUnresolvedRootForDisplayOnly() {
        return this.params.root;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {

        // The check runs only when JVM assertions are enabled. Otherwise a class that does not
        // match fails at the cast below.
        assert(clazz.isAssignableFrom(RootAndExtraConf.class));

        RootAndExtraConf creds = getRootAndExtraConf(ctx);
        return clazz.cast(creds);
    }

    /**
     * Resolution works on the copy made by getUnresolvedRootAndExtraConf, so decrypting and
     * expanding never change the stored params.
     */
    private RootAndExtraConf getRootAndExtraConf(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        final RootAndExtraConf ret = getUnresolvedRootAndExtraConf(ctx.authCtx, ctx.projectKey);
        final PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        // Secret values are decrypted before variable expansion, so expansion runs on clear text.
        for (AbstractSQLConnection.CustomDatabaseProperty prop:ret.extraConf) {
            if (prop.secret) {
                prop.value =
                    cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                            .authCtx(ctx.authCtx)
                            .connection(type, name)
                            .field(prop.name)
                            .build(),
                    prop.value);
            }
        }
        // This context depends on the user and project in ctx, so the same connection can resolve
        // to different roots for different users.
        final VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForConnectionAndProjectAndUser(this, ctx.authCtx, ctx.projectKey);
        ret.root = vc.expand(ret.root);
        for (AbstractSQLConnection.CustomDatabaseProperty customDatabaseProperty : ret.extraConf) {
            customDatabaseProperty.value = vc.expand(customDatabaseProperty.value);
        }
        return ret;
    }

    public RootAndExtraConf getUnresolvedRootAndExtraConf(AuthCtx authCtx, String projectKey) {
        final RootAndExtraConf ret = new RootAndExtraConf();
        final List<AbstractSQLConnection.CustomDatabaseProperty> props;
        final String root;
        // A provider class given by name takes the place of params.root and params.extraConf
        // entirely.
        if (StringUtils.isNotBlank(params.customPropertiesProviderClass)) {
            try {
                final Class<?> clazz = Class.forName(params.customPropertiesProviderClass);
                // The provider is created through its no-argument constructor. The calls then come
                // in this order: setConnection, setParams, getProperties, getRoot.
                final HDFSConnectionPropertiesProvider resolver = (HDFSConnectionPropertiesProvider) clazz.newInstance();
                resolver.setConnection(this);
                resolver.setParams(this.params.customPropertiesProviderParams);
                props = resolver.getProperties(this, authCtx, projectKey);
                root = resolver.getRoot(this, authCtx, projectKey);
            } catch (Throwable t) {
                throw new RuntimeException("Failed to resolve connection settings", t);
            }
        } else {
            root = this.params.root;
            props = this.params.extraConf;
        }
        ret.root = root;
        // A new list of copied properties, so resolving values in place leaves the source untouched.
        ret.extraConf = props.stream().map(p -> new AbstractSQLConnection.CustomDatabaseProperty(p.name, p.value, p.secret)).collect(Collectors.toList());
        return ret;
    }

    @Override
    public String getResolvedHDFSRoot(AuthCtx authCtx, String projectKey) {
        // This goes through full resolution, decryption included, just to return the root.
        return getRootAndExtraConf(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey)).root;
    }

    /**
     * Resolved or unresolved settings, depending on which method produced them. extraConf starts
     * empty, never null.
     */
    public static class RootAndExtraConf {
        public String root;
        public List<AbstractSQLConnection.CustomDatabaseProperty> extraConf = new ArrayList<>();

        public List<SimpleKeyValue> getExtraConfAsSimpleKeyValue() {
            return extraConf.stream().map(AbstractSQLConnection.CustomDatabaseProperty::toSimpleKeyValue).collect(Collectors.toList());
        }
    }

    /**
     * Implementations are loaded by class name and need a public no-argument constructor. They get
     * the connection and provider params before they are asked for the root and properties.
     */
    public interface HDFSConnectionPropertiesProvider {
        void setConnection(HDFSConnection connection);
        void setParams(List<AbstractSQLConnection.CustomDatabaseProperty> params);
        String getRoot(HDFSConnection connection, AuthCtx authCtx, String projectKey);
        List<AbstractSQLConnection.CustomDatabaseProperty> getProperties(HDFSConnection connection, AuthCtx authCtx, String projectKey);
    }

    @Override
    public boolean mayBeSavedAsPersonalConnectionByNonAdmin() {
        return false;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public boolean isFSLike() {
        return true;
    }

    @Override
    public boolean isFS() {
        return true;
    }

    public Params getParams() {
        return params;
    }

    @Override
    public List<String> getProviderTypes() {
        return Lists.newArrayList("HDFS");
    }

    @Override
    public boolean allowManagedFolders() {
        return allowManagedFolders;
    }

    public boolean hasSecretFields() {
        // Only extraConf is checked. Properties coming from a custom provider, and dkuProperties,
        // are not considered.
        for (AbstractSQLConnection.CustomDatabaseProperty property : params.extraConf) {
            if (property.secret) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Secret values are encrypted only when secureSecretKeys is set. Otherwise they are stored
        // as entered.
        if (securitySettings.secureSecretKeys) {
            for (AbstractSQLConnection.CustomDatabaseProperty property : params.extraConf) {
                if (property.secret) {
                    property.value =
                        cryptoService.encryptIfNotEncryptedOrEmpty(
                            DKUSecretAccessCtx.forEncryption()
                                .authCtx(authCtx)
                                .connection(type, name)
                                .field(property.name)
                                .build(),
                      property.value);
                }
            }
       }
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Unlike encryption, this runs whatever the security settings are, on every secret
        // extra-conf property.
        for (AbstractSQLConnection.CustomDatabaseProperty property : params.extraConf) {
            if (property.secret) {
                property.value =
                    cryptoService.decryptIfEncrypted(
                        DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                    .authCtx(ctx.authCtx)
                    .connection(type, name)
                    .field(property.name)
                    .build(),
                    property.value);
            }
        }
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return this.params.dkuProperties;
    }
}
