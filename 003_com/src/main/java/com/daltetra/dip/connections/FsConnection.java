/*
 * A filesystem connection whose settings are a root directory, a few flags and a dataset naming
 * rule. It holds no secrets, so the encryption hooks do nothing and credential resolution throws.
 * The root is first expanded with global variables by
 * expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly. Later, prepareConnectionForProvider
 * creates that directory if it is missing. When impersonation is enabled, it also restricts the
 * permissions of a directory it has just created.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.impersonation.FilesystemACLHandler;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FsConnection extends DSSConnection implements FSProviderizableConnection {

    /**
     * Connection settings. The naming rule and dkuProperties start as empty objects rather than
     * null, so readers can use them without null checks.
     */
    public static class Params extends DkuConnectionParams {
        public String root;
        public boolean forcePathsOnDatasetsImport = false;

        public boolean manageLocalACLsForManagedFolders = true;

        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

        public FilesBasedDatasetNamingRule namingRule = new FilesBasedDatasetNamingRule();

        public Params() {}
    }

    public Params params = new Params();
    public static final String connectionType = "Filesystem";

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Only the root is expanded, and only against the global variables context; dkuProperties
        // and the naming rule are left as stored.
        this.params.root = vc.expand(this.params.root);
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

    /**
     * There are no secret fields in Params, so there is nothing to encrypt.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService pes, GeneralSettingsDAO.SecuritySettings securitySettings) {

    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService pes) {

    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // A filesystem connection carries no credentials, so any request to resolve them fails
        // rather than returning something empty.
        throw new UnsupportedOperationException("Not applicable");
    }

    @Override
    public List<String> getProviderTypes() {
        return Lists.newArrayList("Filesystem");
    }

    @Override
    public boolean allowManagedFolders() {
        return allowManagedFolders;
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return this.params.dkuProperties;
    }

    @Override
    public boolean mayBeSavedAsPersonalConnectionByNonAdmin() {
        return false;
    }

    @Override
    public void prepareConnectionForProvider() throws IOException {
        // Nothing to prepare in a CDE process
        if (ClusterSelector.getContext() == MainLoggingConfigurator.ProcessType.CDE) return;
        File root = new File(params.root);
        // The directory is created and tightened only when it does not exist yet. An existing root
        // keeps whatever permissions it already has.
        if (!root.exists()) {
            DKUFileUtils.mkdirs(root);
            final ImpersonationResolverService impersonationService = SpringUtils.getBean(ImpersonationResolverService.class);
            // Permissions are tightened only when impersonation is enabled, and only for the root
            // directory itself.
            if (impersonationService.isEnabled()) {
                new FilesystemACLHandler().ensureStudioPrivate(root);
                logger.debugV("Successfully tightened permissions for connection %s root path %s", name, root.toPath());
            }
        }
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        throw new NotImplementedException();
    }
    private static final DKULogger logger = DKULogger.getLogger("dip.connection");
}
