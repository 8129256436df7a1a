/*
 * Writes a model export to a temporary file and then copies it to an HTTP response or a caller's
 * stream, deleting the file afterwards. A ScoringWriter supplies the file name, a compatibility
 * check, the content type and the bytes. The constructor builds an export id from a random UUID
 * followed by the writer's file name. export() checks compatibility and writes the file under
 * tmp/model-export, after which download or exportToStream copy it out and force-delete it. Static
 * helpers check the export license, copy a model's resources into a folder after restoring
 * offloaded files, and build model details by task type.
 */
package com.daltetra.dip.scoring.exports;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.offload.restoration.OffloadRestorationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.util.StringUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class ScoringExporter {

    /**
     * Length of a UUID.randomUUID().toString() value: 32 hex digits plus 4 dashes. download strips
     * this many characters from the stored name to get back the writer's file name.
     */
    private static final int UUID_LENGTH = 36;

    /**
     * Implemented once per export format; makeFileName is called once in the constructor, and
     * getCompatibility is called before anything is written.
     */
    public static interface ScoringWriter {
        String makeFileName() throws IOException;
        CompatibilityWithReason getCompatibility() throws IOException;
        void writeTo(OutputStream os) throws Exception;
        String getContentType();
    }

    /**
     * Signals refusal by throwing SecurityException rather than returning a flag, so callers must
     * invoke it before starting an export.
     */
    public static void checkExportLicenced() {
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus ls = SpringUtils.getBean(LicenseEnforcementService.class).getFeaturesStatus();
        if (!ls.isModelExportAllowed()) {
            throw new SecurityException("Model export is not licensed");
        }
    }

    public final ScoringWriter writer;
    public final String exportId;

    public ScoringExporter(ScoringWriter writer) throws IOException {
        this.writer = writer;
        // For example, a UUID followed by "model.pmml" gives an id whose first 36 characters are
        // the UUID; download depends on that layout.
        this.exportId = UUID.randomUUID().toString() + writer.makeFileName();
    }

    /** @return the name of the exported file, including UUID prefix */
    String export() throws Exception {
        CompatibilityWithReason compatibility = writer.getCompatibility();
        // An incompatible writer aborts with its own reason before any directory or file is
        // created.
        if (!compatibility.compatible) {
            throw new UnsupportedOperationException(compatibility.reason);
        }
        File outputFile = getOutputFile(exportId);
        File parent = outputFile.getParentFile();
        DKUFileUtils.mkdirs(parent);
        // The whole export goes to disk first, and the file's size is what download later sends as
        // Content-Length.
        writer.writeTo(new FileOutputStream(outputFile));
        return exportId;
    }

    public static void download(String contentType, String exportUUID, HttpServletResponse resp) throws Exception {
        File fromFile = getOutputFile(exportUUID);
        // A name of 36 characters or fewer would leave no file name after the UUID prefix, so it
        // gets the same 404 as a missing path or a directory.
        if (fromFile == null || !fromFile.isFile() || fromFile.getName().length() <= UUID_LENGTH) {
            DKUControllerBase.send404("Exported file not found", resp);
        } else {
            // For example, "<uuid>model.pmml" is offered to the browser as "model.pmml".
            String fileName = fromFile.getName().substring(UUID_LENGTH);
            try {
                resp.setContentType(contentType);
                resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
                resp.setHeader("Content-Length", "" + fromFile.length());

                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fromFile))) {
                    IOUtils.copy(bis, resp.getOutputStream());
                }
            } finally {
                // Runs whether or not the copy succeeds, so an export id can be downloaded at most
                // once.
                DKUFileUtils.forceDelete(fromFile);
            }
        }
    }

    private static File getOutputFile(String exportUUID) {
        return DKUApp.getFile("tmp", "model-export", exportUUID);
    }

    public void exportTo(HttpServletResponse resp) throws Exception {
        String exportUUID = export();
        // Uses the writer's content type for the response header.
        download(writer.getContentType(), exportUUID, resp);
    }

    /**
     * Same export-then-copy sequence as exportTo, but with no headers and the same
     * delete-after-copy rule.
     */
    public void exportToStream(OutputStream os) throws Exception {
        String exportUUID = export();
        File fromFile = getOutputFile(exportUUID);
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fromFile))) {
            IOUtils.copy(bis, os);
        } finally {
            DKUFileUtils.forceDelete(fromFile);
        }
    }

    /**
     * Lays out a model's files in tmpResources. A partitioned base model gets its base folder
     * copied, then each partition listed in dss_pipeline_meta.json under parts/<escaped name>.
     * Otherwise the model folder is copied once. Analysis models also take their pipeline
     * (prediction) or consolidated model (clustering) from the ML task.
     */
    public static void copyResourcesFromFMI(File tmpResources, FullModelId fullModelId) throws IOException {
        // Restores offloaded files before anything reads or copies the model folder.
        restoreModelFilesIfNeeded(fullModelId);
        boolean isAnalysisModel = fullModelId.type == FullModelId.Type.ANALYSIS;
        boolean isPrediction = fullModelId.getResolvedCoreParams().taskType == MLTask.MLTaskType.PREDICTION;
        if (isAnalysisModel && isPrediction) {
            // Only analysis prediction models get their pipeline meta filled, and this happens
            // before any copy or parse below.
            PredictionSMMgmtService.fillPipelineMeta(fullModelId);
        }
        File resources = fullModelId.getModelFolder();
        if (fullModelId.isPartitionedBaseModel()) {
            DKUFileUtils.copyDirectory(resources, tmpResources);
            if (isAnalysisModel) {
                // For analysis models in the partitioned branch, the pipeline is copied without
                // checking isPrediction.
                PredictionSMMgmtService.copyPipelineFromMLTask(fullModelId, tmpResources, false);
            }
            File partsFolder = new File(tmpResources, "parts");
            partsFolder.mkdir();
            String[] partitions = fullModelId.parseModelFile("dss_pipeline_meta.json", Build.DssPipelineMeta.class).partitions;
            for (String partition : partitions) {
                // Partition names are escaped before use as folder names; each partition's own
                // model id supplies the folder to copy.
                File partitionFolder = new File(partsFolder, StringUtils.escape(partition));
                partitionFolder.mkdir();
                FullModelId pfmi = fullModelId.getModelPartition(partition);
                DKUFileUtils.copyDirectory(pfmi.getModelFolder(), partitionFolder);
                if (isAnalysisModel) {
                    PredictionSMMgmtService.copyPipelineFromMLTask(pfmi, partitionFolder, false);
                }
            }
        } else {
            if (isAnalysisModel) {
                DKUFileUtils.copyDirectory(resources, tmpResources);
                if (isPrediction) {
                    PredictionSMMgmtService.copyPipelineFromMLTask(fullModelId, tmpResources, false);
                } else {
                    ClusteringSMMgmtService.consolidateModelFromMLTask(fullModelId, tmpResources, false);
                }
            } else {
                DKUFileUtils.copyDirectory(resources, tmpResources);
            }
        }
    }

    /**
     * A null id is skipped; any restoration failure is rethrown as IOException with the cause
     * attached.
     */
    private static void restoreModelFilesIfNeeded(FullModelId fullModelId) throws IOException {
        if (fullModelId != null) {
            try {
                SpringUtils.getBean(OffloadRestorationService.class).restoreIfNeeded(fullModelId);
            } catch (Exception e) {
                throw new IOException("Could not restore model files before export", e);
            }
        }
    }

    /**
     * Only CLUSTERING goes to the clustering reader; every other task type goes to the prediction
     * reader.
     */
    public static ModelDetailsBase makeModelDetails(FullModelId fullModelId) throws IOException {
        if (fullModelId.getResolvedCoreParams().taskType == MLTask.MLTaskType.CLUSTERING) {
            return ClusteringResultsReader.makeDetails(fullModelId);
        } else {
            return PredictionResultsReader.makeModelDetails(fullModelId);
        }
    }
}
