/*
 * Builds SharePoint Online datasets on the file-system dataset framework. The constructor expands
 * project variables in the configured container. Each provider request then loads the named
 * connection through ConnectionsDAO, decrypts its fields and creates a provider from the factory
 * under the "SharePointOnline" type, using either the given path or the configured one.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.FSDatasetBrowseService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesUtils;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public class SharePointOnlineDatasetHandler extends DirectoryAwareFSDatasetHandler<BuiltinFSDatasets.SharePointOnlineDatasetConfig> implements FSDatasetBrowseService.BrowsableHandler {

    /**
     * Bean used to decrypt the connection's encrypted fields every time getConnection runs.
     */
    private final PasswordEncryptionService symetricCryptoService = SpringUtils.getBean(PasswordEncryptionService.class);

    public SharePointOnlineDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
        // Variables are expanded in the project's scope before the config is logged, so the log
        // shows the resolved container.
        resolvedConfig.container = VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.container);
        logger.info("Building Sharepoint handler config: " + JSON.log(resolvedConfig));
    }

    @Override
    public AbstractFSDatasetHandler.FSProviderAndPath getProviderInternal(@Nullable String path) throws IOException, CodedException, DKUSecurityException {
        // A null path falls back to the path in the resolved config; the chosen path is also
        // returned alongside the provider.
        String providerPath = path == null ? resolvedConfig.path : path;
        FSProvider provider = FSProviderFactory.getProvider("SharePointOnline", authCtx, dataset.getProjectKey(), resolvedConfig, providerPath, getConnection());
        return new AbstractFSDatasetHandler.FSProviderAndPath(provider, providerPath);
    }

    @Override
    protected SharePointOnlineConnection getConnection() throws IOException, DKUSecurityException {
        // Fails if the connection is missing or not a SharePoint Online connection; it is fetched
        // again on every call.
        SharePointOnlineConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, resolvedConfig.connection, SharePointOnlineConnection.class);
        connection.decryptFields(authCtx, symetricCryptoService);
        return connection;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.datasets.sharepointonline");

    @Override
    public DatasetHandler.DatasetMeta<?, ?> getMeta() {
        return BuiltinFSDatasets.SHAREPOINTONLINE_META;
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException, DKUSecurityException, CodedException {
        logger.info("SharePointOnlineDatasetHandler:buildTestHandler");
        // This handler is passed twice, once in each of the two roles the test handler's
        // constructor takes.
        return new SharePointOnlineDatasetTestHandler(authCtx, this, this, dataset);
    }
}
