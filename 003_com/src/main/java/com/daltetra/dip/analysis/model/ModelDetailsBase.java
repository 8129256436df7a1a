package com.daltetra.dip.analysis.model;

import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.core.SavedModelOriginInfo;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.analysis.model.prediction.MLflowOrigin;
import com.daltetra.dip.savedmodels.proxymodels.ProxyModelConfiguration;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.JSON;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Common base class for the returned object of a ML algorithm run.
 */
public abstract class ModelDetailsBase {
    public String fullModelId;

    /**
     * Same enum as MLTask.BackendType, so its flags tell whether these details come from a Spark
     * or a Python backend.
     */
    public MLTask.BackendType backendType;

    public PreprocessingReport preprocessingReport;
    public ActualModelParameters actualParams;

    public SavedModelOriginInfo smOrigin;
    public MLflowOrigin mlflowOrigin;

    public @Nullable ProxyModelConfiguration proxyModelConfiguration;
    public ProxyModelVersionConfiguration.ConsolidatedEndpointInfo proxyModelEndpointInfo;

    public @Nullable String inputFormat;
    public @Nullable String outputFormat;

    public ModelTrainInfo trainInfo;
    public ModelUserMeta userMeta;

    public String sessionId;
    public long sessionDate;
    public SerializedShakerScript trainedWithScript;
    public SplitDesc splitDesc;

    // Not written when the details are saved to file
    public @JSON.FileTransient MLDiagnostics mlDiagnostics;

    public abstract ResolvedCoreParams getCoreParams();
    public abstract ResolvedPreprocessingParams getPreprocessing();

    /**
     * Separate verdicts for export to Java, Python and SQL, each with its own reason.
     */
    public CompatibilityWithReason javaExportCompatibility;
    public CompatibilityWithReason pythonCompatibility;
    public CompatibilityWithReason sqlCompatibility;

    /**
     * Returns the column names that should be stripped when creating the scoring script
     */
    public List<String> getColumnsToStripFromScoringInput() {
        // No columns are stripped by default. The list is immutable, so callers must copy it
        // before adding to it.
        return Collections.emptyList();
    }

    /**
     * Model-specific override to return the name of the sample script to show to the user in the scoring pages.
     */
    public String getPythonSampleScriptName() {
        // Fallback script name for models that do not override this method.
        return "sample_other.py";
    }
}
