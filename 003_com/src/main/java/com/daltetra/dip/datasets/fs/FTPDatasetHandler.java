/*
 * Supplies FTP providers for a dataset, either from a named FTP connection or, in URL mode, from
 * an FTP URL held in the config path. checkConfiguration checks only that the named connection can
 * be fetched, and only outside URL mode. The handler also builds its own test handler and reports
 * that it cannot be written in parallel.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FTPConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.remote.RemoteFileUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.FSDatasetBrowseService;

import java.io.IOException;

public class FTPDatasetHandler extends DirectoryAwareFSDatasetHandler<BuiltinFSDatasets.FTPDatasetConfig> implements FSDatasetBrowseService.BrowsableHandler {
    private final PasswordEncryptionService symetricCryptoService = SpringUtils.getBean(PasswordEncryptionService.class);

    public FTPDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
    }

    @Override
    public void checkConfiguration() throws IOException, DKUSecurityException {
        if (!resolvedConfig.urlMode) {
            getConnection();
        }
    }

    @Override
    public AbstractFSDatasetHandler.FSProviderAndPath getProviderInternal(String path) throws IOException, CodedException, DKUSecurityException {
        // A null path means the dataset's configured path.
        final String providerPath = path == null ? resolvedConfig.path : path;
        if (resolvedConfig.urlMode) {
            // First parse the URL from the Config.path
            FTPConnection ftpConnection = RemoteFileUtils.ParseFtpConnection(providerPath, resolvedConfig.urlModeUseGlobalProxy);
            // A fresh FTPDatasetConfig carries only the parsed connection name and file, so
            // settings such as the timeout come from that new config, not from resolvedConfig. The
            // provider is built with the parsed file path, while the returned pair keeps
            // providerPath as given.
            final BuiltinFSDatasets.FTPDatasetConfig cfg = new BuiltinFSDatasets.FTPDatasetConfig();
            cfg.connection = ftpConnection.name;
            cfg.path = ftpConnection.params.file;

            FSProvider provider = FSProviderFactory.getProvider("FTP", authCtx, dataset.getProjectKey(),
                    cfg, ftpConnection.params.file, ftpConnection);
                return new AbstractFSDatasetHandler.FSProviderAndPath(provider, providerPath);

        } else {
            FTPConnection connection = (FTPConnection) getConnection();
            FSProvider provider = FSProviderFactory.getProvider("FTP", authCtx, dataset.getProjectKey(), resolvedConfig,
                providerPath, connection);
            return new AbstractFSDatasetHandler.FSProviderAndPath(provider, providerPath);
        }
    }

    /**
     * Shared by checkConfiguration and by the non-URL branch of getProviderInternal.
     */
    @Override
    protected DSSConnection getConnection() throws IOException, DKUSecurityException {
        return ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, resolvedConfig.connection, FTPConnection.class);
    }

    @Override
    public DatasetHandler.DatasetMeta<?,?> getMeta(){
        return BuiltinFSDatasets.FTP_META;
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        // This handler serves as both the data handler and the name handler of the test handler.
        return new FTPDatasetTestHandler(authCtx, this, this, dataset);
    }

    @Override
    public boolean isParallelWritable() throws Exception {
        return false;
    }
}
