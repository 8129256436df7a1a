/*
 * Resolves the placeholders named in a document template into values for one model: text, tables,
 * links, user and analysis details, file names and screenshot targets. `resolve` first decides
 * whether the model's design may have changed since training, then validates and resolves each
 * name through a type switch, and finally sends every PUPPETEER target to one batched export whose
 * id goes back with the results. Names are looked up in a map filled from the `Placeholder` enum
 * by `init`, so that map must be built before any resolution runs. Read transactions are opened
 * around each settings, user or analysis lookup.
 */
package com.daltetra.dip.analysis.docgen.transform;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.docgen.helpers.DesignDiffCheckUtil;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.docgen.helpers.ModelDetailsBaseUtil;
import com.daltetra.dip.analysis.docgen.helpers.PlaceholderUtil;
import com.daltetra.dip.analysis.docgen.helpers.UrlUtil;
import com.daltetra.dip.analysis.docgen.model.DesignChangedException;
import com.daltetra.dip.analysis.docgen.model.OriginAnalysisDetails;
import com.daltetra.dip.analysis.docgen.model.PlaceholderNames;
import com.daltetra.dip.analysis.docgen.model.ResolvedPlaceholder;
import com.daltetra.dip.analysis.docgen.model.ResolvedPlaceholder.ResolvedPlaceholderPuppeteer;
import com.daltetra.dip.analysis.docgen.model.ResolvedPlaceholder.ResolvedPlaceholderString;
import com.daltetra.dip.analysis.docgen.model.ResolvedPlaceholder.ResolvedPlaceholderTable;
import com.daltetra.dip.analysis.docgen.model.ResolvedResult;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.graphicsexport.charts.DomElementsExportService;
import com.daltetra.dip.graphicsexport.charts.model.DomElementsExport;
import com.daltetra.dip.graphicsexport.charts.model.DomElementsExport.Target;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.jayway.jsonpath.DocumentContext;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlaceholderResolverService {

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private UsersService usersService;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DomElementsExportService domElementsExportService;
    @Autowired
    private FutureService futureService;

    /**
     * Maps each placeholder name to its enum constant; if two constants shared a name, the later
     * one in declaration order would replace the earlier one.
     */
    private final Map<String, Placeholder> placeholders = new HashMap<>();

    /**
     * Runs after injection, so the map is complete before Spring hands this service to callers;
     * the map is only written here and only read afterwards.
     */
    @PostConstruct
    public void init() {
        for (Placeholder p : Placeholder.values()) {
            placeholders.put(p.placeholderName, p);
        }
    }

    /**
     * Returns one resolved entry per requested name, in request order, plus the export id when any
     * screenshot target was produced (null otherwise). Per-name IOExceptions and design-change
     * failures become warnings and empty text entries; any other exception ends the whole call.
     */
    public ResolvedResult resolve(PlaceholderNames placeholdersNames, String rootUrl, FullModelId fmi, AuthCtx authCtx,
            InfoMessages messages) throws Exception {
        MLTask mlTask = fmi.getHeadMLTask();
        ModelDetailsBase model = ModelDetailsBaseUtil.getModel(mlTask, fmi);
        DocumentContext documentContext = ModelDetailsBaseUtil.getDocumentContext(model);
        List<ResolvedPlaceholder<?>> resolved = new ArrayList<>();
        // Set once a design-related warning has been added, so at most one such warning reaches
        // the caller however many placeholders fail on it.
        boolean designChangedWarningTriggered = false;

        boolean hasDesignChanged;
        try {
            // Three outcomes: with no original analysis, an external model version counts as
            // unchanged while any other model is treated as changed with a warning; with an
            // original analysis, the real diff decides.
            if (!DesignDiffCheckUtil.hasOriginalAnalysis(fmi)) {
                if (fmi.isExternalMLflowModelVersion()) {
                    hasDesignChanged = false;
                } else {
                    messages.addMessage(DesignDiffCheckUtil.getAnalysisDeletedWarningMessage());
                    hasDesignChanged = true;
                    designChangedWarningTriggered = true;
                }
            } else {
                hasDesignChanged = DesignDiffCheckUtil.hasChangesOccurred(fmi);
            }
        } catch (IOException e) {
            logger.warn("Unable to retrieve original analysis to check for compatibility with document generation", e);
            messages.addMessage(DesignDiffCheckUtil.getAnalysisDeletedWarningMessage());
            hasDesignChanged = true;
            designChangedWarningTriggered = true;
        }

        for (String placeholderName : placeholdersNames.placeholders) {
            try {
                // Validation may reject a placeholder that needs the design to be unchanged; that
                // case arrives below as a DesignChangedException.
                ParametrizedPlaceholder paramPlaceholder = PlaceholderUtil.getParametrizedPlaceholder(placeholderName, placeholders);
                PlaceholderUtil.validateParametrizedPlaceholder(paramPlaceholder, model, mlTask, fmi, hasDesignChanged);

                // Messages go into a separate list and are merged only after success, so warnings
                // raised inside a resolution that then throws (such as the missing external URL
                // warning) are dropped and only the failure warning remains.
                InfoMessages placeholderMessages = new InfoMessages();
                resolved.add(resolvePlaceholder(paramPlaceholder, fmi, model, mlTask, documentContext, authCtx, placeholderMessages));
                messages.mergeFrom(placeholderMessages);
            } catch (IOException e) {
                String errorTitle = placeholderName + " couldn't be resolved";
                String errorDetails = "Cause: " + e.getMessage();
                messages.addMessage(InfoMessage.warning(errorTitle, errorDetails));
                logger.warn(errorTitle, e);
                // An empty text entry keeps the result list aligned with the requested names.
                resolved.add(new ResolvedPlaceholderString(placeholderName, PlaceholderType.JSON_TEXT, ""));
            } catch (DesignChangedException e) {
                // The design-changed warning is skipped if the analysis-deleted warning was
                // already given above, since both come from the same cause.
                if (!designChangedWarningTriggered) {
                    logger.warn("Unable to resolve placeholder because design has changed since training", e);
                    messages.addMessage(DesignDiffCheckUtil.getDesignChangedWarningMessage());
                    designChangedWarningTriggered = true;
                }
                resolved.add(new ResolvedPlaceholderString(placeholderName, PlaceholderType.JSON_TEXT, ""));
            }
        }

        ResolvedResult resolvedResult = new ResolvedResult();
        resolvedResult.resolved = resolved;
        // Runs after every placeholder, so all screenshot targets go out in a single export.
        resolvedResult.exportId = resolvePuppeteerPlaceholders(resolved, rootUrl, fmi, authCtx, messages);

        return resolvedResult;
    }

    /**
     * Builds the name list for a conditional placeholder: PUPPETEER and JSON_TABLE names are
     * rejected because they cannot act as a condition. Any IOException raised for a name,
     * including the one thrown here, drops that name and adds a warning; the rest keep their
     * order.
     */
    public PlaceholderNames removePuppeteerPlaceholders(PlaceholderNames placeholdersNames, InfoMessages messages) {
        List<String> filteredNames = new ArrayList<>();
        for (String placeholderName : placeholdersNames.placeholders) {
            try {
                ParametrizedPlaceholder paramPlaceholder = PlaceholderUtil.getParametrizedPlaceholder(placeholderName, placeholders);
                PlaceholderType resolutionMethod = paramPlaceholder.placeholder.resolutionMethod;
                if (PlaceholderType.PUPPETEER.equals(resolutionMethod) || PlaceholderType.JSON_TABLE.equals(resolutionMethod)) {
                    throw new IOException("The placeholder \"" + placeholderName + "\" cannot be used in a conditional placeholder.");
                }
                filteredNames.add(placeholderName);
            }  catch (IOException e) {
                String errorTitle = placeholderName + " couldn't be resolved";
                String errorDetails = "Cause: " + e.getMessage();
                messages.addMessage(InfoMessage.warning(errorTitle, errorDetails));
                logger.warn(errorTitle, e);
            }
        }

        return new PlaceholderNames(filteredNames);
    }

    /**
     * Dispatches on the placeholder's resolution method. JSON and model-version cases cast the
     * extracted value to String or List, relying on each constant's extractor returning the type
     * its method expects. PUPPETEER returns a screenshot target, not a final value.
     */
    private ResolvedPlaceholder<?> resolvePlaceholder(ParametrizedPlaceholder paramPlaceholder, FullModelId fmi,
                                                      ModelDetailsBase model, MLTask mlTask, DocumentContext documentContext,
                                                      AuthCtx authCtx, InfoMessages messages) throws IOException {
        Placeholder placeholder = paramPlaceholder.placeholder;
        switch (placeholder.resolutionMethod) {
        case JSON_TEXT:
            return new ResolvedPlaceholderString(
                    placeholder.placeholderName,
                    placeholder.resolutionMethod,
                    (String)placeholder.extractValue(documentContext, model)
                    );
        case JSON_TABLE:
            return new ResolvedPlaceholderTable(
                    placeholder.placeholderName,
                    placeholder.resolutionMethod,
                    (List)placeholder.extractValue(documentContext, model)
                    );
        case PUPPETEER:
            return resolvePuppeteer(paramPlaceholder, fmi, model, mlTask);
        case URL:
            return resolveURL(placeholder, fmi, mlTask, messages);
        case USER_INFO:
            return resolveUserInfo(placeholder, authCtx);
        case ANALYSIS_INFO:
            return resolveAnalysisInfo(placeholder, fmi, mlTask);
        // Needs no lookup: the head ML task's own name is the value.
        case ML_TASKS_INFO:
            return new ResolvedPlaceholderString(
                    placeholder.placeholderName,
                    PlaceholderType.JSON_TEXT,
                    mlTask.name);
        case FILE_INFO:
            return resolveFileInfo(placeholder, fmi, documentContext, model, mlTask);
        // Reads from the imported model metadata rather than the model's JSON document.
        case MLFLOW_MODEL_VERSION_INFO_FIELD:
            return new ResolvedPlaceholderString(
                    placeholder.placeholderName,
                    placeholder.resolutionMethod,
                    (String)placeholder.extractMlFlowModelVersionInfoValue(fmi.getMLflowImportedModelMetadata())
                    );
        case MLFLOW_MODEL_VERSION_INFO_TABLE:
            return new ResolvedPlaceholderTable(
                    placeholder.placeholderName,
                    placeholder.resolutionMethod,
                    (List)placeholder.extractMlFlowModelVersionInfoValue(fmi.getMLflowImportedModelMetadata())
                    );
        default:
            throw new IOException("Type '" + placeholder.resolutionMethod + "' is not a supported placeholder type.");
        }
    }

    /**
     * Builds a link to the model or its training logs. Without a configured external root URL it
     * falls back to the local root and adds a warning. A root ending in a slash loses that one
     * slash so paths join without a double slash; only one is removed.
     */
    private ResolvedPlaceholder<String> resolveURL(Placeholder placeholder, FullModelId fmi, MLTask mlTask, InfoMessages messages) throws IOException {
        // Lets the catch block tell the deliberate full-logs error, which is rethrown unchanged,
        // from other IOExceptions, which are wrapped in a generic message.
        boolean unsupportedLinkOnSavedModel = false;
        try (Transaction t = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
            String rootUrl = UrlUtil.getDSSExternalRootUrl(generalSettings);
            if (rootUrl == null) {
                messages.addMessage(noExternalUrlDefinedWarningMessage(placeholder));
                rootUrl = UrlUtil.getDSSLocalhostRootUrl();
            }
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }

            // External model versions have no origin analysis, so they always get the saved model
            // report link.
            if (fmi.isExternalMLflowModelVersion()) {
                return new ResolvedPlaceholderString(
                                placeholder.placeholderName, 
                                PlaceholderType.JSON_TEXT,
                                getProjectLinkForSMV(rootUrl, fmi)
                    );
            } else {

                // Origin details give the analysis, ML task and session ids used in both analysis
                // link kinds.
                OriginAnalysisDetails originAnalysisDetails = new OriginAnalysisDetails(fmi, mlTask);

                if (Placeholder.RESULT_FULL_LOGS_LINK.equals(placeholder)) {
                    String analysisId = originAnalysisDetails.analysisId;
                    String mlTaskId = originAnalysisDetails.mlTaskId;
                    String sessionId = originAnalysisDetails.sessionId;

                    // A saved model whose source analysis no longer exists cannot link to its
                    // logs.
                    if (fmi.type == FullModelId.Type.SAVED && !analysisCRUDService.exists(fmi.getProjectKey(), analysisId)) {
                        unsupportedLinkOnSavedModel = true;
                        throw new IOException("Placeholder \"result.full_logs.link\" is not supported for a saved model without visual analysis");
                    }

                    return new ResolvedPlaceholderString(
                            placeholder.placeholderName,
                            PlaceholderType.JSON_TEXT,
                            new HrefContext(rootUrl)
                                .logPage(fmi.getProjectKey(), analysisId, mlTaskId, sessionId, originAnalysisDetails.fmi.getPreprocessingId(),
                                    originAnalysisDetails.fmi.getModelId()));
                }

                // Every URL placeholder other than the full logs link gets the model report link.
                return new ResolvedPlaceholderString(
                        placeholder.placeholderName,
                        PlaceholderType.JSON_TEXT,
                        getProjectLink(rootUrl, fmi, originAnalysisDetails)
                        );
            }
        } catch (IOException e) {
            if (unsupportedLinkOnSavedModel) { throw e; }
            String errorMsg = "Cannot retrieve the URL of the server containing DSS";
            logger.warn(errorMsg, e);
            throw new IOException(errorMsg, e);
        }
    }

    private InfoMessage noExternalUrlDefinedWarningMessage(Placeholder placeholder) {
        String errorTitle = "DSS external URL not defined";
        String errorDetails = String.format("The placeholder %s has been resolved using DSS internal URL as the external URL has not been defined in the settings. Please ask your administrator to configure it in Administration > Settings > Notifications & Integrations", placeholder.placeholderName);
        return InfoMessage.warning(errorTitle, errorDetails);
    }

    /**
     * Saved models link to the saved model version report; analysis models link to the analysis
     * report of their session, preprocessing and model ids.
     */
    private String getProjectLink(String rootUrl, FullModelId fmi, OriginAnalysisDetails originAnalysisDetails) throws IOException {
        if (fmi.type == FullModelId.Type.SAVED) {
            return getProjectLinkForSMV(rootUrl, fmi);
        }
        return new HrefContext(rootUrl)
                .analysisReport(fmi.getProjectKey(), originAnalysisDetails.analysisId, fmi.getHeadMLTask().taskType, originAnalysisDetails.mlTaskId,
                        originAnalysisDetails.sessionId, fmi.getPreprocessingId(), fmi.getModelId(), null);
    }

    private String getProjectLinkForSMV(String rootUrl, FullModelId fmi) throws IOException {
        return new HrefContext(rootUrl)
                .savedModelReport(fmi.getProjectKey(), fmi.getSavedModelID(), fmi.getSavedModelVersionID(), fmi.getHeadMLTask().taskType, null);
    }
    
    /**
     * The author name placeholder returns the display name; every other USER_INFO placeholder
     * returns the email, or the literal "no email" when the email is blank or null. The rethrown
     * IOException keeps only the message; the cause appears just in the log.
     */
    private ResolvedPlaceholder<String> resolveUserInfo(Placeholder placeholder, AuthCtx authCtx) throws IOException {
        try {
            if (Placeholder.CONFIG_AUTHOR_NAME.equals(placeholder)) {
                try (Transaction t = transactionService.beginRead()) {
                    return new ResolvedPlaceholderString(
                            placeholder.placeholderName,
                            PlaceholderType.JSON_TEXT,
                            usersService.getPublicUser(authCtx.getAssociatedDSSUser()).displayName);
                }
            }
            try (Transaction t = transactionService.beginRead()) {
                String email = usersService.getPublicUser(authCtx.getAssociatedDSSUser()).email;
                if (StringUtils.isNotBlank(email)) {
                    return new ResolvedPlaceholderString(
                            placeholder.placeholderName,
                            PlaceholderType.JSON_TEXT,
                            usersService.getPublicUser(authCtx.getAssociatedDSSUser()).email);
                }
                return new ResolvedPlaceholderString(
                        placeholder.placeholderName,
                        PlaceholderType.JSON_TEXT,
                        "no email");
            }
        } catch (IOException e) {
            String errorMsg = "Cannot retrieve user information for placeholder \"" + placeholder.placeholderName + "\".";
            logger.warn(errorMsg, e);
            throw new IOException(errorMsg);
        }
    }

    /**
     * Looks up the analysis the model came from and returns its name; failures are logged with
     * their cause and rethrown with a message naming the placeholder.
     */
    private ResolvedPlaceholder<String> resolveAnalysisInfo(Placeholder placeholder, FullModelId fmi, MLTask mlTask) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            String analysisId = new OriginAnalysisDetails(fmi, mlTask).analysisId;
            AnalysisCoreParams params = analysisCRUDService.getCoreMandatoryUnsafe(fmi.getProjectKey(), analysisId);

            return new ResolvedPlaceholderString(
                    placeholder.placeholderName,
                    PlaceholderType.JSON_TEXT,
                    params.name);
        } catch (IOException e) {
            String errorMsg = "Cannot retrieve analysis information for placeholder " + placeholder.placeholderName + ".";
            logger.warn(errorMsg, e);
            throw new IOException(errorMsg);
        }
    }

    /**
     * Same file name logic as `getOutputFileName`: analysis models include the analysis name and
     * model document, while other types derive the name from the model id alone.
     */
    private ResolvedPlaceholder<String> resolveFileInfo(Placeholder placeholder, FullModelId fmi, DocumentContext documentContext,
                                                        ModelDetailsBase model, MLTask mlTask) throws IOException {
        if (fmi.type == FullModelId.Type.ANALYSIS) {
            String analysisName = "";
            // The transaction is closed before the file name is built, since only the analysis
            // name needs it.
            try (Transaction t = transactionService.beginRead()) {
                String analysisId = new OriginAnalysisDetails(fmi, mlTask).analysisId;
                AnalysisCoreParams params = analysisCRUDService.getCoreMandatoryUnsafe(fmi.getProjectKey(), analysisId);
                analysisName = params.name;
            }
            return new ResolvedPlaceholderString(
                    placeholder.placeholderName,
                    PlaceholderType.JSON_TEXT,
                    MDGFileUtil.getDocumentFilename(fmi, analysisName, documentContext, model));
        } else {
            return new ResolvedPlaceholderString(
                    placeholder.placeholderName,
                    PlaceholderType.JSON_TEXT,
                    MDGFileUtil.getDocumentFilename(fmi));
        }

    }

    /**
     * Turns a screenshot placeholder into an export target, or into plain text when there is
     * nothing to capture. Only a full target is typed PUPPETEER; the text fallbacks are typed
     * JSON_TEXT and so stay out of the later export.
     */
    private ResolvedPlaceholder<?> resolvePuppeteer(ParametrizedPlaceholder paramPlaceholder, FullModelId fmi,
                                                    ModelDetailsBase model, MLTask mlTask) throws IOException {
        Placeholder placeholder = paramPlaceholder.placeholder;
        // The search strategy image and table compare algorithms, so with zero or one active
        // algorithm a short explanation is returned instead.
        if ((Placeholder.DESIGN_OTHER_ALGORITHMS_SEARCH_STRATEGY_IMAGE.equals(placeholder)
                || Placeholder.DESIGN_OTHER_ALGORITHMS_SEARCH_STRATEGY_TABLE.equals(placeholder))
                && PlaceholderUtil.countActiveAlgorithm(mlTask) < 2) {
            return new ResolvedPlaceholderString(
                    placeholder.placeholderName,
                    PlaceholderType.JSON_TEXT,
                    "The analysis contains only one activated algorithm."
            );
        }
        // The config depends on the ML task and model, so a placeholder may be valid for one
        // algorithm and INVALID for another, which is reported as an error.
        PuppeteerConfig puppeteerConfig = placeholder.getPuppeteerConfig(mlTask, model);
        if (PuppeteerConfig.INVALID.equals(puppeteerConfig)) {
            throw new IOException("The placeholder {{" + placeholder.placeholderName + "}} is not supported with this algorithm.");
        }
        // An empty result also applies when the split description or its params are null, not only
        // under the single-dataset policy.
        if ((placeholder.equals(Placeholder.DESIGN_TRAIN_SET_IMAGE) || placeholder.equals(Placeholder.DESIGN_TEST_SET_IMAGE))
                && !(model.splitDesc != null && model.splitDesc.params != null
                && !SplitParams.TrainTestPolicy.SPLIT_SINGLE_DATASET.equals(model.splitDesc.params.ttPolicy))) {
            // train & test set images are only exported when the split does not use a single dataset
            return new ResolvedPlaceholderString(
                    placeholder.placeholderName,
                    PlaceholderType.JSON_TEXT,
                    ""
            );
        }
        Target targetElement = new Target();
        targetElement.puppeteerConfigName = puppeteerConfig.name();
        targetElement.placeholderName = placeholder.placeholderName;
        // The parameter value, which may be null, shapes the capture steps, for example which
        // feature or class is shown.
        targetElement.stepList = PuppeteerConfigResolver.getStepList(puppeteerConfig, model, paramPlaceholder.parameterValue);
        targetElement.fmi = fmi;
        targetElement.doctorPage = puppeteerConfig.doctorPage;
        targetElement.routeSuffix = puppeteerConfig.routeSuffix;

        String fullName = placeholder.placeholderName;
        // For a parametrized use with value "age", the entry name becomes the placeholder name
        // plus "/age", and the config name gains an underscore and 12 random letters and digits.
        if (placeholder.isParametrized && paramPlaceholder.parameterValue != null) {
            fullName = fullName + "/" + paramPlaceholder.parameterValue;

            // random suffix keeps the config name distinct for each parametrized use
            String generatedString = RandomStringUtils.randomAlphanumeric(12);
            targetElement.puppeteerConfigName = targetElement.puppeteerConfigName + "_" + generatedString;
        }

        return new ResolvedPlaceholderPuppeteer(
                fullName,
                placeholder.resolutionMethod,
                targetElement
        );
    }

    /**
     * Collects the targets of PUPPETEER entries in result order, builds one export for the
     * project, and blocks until the export future's final response. Returns that export's id, or
     * null when there were no targets and no export was started.
     */
    private String resolvePuppeteerPlaceholders(List<ResolvedPlaceholder<?>> resolvedPlaceholders,
            String rootUrl, FullModelId fmi, AuthCtx authCtx, InfoMessages messages) throws Exception {
        List<Target> puppeteerPlaceholders = new ArrayList<>();
        for (ResolvedPlaceholder<?> r : resolvedPlaceholders) {
            if (r.type == PlaceholderType.PUPPETEER) {
                // The cast holds because only `resolvePuppeteer` creates PUPPETEER entries, always
                // with a Target as value.
                puppeteerPlaceholders.add((Target)r.value);
            }
        }
        if (!puppeteerPlaceholders.isEmpty()) {
            DomElementsExport export = domElementsExportService.buildExport(rootUrl, fmi.getProjectKey(), puppeteerPlaceholders, messages);
            FutureResponse<ExportResult> futureResponse = domElementsExportService.export(authCtx, export);
            futureResponse = futureService.waitForFinalResponse(futureResponse);
            return futureResponse.result.exportId;
        }
        return null;
    }

    /**
     * Public form of the file name logic, usable without resolving any placeholder; for analysis
     * models it loads the model document and analysis name itself.
     */
    public String getOutputFileName(FullModelId fmi) throws IOException {
        if (fmi.type == FullModelId.Type.ANALYSIS) {
            MLTask mlTask = fmi.getHeadMLTask();
            ModelDetailsBase model = ModelDetailsBaseUtil.getModel(mlTask, fmi);
            DocumentContext documentContext = ModelDetailsBaseUtil.getDocumentContext(model);

            String analysisName = "";
            try (Transaction t = transactionService.beginRead()) {
                String analysisId = new OriginAnalysisDetails(fmi, mlTask).analysisId;
                AnalysisCoreParams params = analysisCRUDService.getCoreMandatoryUnsafe(fmi.getProjectKey(), analysisId);
                analysisName = params.name;
            }

            return MDGFileUtil.getDocumentFilename(fmi, analysisName, documentContext, model);
        } else {
            return MDGFileUtil.getDocumentFilename(fmi);
        }
    }

    /**
     * Shared by every method here for warnings that also carry the exception.
     */
    private static Logger logger = Logger.getLogger("dku.analysis.docgen");
}
