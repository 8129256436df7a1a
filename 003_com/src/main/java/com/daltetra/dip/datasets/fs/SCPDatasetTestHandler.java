/*
 * Runs the connection test of a SCP dataset. The SSH connection named in the dataset params is
 * loaded and must have a host. Then a sample split is read through the data handler and, for a
 * stream split, checked for emptiness, filling the FSLikeDatasetTestResult it is given.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SSHConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamDatasetUtils;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tests a SCP dataset: the SSH connection must name a host, then a sample of the files is read.
 * A failure while reading is recorded in the result rather than thrown.
 */
public class SCPDatasetTestHandler extends FSLikeDatasetTestHandler {
    private static Logger logger = Logger.getLogger("dku.input.scp");

    public SCPDatasetTestHandler(AuthCtx authCtx, SCPDatasetHandler handlerForData, DatasetHandler handlerForName, Dataset dataset) {
        super(authCtx, handlerForData, handlerForName, dataset);
    }

    @Override
    public InputSplit testConnection(FSLikeDatasetTestResult ret) throws Exception {
        BuiltinFSDatasets.SCPDatasetConfig config = dataset.getParamsAs(BuiltinFSDatasets.SCPDatasetConfig.class);
        // Runs before the try block, so a missing connection or one of the wrong kind propagates
        // as an exception instead of being recorded in ret.
        SSHConnection sshConn = ConnectionsDAO.get().getMandatoryConnectionAs(handlerForData.authCtx, config.connection, SSHConnection.class);
        // A null, empty or whitespace-only host fails here, also as a thrown exception rather than
        // a connectionError.
        if (StringUtils.isBlank(sshConn.params.host)) {
            throw ErrorContext.iae("Invalid host");
        }
        try {
            InputSplit sampleSplit = handlerForData.getSampleSplit();
            if (sampleSplit instanceof StreamsInputSplit) {
                // Only stream splits are checked for emptiness; other kinds leave ret.empty
                // unchanged.
                ret.empty = StreamDatasetUtils.isStreamEmpty((StreamsInputSplit) sampleSplit);
            }
            // Set only once sampling and the emptiness check both succeed.
            ret.connectionOK = true;
            return sampleSplit;
        } catch (Exception e) {
            logger.warn("SCP dataset test failed", e);
            // Failures while reading are recorded in ret and logged, and the method then returns
            // null.
            ret.connectionError = new SerializedError(e, false);
        }
        return null;
    }

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        // Managed dataset names are checked by the same rule as the other file-based datasets.
        return FSDatasetUtils.checkDatasetName(newDatasetName);
    }
}
