/*
 * Runs a one-shot data preparation. A caller first registers a request with initSession and gets
 * an id back, then calls prepareDataAtOnce with that id and two streams. The input is parsed as
 * CSV in the request's input schema, each row goes through the request's shaker script, and the
 * results are written as CSV in the requested output schema. Sessions live in a shared
 * synchronized map and are removed after their single prepare call, whether it succeeds or fails.
 */
package com.daltetra.dip.dataflow.streaming;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.input.utils.ExternalInputStreamInput;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.StreamOutputWriter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.utils.DKULogger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataframePreparationService {

    @Autowired
    private ShakerStreamService shakerStreamService;

    /**
     * The wrapper synchronizes individual calls. Entries are removed only in prepareDataAtOnce, so
     * an id that is initialized but never prepared stays in the map.
     */
    private final Map<String, DataframePreparationSession> activeSessions = Collections.synchronizedMap(new HashMap<>());

    public String initSession(AuthCtx authCtx, DataframePreparationRequest streamingRequest) {
        DataframePreparationSession session = new DataframePreparationSession(authCtx, streamingRequest);
        activeSessions.put(session.getSessionId(), session);
        logger.info("Init write session: " + session.getSessionId() + " (current count=" + activeSessions.size() + ")");
        return session.getSessionId();
    }

    public void prepareDataAtOnce(AuthCtx authCtx, String sessionId, InputStream is, OutputStream os) throws Exception {
        // The lookup runs before the try block, so an unknown id throws without touching the map.
        // A second call with a used id fails here because the first call removed it.
        DataframePreparationSession session = getSessionMandatory(sessionId);
        try {
            DataframePreparationRequest preparationRequest = session.getPreparationRequest();
            // Admins may drive any session; other callers must match the identifier recorded when
            // the session was created.
            if (!authCtx.isAdmin() && !session.getUserIdentifier().equals(authCtx.getIdentifier())) {
                throw new DKUSecurityException("User is not the same user that initiated the preparation session");
            }

            StreamColumnFactory scf = new StreamColumnFactory();
            final StreamRowFactory srf = new StreamRowFactory();

            StreamsInputSplit splitStream = new ExternalInputStreamInput(new BufferedInputStream(is)).getSingleSplit();

            StreamOutputWriter outputWriter = getCSVOutputWriter(preparationRequest.requestedOutputSchema, os);
            outputWriter.init(scf);

            // Mutates the request's script so it carries the request's project key; a blank key
            // leaves the script's own key in place.
            if (StringUtils.isNotBlank(preparationRequest.contextProjectKey)) {
                preparationRequest.script.contextProjectKey = preparationRequest.contextProjectKey;
            }
            ProcessorOutputToSIP shakerOutput = shakerStreamService.getProcessorOutput(authCtx, preparationRequest.contextProjectKey, preparationRequest.script, outputWriter, scf, srf);

            // Input is read as comma-separated CSV with the requested input schema
            CSVFormatConfig csvConfig = CSVFormatConfig.getStandardTabUNIXFormat();
            // Only the separator is overridden; the other tab UNIX settings still apply to
            // parsing.
            csvConfig.setSeparatorStr(",");
            CSVFormatExtractor csvFormatExtractor = new CSVFormatExtractor(csvConfig);

            csvFormatExtractor.setSchema(preparationRequest.requestedInputSchema, false);
            csvFormatExtractor.run(splitStream, shakerOutput, scf, srf);

            // Called after run returns, to tell the writer that no further rows will arrive.
            outputWriter.lastRowEmitted();
        } finally {
            // Runs on success and on every failure, including the user check, so each session id
            // serves at most one prepare attempt.
            activeSessions.remove(session.getSessionId());
        }
        logger.info("Pushed data to process session " + session.getSessionId());
    }

    private StreamOutputWriter getCSVOutputWriter(Schema requestedOutputSchema, OutputStream os) {
        CSVFormatConfig oFP = CSVFormatConfig.getStandardTabExcelFormat();
        OutputFormatter of = new CSVOutputFormatter(oFP);
        of.setOutputSchema(requestedOutputSchema);
        return new StreamOutputWriter(os, of);
    }

    public DataframePreparationSession getSessionMandatory(String id) {
        DataframePreparationSession ss = activeSessions.get(id);
        if (ss == null) {
            throw new RuntimeException("Session " + id + " doesn't exist");
        }
        return ss;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.data.prepare_dataframe");
}
