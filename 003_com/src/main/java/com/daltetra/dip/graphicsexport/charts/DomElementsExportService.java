/*
 * Turns DOM-element export requests, mainly ML model pages, into a screenshot export run as a
 * future. `buildExport` fixes a landscape 1200×800 PNG format. `checkAndEnrichExport` then
 * validates every placeholder and gives each one the URL of the page to capture: a saved model
 * report, an analysis report, analysis results or analysis design. The inner future thread runs
 * the chart export script on those targets, feeding the caller's info messages. It then
 * post-processes the raw files and labels the payload as a "chart" export of the format's file
 * type.
 */
package com.daltetra.dip.graphicsexport.charts;

import com.daltetra.dip.analysis.docgen.model.OriginAnalysisDetails;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.charts.execution.ChartExportScriptRunner;
import com.daltetra.dip.graphicsexport.charts.execution.DomElementEnrichedExport;
import com.daltetra.dip.graphicsexport.charts.execution.DomElementExportPostProcessor;
import com.daltetra.dip.graphicsexport.charts.model.DoctorPages;
import com.daltetra.dip.graphicsexport.charts.model.DomElementsExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class DomElementsExportService extends BaseExportService<DomElementsExport, ExportFormat, DomElementEnrichedExport> {
    private static final Logger logger = Logger.getLogger("dku.analysis.docgen");


    /**
     * Builds the unenriched request with a fixed custom landscape PNG format of 1200×800. That
     * size is later checked against the screen ranges in `checkAndEnrichExport`.
     */
    public DomElementsExport buildExport(String rootUrl, String projectKey, List<DomElementsExport.Target> puppeteerPlaceholders, InfoMessage.InfoMessages messages) {
        ExportFormat format = new ExportFormat();
        format.paperSize = ExportFormat.PaperSize.CUSTOM;
        format.orientation = ExportFormat.Orientation.LANDSCAPE;
        format.fileType = ExportFormat.FileType.PNG;

        format.width = 1200;
        format.height = 800;
        return new DomElementsExport(rootUrl, projectKey, format, puppeteerPlaceholders, messages);
    }


    @Override
    protected ExportFutureThread newFutureThread(AuthCtx user, DomElementsExport export) throws IOException, DKUSecurityException {
        // Enrichment goes through the inherited overload with the project-level `READ_CONF`
        // privilege. The messages are taken from the raw export because the enriched export is
        // built without them.
        return new ChartExportFutureThread(user, checkAndEnrichExport(user, export, Privileges.ProjectLevelPrivilegeType.READ_CONF), export.messages);
    }

    @Override
    protected DomElementEnrichedExport checkAndEnrichExport(DomElementsExport export, HrefContext hrefContext, boolean browserSandBoxing) throws IOException {
        // An empty placeholder list fails at once with `IllegalArgumentException`, before any
        // target is built.
        Preconditions.checkArgument(!export.puppeteerPlaceholders.isEmpty(), "At least one element must be specified.");
        List<DomElementEnrichedExport.Target> exportItems = new ArrayList<>();

        for (DomElementsExport.Target puppeteerPlaceholder : export.puppeteerPlaceholders) {
            exportItems.add(checkAndEnrichTarget(export.projectKey, puppeteerPlaceholder, hrefContext));
        }

        return new DomElementEnrichedExport(export.rootUrl,
            export.exportId, export.projectKey,
            checkAndEnrichExportFormat(export.format, DomElementsExport.SCREEN_RANGE_W, DomElementsExport.SCREEN_RANGE_H),
            exportItems, browserSandBoxing);
    }

    @Override
    protected ExportFormat newExportFormat() {
        return new ExportFormat();
    }

    private DomElementEnrichedExport.Target checkAndEnrichTarget(String projectKey, DomElementsExport.Target targetElement, HrefContext hrefContext) throws IOException {
        // The null check must come before the size check on the next line, or an absent step list
        // would raise a `NullPointerException` instead of the argument error.
        Preconditions.checkArgument(targetElement.stepList != null, "All charts targets must contains a valid chart def.");
        Preconditions.checkArgument(targetElement.stepList.size() > 0, "All charts targets must contains a valid chart def.");

        DomElementEnrichedExport.Target target = new DomElementEnrichedExport.Target();
        target.puppeteerConfigName = targetElement.puppeteerConfigName;
        target.placeholderName = targetElement.placeholderName;
        target.steps = targetElement.stepList;

        // Every target must carry a model id with a head ML task, since both are dereferenced
        // unconditionally. The task type is reused in every URL built below.
        FullModelId fmi = targetElement.fmi;
        FullModelId.Type fmiType = fmi.type;
        DoctorPages doctorPage = targetElement.doctorPage;
        MLTask mlTask = fmi.getHeadMLTask();
        MLTask.MLTaskType taskType = mlTask.taskType;

        // External MLflow model versions always link to the saved model report, whatever the
        // doctor page. A blank route suffix becomes the empty string here.
        if(fmi.isExternalMLflowModelVersion()) {
            String routeSuffix = "";
            if (StringUtils.isNotBlank(targetElement.routeSuffix)) {
                String tab = getReportTabPrefix(mlTask);
                routeSuffix = tab + targetElement.routeSuffix;
            }
            target.url = hrefContext.savedModelReport(projectKey, fmi.getSavedModelID(), fmi.getSavedModelVersionID(), taskType, routeSuffix, true);
        } else {
            // The analysis details are built even for saved models, because the results and design
            // pages take their analysis and ML task ids from them.
            OriginAnalysisDetails analysisDetails = new OriginAnalysisDetails(fmi, mlTask);

            // keep the project key used at the beginning of this method by default
            if (FullModelId.Type.ANALYSIS.equals(fmiType) && !StringUtils.isEmpty(fmi.getProjectKey())) { // analysis can override the key if different
                projectKey = fmi.getProjectKey();
            } else if (FullModelId.Type.SAVED.equals(fmiType) && !StringUtils.isEmpty(fmi.getSavedModelProjectKey())) { // saved model can override the key if different
                projectKey = fmi.getSavedModelProjectKey();
            }

            // For the report page the suffix gets the report tab prefix. For example, a tabular
            // prediction task with suffix "summary" becomes "tabular-summary". A blank suffix
            // passes through unchanged rather than becoming empty.
            if (DoctorPages.REPORT.equals(doctorPage)) {
                String routeSuffix = targetElement.routeSuffix;
                if (StringUtils.isNotBlank(targetElement.routeSuffix)) {
                    String tab = getReportTabPrefix(mlTask);
                    routeSuffix = tab + targetElement.routeSuffix;
                }

                // Model id types other than `SAVED` or `ANALYSIS` leave `target.url` unset on the
                // report page.
                if(FullModelId.Type.SAVED.equals(fmiType)) {
                    target.url = hrefContext.savedModelReport(projectKey,
                            fmi.getSavedModelID(),
                            fmi.getSavedModelVersionID(),
                            taskType,
                            routeSuffix, true);
                } else if (FullModelId.Type.ANALYSIS.equals(fmiType)) {
                    target.url = hrefContext.analysisReport(projectKey,
                            analysisDetails.analysisId, taskType, analysisDetails.mlTaskId, analysisDetails.sessionId,
                            fmi.getPreprocessingId(), fmi.getModelId(),
                            routeSuffix, true);
                }
            } else if (DoctorPages.RESULTS.equals(doctorPage)) {
                target.url = hrefContext.analysisResults(projectKey, analysisDetails.analysisId, taskType, analysisDetails.mlTaskId);
            } else if (DoctorPages.DESIGN.equals(doctorPage)) {
                // Design suffixes are joined with a hyphen, so a regression task with suffix
                // "features" gives "classical-features". `getDesignTabPrefix` is only called when
                // the suffix is not blank, so its exceptions cannot occur for a blank suffix.
                String routeSuffix = targetElement.routeSuffix;
                if (StringUtils.isNotBlank(targetElement.routeSuffix)) {
                    String tab = getDesignTabPrefix(mlTask);
                    routeSuffix = tab + "-" + targetElement.routeSuffix;
                }
                target.url = hrefContext.analysisDesign(projectKey,
                        analysisDetails.analysisId, taskType, analysisDetails.mlTaskId,
                        routeSuffix);
            } else {
                // An unknown doctor page is only logged, and the target is still returned with no
                // URL.
                logger.error("The doctor page specified for this FullModelId doesn't exist");
            }
        }

        return target;
    }

    private String getReportTabPrefix(MLTask mlTask) {
        // Only prediction tasks get a prefix: "deephub-" for the DeepHub prediction subclass and
        // "tabular-" for every other prediction task. All other task types get the empty string,
        // leaving the suffix as given.
        if (MLTask.MLTaskType.PREDICTION.equals(mlTask.taskType)) {
            if (mlTask instanceof SingleTargetPredictionMLTask.DeepHubPredictionMLTask) {
                return "deephub-";
            } else {
                return "tabular-";
            }
        } else {
            return "";
        }
    }

    private String getDesignTabPrefix(MLTask mlTask) {
        // The inner switch returns or throws in every branch, so control never falls through from
        // `PREDICTION` into `CLUSTERING`. Unsupported prediction or task types raise
        // `IllegalArgumentException`.
        switch (mlTask.taskType) {
            case PREDICTION:
                switch (((PredictionMLTask) mlTask).predictionType) {
                    case BINARY_CLASSIFICATION:
                    case MULTICLASS:
                    case REGRESSION:
                        return "classical";
                    case TIMESERIES_FORECAST:
                        return "timeseries";
                    case DEEP_HUB_IMAGE_CLASSIFICATION:
                    case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                        return "deephub";
                    case CAUSAL_BINARY_CLASSIFICATION:
                    case CAUSAL_REGRESSION:
                        return "causal";
                    default:
                        throw new IllegalArgumentException("Unsupported prediction type: " + ((PredictionMLTask) mlTask).predictionType);
                }
            case CLUSTERING:
                return "clustering";
            default:
                throw new IllegalArgumentException("Unsupported task type: " + mlTask.taskType);
        }
    }


    private class ChartExportFutureThread extends ExportFutureThread {
        /**
         * Holds the caller's message collection, handed to the script runner so that export
         * warnings end up where the request came from.
         */
        private InfoMessage.InfoMessages messages;
        /**
         * Keeps a typed reference to the enriched export, whose elements and format this thread
         * reads.
         */
        private final DomElementEnrichedExport export;

        public ChartExportFutureThread(AuthCtx user, DomElementEnrichedExport export, InfoMessage.InfoMessages messages) {
            super(user, export);
            this.export = export;
            this.messages = messages;
        }

        @Override
        protected int getExportTargetCount() {
            int size = export.elements.size();
            // A single element reports -1 rather than 1, so only multi-element exports report
            // their real target count.
            return size > 1 ? size : -1;
        }

        @Override
        protected String getTitle() {
            return "Resolving placeholders";
        }

        @Override
        protected void executeScript(InternalAPIKeysService.APIKey key, File rawExportDirectory, final FutureProgressState progressState) throws IOException, InterruptedException {
            // The runner gets the enriched targets, the raw output directory, the API key and the
            // progress state, and writes the raw screenshots into that directory.
            ChartExportScriptRunner exportScriptRunner = new ChartExportScriptRunner(export, rawExportDirectory, key, progressState, messages);
            exportScriptRunner.execute();
        }

        @Override
        protected File postProcessGeneratedFiles(File rawExportDirectory, File postProcessDirectory, File finalExportDirectory) throws Exception {
            // The post-processor reads from the raw directory, works in the post-process directory
            // and returns the file placed in the final export directory.
            return new DomElementExportPostProcessor(rawExportDirectory, postProcessDirectory, finalExportDirectory).execute();
        }

        @Override
        protected FuturePayload buildExportFuturePayload() {
            // The payload is tagged "chart" with the file type name, which is "PNG" for exports
            // built by `buildExport`.
            return buildExportFuturePayload("chart", export.format.fileType.toString());
        }
    }
}
