/*
 * Checks whether a model's design placeholders can be resolved, by reading the mltask.json saved
 * with the model's session and comparing it to the current head ML task. The model id held by
 * OriginAnalysisDetails decides where the session file is looked up. For the comparison, fields
 * that don't count as design are stripped from both tasks. Each task is then serialised with Gson
 * and parsed into a Jackson tree, so formatting and field order don't affect the result. Other
 * checks report whether the session file exists and whether it enabled any Python plugin, and
 * three builders return the matching user-facing messages.
 */
package com.daltetra.dip.analysis.docgen.helpers;

import com.daltetra.dip.analysis.docgen.model.OriginAnalysisDetails;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.CustomPythonPluginParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.TabularPredictionMLTask;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dss.shadelib.com.google.gson.Gson;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DesignDiffCheckUtil {
    /**
     * Session file name shared by all three checks: one tests that it exists, the others parse it
     * into an MLTask.
     */
    private static final String MLTASK_JSON = "mltask.json";

    /**
     * Returns false for external MLflow model versions and whenever the origin lookup fails;
     * otherwise true only if mltask.json exists under the id that OriginAnalysisDetails resolved.
     */
    public static boolean hasOriginalAnalysis(FullModelId fmi) throws IOException {
        if (fmi.isExternalMLflowModelVersion()) return false;
        OriginAnalysisDetails oad;
        try {
            // Both the constructor and the getHeadMLTask argument run inside the try, so an
            // IOException from either counts as "no original analysis" and is not an error.
            oad = new OriginAnalysisDetails(fmi, fmi.getHeadMLTask());
        } catch (IOException e) {
            return false;
        }

        File sessionFile = oad.fmi.getSessionFile(MLTASK_JSON);
        return sessionFile.exists();
    }

    /**
     * Unlike hasOriginalAnalysis, nothing here catches IOException, so a failing lookup or an
     * unreadable session file reaches the caller.
     */
    public static boolean hasChangesOccurred(FullModelId fmi) throws IOException {
        OriginAnalysisDetails analysisDetails = new OriginAnalysisDetails(fmi, fmi.getHeadMLTask());
        // fmi is replaced by the resolved id, so both the session file read and the getHeadMLTask
        // call on the next lines use that id, not the one passed in.
        fmi = analysisDetails.fmi;
        MLTask sessionMltask = fmi.parseSessionFile(MLTASK_JSON, MLTask.class);
        MLTask headMltask = fmi.getHeadMLTask();
        // Stripping changes the objects in place, including the one returned by getHeadMLTask;
        // both sides must be stripped or every removed field would show up as a difference.
        removeNonDesignRelatedParams(sessionMltask);
        removeNonDesignRelatedParams(headMltask);
        Gson gson = new Gson();
        ObjectMapper objectMapper = new ObjectMapper();
        // JsonNode.equals compares structure and values, and object fields match regardless of
        // order, so only content differences make the result true.
        JsonNode o1 = objectMapper.readTree(gson.toJson(sessionMltask));
        JsonNode o2 = objectMapper.readTree(gson.toJson(headMltask));
        return !o1.equals(o2);
    }

    /**
     * Every task loses its display charts. A tabular prediction task also loses its partition
     * dimension names and types when it is partitioned, and it keeps only enabled Python plugins.
     * Example: plugins {a enabled, b disabled} become {a}, so that task compares equal to one that
     * lists only a.
     */
    private static void removeNonDesignRelatedParams(MLTask mltask) {
        // do not check diff on these params to prevent false positive
        mltask.predictionDisplayCharts = new ArrayList<>();
        if (mltask instanceof TabularPredictionMLTask) {
            TabularPredictionMLTask pmlTask = (TabularPredictionMLTask) mltask;
            if (pmlTask.isPartitioned()) {
                pmlTask.partitionedModel.dimensionNames = null;
                pmlTask.partitionedModel.dimensionTypes = null;
            }
            PredictionModelingParams modeling = ((TabularPredictionMLTask) mltask)
                .modeling;

            // remove disabled plugin from the list, it should only appear if changes are actually made
            if (modeling != null && modeling.plugin_python != null) {
                Map<String, CustomPythonPluginParams> filteredPlugins = new HashMap<>();
                for (Map.Entry<String, CustomPythonPluginParams> entry : modeling.plugin_python
                    .entrySet()) {
                    if (entry.getValue().enabled) {
                        filteredPlugins.put(entry.getKey(), entry.getValue());
                    }
                }
                modeling.plugin_python = filteredPlugins;
            }
        }
    }

    /**
     * Reads the session task, not the head task, and returns true at the first non-null enabled
     * plugin. Only ClassicalPredictionMLTask is inspected; any other task type gives false.
     */
    public static boolean hasPlugins(FullModelId fmi) throws IOException {
        OriginAnalysisDetails oad = new OriginAnalysisDetails(fmi, fmi.getHeadMLTask());

        MLTask sessionMltask = oad.fmi.parseSessionFile(MLTASK_JSON, MLTask.class);
        if (sessionMltask instanceof ClassicalPredictionMLTask) {
            ClassicalPredictionMLTask pmlTask = (ClassicalPredictionMLTask) sessionMltask;
            if (pmlTask.modeling != null && pmlTask.modeling.plugin_python != null) {
                for (CustomPythonPluginParams plugin : pmlTask.modeling.plugin_python.values()) {
                    if (plugin != null && plugin.enabled) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Warning-level message; its details text embeds an HTML anchor, so it is meant to be shown as
     * HTML.
     */
    public static InfoMessage getDesignChangedWarningMessage() {
        String errorTitle = "Design has changed since training";
        String errorDetails = "The design placeholders (starting with \"design.\") cannot be resolved because the design settings of the mltask"
            + " have changed since the model was trained. Revert design to this session\u2019s design to address this warning (See "
            + "<a target=\"_blank\" rel=\"noopener noreferrer\" href=\"https://docs.example/machine-learning/model-document-generator.html\">the documentation</a>"
            + " for detailed explanations).";
        return InfoMessage.warning(errorTitle, errorDetails);
    }

    /**
     * Warning-level message for a model whose visual analysis no longer exists; its details also
     * carry an HTML link.
     */
    public static InfoMessage getAnalysisDeletedWarningMessage() {
        String errorTitle = "There is no visual analysis associated to the current saved model";
        String errorDetails = "The design placeholders (starting with \"design.\") cannot be resolved because the"
            + " visual analysis was deleted.  (See "
            + "<a target=\"_blank\" rel=\"noopener noreferrer\" href=\"https://docs.example/machine-learning/model-document-generator.html\">the documentation</a>"
            + " for detailed explanations).";
        return InfoMessage.warning(errorTitle, errorDetails);
    }

    /**
     * The only builder here that returns an error-level message rather than a warning.
     */
    public static InfoMessage getPluginAlgorithmErrorMessage() {
        String errorTitle = "The document model generation is not compatible with plugin algorithms";
        String errorDetails = "You current analysis was generated with at least one plugin algorithm activated."
            + " This may result in unexpected behaviour (See "
            + "<a target=\"_blank\" rel=\"noopener noreferrer\" href=\"https://docs.example/machine-learning/model-document-generator.html\">the documentation</a>"
            + " for detailed explanations).";
        return InfoMessage.error(errorTitle, errorDetails);
    }
}
