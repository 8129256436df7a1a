/*
 * Writes a model as a single PMML XML document. writeTo copies the model's resources into a
 * temporary folder, builds the PMML from that folder and streams it to the caller's output.
 * Compatibility comes from the model's prediction details, and the file name is the slugified ML
 * task name with a .pmml suffix.
 */
package com.daltetra.dip.scoring.exports;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.scoring.exports.pmml.PMML;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.PathUtils;

import java.io.IOException;
import java.io.OutputStream;

public class PMMLScoring implements ScoringExporter.ScoringWriter {
    public static final String CONTENT_TYPE = "application/xml";

    private FullModelId fullModelId;
    
    public PMMLScoring(FullModelId fullModelId) {
        this.fullModelId = fullModelId;
    }
    
    @Override
    public CompatibilityWithReason getCompatibility() throws IOException {
        return PredictionResultsReader.makeDetails(fullModelId).pmmlCompatibility;
    }

    @Override
    public String makeFileName() throws IOException {
        return PathUtils.slugify(fullModelId.getHeadMLTask().name) + ".pmml";
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }
    
    @Override
    public void writeTo(OutputStream os) throws Exception {
        // The temporary folder is deleted when the block ends, including when the copy or the PMML
        // build throws. The PMML must therefore be fully written to the stream inside it.
        try (AutoDelete tmpResources = DSSTempUtils.getTempFolder("model-export", "model")) {
            ScoringExporter.copyResourcesFromFMI(tmpResources, fullModelId);

            PMML.fromModelResources(tmpResources).writeToStream(os);
        }
    }
}
