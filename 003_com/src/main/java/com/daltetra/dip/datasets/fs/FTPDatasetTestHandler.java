/*
 * Checks whether an FTP-backed dataset can be read before it is used. It validates the dataset
 * settings, then reads a sample split and records the outcome in the result object the caller
 * passes in. In URL mode only a non-blank path is required. Otherwise the named FTP connection
 * must have a host. Settings errors are thrown, while failures reading the sample are logged,
 * stored as a connection error, and answered with null.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.FTPConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamDatasetUtils;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets.FTPDatasetConfig;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FTPDatasetTestHandler extends FSLikeDatasetTestHandler {
    private static Logger logger = Logger.getLogger("dku.input.ftp");

    public FTPDatasetTestHandler(AuthCtx authCtx, FTPDatasetHandler handlerForData, DatasetHandler handlerForName, Dataset dataset) {
        super(authCtx, handlerForData, handlerForName, dataset);
    }

    @Override
    public InputSplit testConnection(FSLikeDatasetTestResult ret) throws Exception {
        FTPDatasetConfig config = dataset.getParamsAs(FTPDatasetConfig.class);
        if (config.urlMode) {
            if (StringUtils.isBlank(config.path)) {
                throw ErrorContext.iae("No URL defined");
            }
        } else {
            // Fails if the named connection does not exist or is not an FTP connection, so the
            // host check below always sees an FTP connection.
            FTPConnection ftpConn = ConnectionsDAO.get().getMandatoryConnectionAs(handlerForData.authCtx, config.connection,
                    FTPConnection.class);
            if (StringUtils.isBlank(ftpConn.params.host)) {
                throw ErrorContext.iae("Invalid host");
            }
            ProxySettings proxySettings = ftpConn.getProxySettings();
            // An HTTP proxy is rejected unless the connection is in passive mode; other proxy
            // types or no proxy skip this check.
            if (proxySettings.hasProxy() && proxySettings.isHTTP()) {
                boolean passiveParam = ftpConn.params.passive;
                if (!passiveParam) {
                    throw ErrorContext.iae("HTTP proxy for FTP connections is only supported with passive mode");
                }
            }
        }
        try {
            InputSplit sampleSplit = handlerForData.getSampleSplit();
            // Emptiness is only computed for stream splits; for any other split type, ret.empty
            // keeps whatever value it already had.
            if (sampleSplit instanceof StreamsInputSplit) {
                ret.empty = StreamDatasetUtils.isStreamEmpty((StreamsInputSplit) sampleSplit);
            }
            ret.connectionOK = true;
            return sampleSplit;
        } catch (Exception e) {
            logger.warn("FTP dataset test failed", e);
            ret.connectionError = new SerializedError(e, false);
        }
        return null;
    }

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        // Uses the same name rule as other filesystem datasets.
        return FSDatasetUtils.checkDatasetName(newDatasetName);
    }
}
