/*
 * Binds an SCP dataset to a file-system provider. getProviderInternal chooses a path, resolves the
 * SSH connection through getConnection, and asks FSProviderFactory for an "SCP" provider paired
 * with that same path. getMeta and buildTestHandler supply fixed metadata and a test handler built
 * around this handler.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SSHConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.FSDatasetBrowseService;

import java.io.IOException;

public class SCPDatasetHandler extends DirectoryAwareFSDatasetHandler<BuiltinFSDatasets.SCPDatasetConfig> implements FSDatasetBrowseService.BrowsableHandler {
    public SCPDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
    }

    @Override
    public AbstractFSDatasetHandler.FSProviderAndPath getProviderInternal(String partition) throws IOException, CodedException, DKUSecurityException {
        String path;
        // A non-null partition replaces the configured path outright rather than being appended to
        // it. For example, partition "p1" yields path "p1", while a null partition yields
        // resolvedConfig.path.
        if (partition == null) {
            path = resolvedConfig.path;
        } else {
            path = partition;
        }

        // The chosen path is passed both to the factory and into the returned pair, so the
        // provider and the caller see the same location.
        FSProvider provider = FSProviderFactory.getProvider("SCP", authCtx, dataset.getProjectKey(), resolvedConfig, path, getConnection());
        return new AbstractFSDatasetHandler.FSProviderAndPath(provider, path);
    }

    @Override
    protected DSSConnection getConnection() throws IOException, DKUSecurityException {
        // Looks up the connection named in the config as the current user, typed as SSHConnection.
        return ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, resolvedConfig.connection, SSHConnection.class);
    }

    @Override
    public DatasetHandler.DatasetMeta<?, ?> getMeta() {
        return BuiltinFSDatasets.SCP_META;
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        // This handler fills two argument positions of the test handler.
        return new SCPDatasetTestHandler(authCtx, this, this, dataset);
    }
}
