/*
 * Streams a stored evaluation sample into an HTTP response and reads the sample's schema. The
 * sample is the sample.csv.gz file with a separate JSON schema file in the evaluation's run
 * folder; if either is missing, or the run folder is, an IllegalArgumentException is thrown.
 * Streaming wires three pieces in order: a CSV writer on the response stream, a processing
 * pipeline built from the optional script that feeds that writer, and a CSV extractor that reads
 * the sample file into the pipeline. Once extraction ends, the pipeline is told the last row was
 * emitted.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.datasets.fs.LocalFSProvider;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.StreamOutputWriter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EvaluationSamplingService {

    @Autowired
    private ShakerStreamService shakerStreamService;
    
    public void streamSample(AuthCtx ctx, String sourceOrOutputProjectKey, DatasetLocUtils.DatasetLoc inputDatasetLoc, String evaluationId,
                             String script, String requestedOutputSchemaStr, String contextProjectKey,
                             HttpServletResponse resp) throws Exception {

        // The store folder comes from the input dataset location's project key and id, and the run
        // folder is looked up within it by evaluation id.
        File mesFolder = MECPaths.modelEvaluationStoreBaseFolder(inputDatasetLoc.getProjectKey(),  inputDatasetLoc.getId());
        File runFolder = DKUFileUtils.getWithin(mesFolder, evaluationId);
        // Rejects an unknown evaluation id before anything is written to the response.
        if (!runFolder.exists()){
            throw new IllegalArgumentException("EvaluationId " + evaluationId + " doesn't exist");
        }
        File sampleFile = new File(runFolder, "sample.csv.gz");
        File sampleSchemaFile = new File(runFolder, "sample_schema.json");
        if (sampleFile.exists() && sampleSchemaFile.exists()) {
            Schema sampleSchema = (Schema) JSON.parseFile(sampleSchemaFile, Schema.class);

            // Output uses the standard tab format and ignores data type mismatches silently, so
            // cells that don't fit their column type don't stop the stream.
            CSVFormatConfig oFP = CSVFormatConfig.getStandardTabExcelFormat();
            oFP.writeDataTypeMismatchBehavior = StorageTypeVerifier.DataTypeMismatchBehavior.IGNORE_SILENT;
            OutputFormatter of = FormatFactory.buildFormatter(ctx, sourceOrOutputProjectKey, "csv", oFP);

            // Output columns follow the caller's requested schema, not the stored sample schema.
            of.setOutputSchema((Schema) JSON.parse(requestedOutputSchemaStr,  Schema.class));

            StreamColumnFactory scf = new StreamColumnFactory();
            StreamRowFactory srf = new StreamRowFactory();
            StreamOutputWriter owr = new StreamOutputWriter(resp.getOutputStream(), of);
            // The scf and srf factories are shared by this writer, the pipeline and the extractor
            // below.
            owr.init(scf);

            // A null script gives a null script object; the context project key is applied only
            // when a script is present and the key is not blank.
            final SerializedShakerScript scriptObj = (script != null) ? JSON.parse(script, SerializedShakerScript.class) : null;
            if (StringUtils.isNotBlank(contextProjectKey) && scriptObj != null) {
                scriptObj.contextProjectKey = contextProjectKey;
            }
            logger.infoV("Starting to stream model evaluation sample %s # %swith output schema %s",
                    inputDatasetLoc.getFullName(), evaluationId, JSON.log(requestedOutputSchemaStr));

            ProcessorOutputToSIP pipelineOut = shakerStreamService.getProcessorOutput(ctx, sourceOrOutputProjectKey, scriptObj, owr, scf, srf);

            CSVFormatConfig iFP = CSVFormatConfig.getStandardTabExcelFormat();
            // Input uses the same tab format but reads the first row as a header.
            iFP.parseHeaderRow = true;
            FormatExtractor fmt = FormatFactory.buildExtractor(CSVFormatExtractor.META.getType(), iFP, ctx, sourceOrOutputProjectKey);

            // The stored sample schema drives parsing, while the requested schema drives output.
            fmt.setSchema(sampleSchema, false);
            // Rooted at the run folder, so the sample is read by its bare file name; the provider
            // is closed once extraction returns.
            try (LocalFSProvider provider = LocalFSProvider.makeFSProviderOnRoot(runFolder.getAbsolutePath())) {
                // Single-stream split that serves the sample file once
                StreamsInputSplit split = new StreamsInputSplit() {
                    // Serves the sample stream on the first nextStream call and null afterwards;
                    // reset leaves the flag unchanged, so the file is handed out once.
                    boolean done = false;
                    @Override
                    public String getDesc() {
                        return "";
                    }

                    @Override
                    public void reset() {
                    }

                    @Override
                    public EnrichedInputStream nextStream() throws IOException, InterruptedException,
                            DKUSecurityException, CodedException {
                        if (!done) {
                            done = true;
                            return provider.read(sampleFile.getName());
                        } else {
                            return null;
                        }
                    }
                };
                fmt.run(split, pipelineOut, scf, srf);
            }
            // Signals the end of input to the pipeline after the extractor has run and the
            // provider is closed.
            pipelineOut.lastRowEmitted();

        } else {
            throw new IllegalArgumentException("Missing sample in evaluationId " + evaluationId);
        }

    }
    
    /**
     * Same existence checks as streamSample, with the run folder found from the store object; the
     * sample file has to exist even though only its schema is read.
     */
    public Schema getSampleSchema(ModelEvaluationStore mes, String evaluationId) throws IOException {
        File runFolder = MECPaths.modelEvaluationBaseFolder(mes, evaluationId);
        if (!runFolder.exists()){
            throw new IllegalArgumentException("EvaluationId " + evaluationId + " doesn't exist");
        }
        File sampleFile = new File(runFolder, "sample.csv.gz");
        File sampleSchemaFile = new File(runFolder, "sample_schema.json");
        if (sampleFile.exists() && sampleSchemaFile.exists()) {
            return (Schema) JSON.parseFile(sampleSchemaFile, Schema.class);
        } else {
            throw new IllegalArgumentException("Missing sample in evaluationId " + evaluationId);
        }
    }

    private DKULogger logger =  DKULogger.getLogger("dku.services.evaluationsampling");
}
