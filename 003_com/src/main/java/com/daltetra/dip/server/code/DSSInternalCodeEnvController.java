/*
 * Serves the HTTP endpoints for internal Python code envs, each named by an internal env type plus
 * an optional version. The endpoints create and update these envs, look one up, list the
 * interpreters they support, and pick a default interpreter. Others check whether the generative
 * AI settings or HuggingFace local connections point at them. Each handler first resolves the
 * logged-in user inside a short read transaction and closes it before the real work, so service
 * calls and settings reads run outside it. Create and update add their own permission checks,
 * while the other calls only require a logged-in user.
 */
package com.daltetra.dip.server.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.AvailablePythonInterpretersService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DSSInternalCodeEnvController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private DSSInternalCodeEnvsService dssInternalCodeEnvsService;

    @Autowired
    private AvailablePythonInterpretersService availablePythonInterpretersService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ConnectionsService connectionsService;

    @AuditedCall(value = {"msgType", "dss-internal-code-env-create", "codeEnvVersion", "${codeEnvVersion}", "pythonInterpreter", "${pythonInterpreter}", "dssInternalCodeEnvType", "${dssInternalCodeEnvType}"})
    @RequestMapping(value = "/api/code-envs/dss-internal/create", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<CodeEnvModel.EnvCreationResult> createDSSInternalCodeEnv(HttpServletRequest req,
                                                                                    @RequestParam(required = false) String codeEnvVersion,
                                                                                    @RequestParam String pythonInterpreter,
                                                                                    @RequestParam DSSInternalCodeEnvsService.DSSInternalCodeEnvType dssInternalCodeEnvType) throws Exception {
        // Declared outside the try block so the context outlives the read transaction and can be
        // passed to the service afterwards.
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // The cast to DSSAuthCtx gives access to the user's global permissions; without the
            // right to create code envs the call stops here with a SecurityException, before any
            // env work starts.
            if (!authCtx.getPermissions().mayCreateCodeEnvs())
                throw new SecurityException("You may not create new code envs");
        }

        // Runs after the transaction is closed; codeEnvVersion is optional and may be null, and
        // the service's future is returned as the response body.
        return dssInternalCodeEnvsService.createCodeEnv(authCtx, dssInternalCodeEnvType, codeEnvVersion, pythonInterpreter);
    }

    @AuditedCall(value = {"msgType", "dss-internal-code-env-update", "codeEnvVersion", "${codeEnvVersion}", "dssInternalCodeEnvType", "${dssInternalCodeEnvType}"})
    @RequestMapping(value = "/api/code-envs/dss-internal/update", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<CodeEnvModel.EnvUpdateResult> updateDSSInternalCodeEnv(HttpServletRequest req,
                                                                                  @RequestParam(required = false) String codeEnvVersion,
                                                                                  @RequestParam DSSInternalCodeEnvsService.DSSInternalCodeEnvType dssInternalCodeEnvType) throws Exception {

        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
        }

        // Pairs the type with the optional version to form the value the service updates.
        DSSInternalCodeEnvsService.DSSInternalCodeEnv dssInternalCodeEnv = new DSSInternalCodeEnvsService.DSSInternalCodeEnv(dssInternalCodeEnvType, codeEnvVersion);
        // Unlike create, the privilege check runs after the transaction has closed and is given
        // the type's name as a Python env with no version, so the version plays no part in whether
        // UPDATE is granted.
        permissionsService.checkCodeEnvPrivileges(authCtx, CodeEnvModel.EnvLang.PYTHON, dssInternalCodeEnvType.name, Privileges.CodeEnvLevelPrivilegeType.UPDATE);
        return dssInternalCodeEnvsService.updateCodeEnv(authCtx, dssInternalCodeEnv);
    }

    @AuditedCall(value = {"msgType", "dss-internal-code-env-check", "codeEnvVersion", "${codeEnvVersion}", "predictionType", "${predictionType}", "dssInternalCodeEnvType", "${dssInternalCodeEnvType}"})
    @RequestMapping(value = "/api/code-envs/dss-internal/check")
    public @ResponseBody Optional<CodeEnvModel.CodeEnvListItem> checkDSSInternalCodeEnv(HttpServletRequest req,
                                                                           @RequestParam(required = false) String codeEnvVersion,
                                                                           @RequestParam DSSInternalCodeEnvsService.DSSInternalCodeEnvType dssInternalCodeEnvType) throws Exception {
        // Only a logged-in user is required here; no env-level privilege is checked before the
        // lookup.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        // When no env is found the empty Optional is returned as is. Otherwise the item is
        // replaced by whatever enrichCodeEnvListItemWithWarning returns for the same type and
        // version.
        Optional<CodeEnvModel.CodeEnvListItem> env = dssInternalCodeEnvsService.getCodeEnv_NT(dssInternalCodeEnvType, codeEnvVersion);
        if (env.isPresent()) {
            env = Optional.of(dssInternalCodeEnvsService.enrichCodeEnvListItemWithWarning(env.get(), dssInternalCodeEnvType, codeEnvVersion));
        }
        return env;
    }

    @AuditedCall(value = {"msgType", "dss-internal-code-env-get-supported-interpreters", "codeEnvVersion", "${codeEnvVersion}", "dssInternalCodeEnvType", "${dssInternalCodeEnvType}"})
    @RequestMapping(value = "/api/code-envs/dss-internal/supported-interpreters")
    public @ResponseBody List<StandardPythonInterpreter> getSupportedInterpreters(HttpServletRequest req,
                                                                                  @RequestParam(required = false) String codeEnvVersion,
                                                                                  @RequestParam DSSInternalCodeEnvsService.DSSInternalCodeEnvType dssInternalCodeEnvType) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        // Static lookup driven only by type and version, with no regard to what is installed on
        // the machine.
        return DSSInternalCodeEnvsService.getSupportedInterpreters(dssInternalCodeEnvType, codeEnvVersion);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/code-envs/dss-internal/default-available-interpreter")
    public @ResponseBody StandardPythonInterpreter getDefaultAvailableInterpreter(HttpServletRequest req,
                                                                                  @RequestParam(required = false) String codeEnvVersion,
                                                                                  @RequestParam DSSInternalCodeEnvsService.DSSInternalCodeEnvType dssInternalCodeEnvType) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        // Return an "available" interpreter among the supported interpreters if one such is installed.
        List<StandardPythonInterpreter> availablePythonInterpreters = availablePythonInterpretersService.getAvailablePythonInterpreters();
        // An empty result sends control to the fallback branch below.
        Optional<StandardPythonInterpreter> preferredInstalledInterpreter = DSSInternalCodeEnvsService.getPreferredInstalledInterpreterOrNull(dssInternalCodeEnvType, codeEnvVersion, availablePythonInterpreters);
        if (preferredInstalledInterpreter.isPresent()) {
            return preferredInstalledInterpreter.get();
        } else {
            // Otherwise fall back to the preferred supported interpreter, installed or not
            List<StandardPythonInterpreter> supportedPythonInterpreters = DSSInternalCodeEnvsService.getSupportedInterpreters(dssInternalCodeEnvType, codeEnvVersion);
            // In this branch the preference is applied to the supported list alone, regardless of
            // installation, and the choice is logged at info level before being returned.
            StandardPythonInterpreter chosenInterpreter = StandardPythonInterpreter.getPreferredOrNull(supportedPythonInterpreters);
            logger.infoV("None of the interpreters supported for this internal code env were found on the machine. Using preferred supported interpreter for this internal code env as default: '%s'.", chosenInterpreter);
            return chosenInterpreter;
        }
    }

    @AuditedCall(value = {"msgType", "dss-internal-code-env-check-codeenv-use-for-pii"})
    @RequestMapping(value = "/api/code-envs/dss-internal/check-use-for-pii")
    public @ResponseBody boolean checkUsedEnvPII(HttpServletRequest req) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        // Settings come from the auto-transaction getter after the read transaction above has
        // closed. Objects.equals tolerates null, so an unset PII env setting yields false unless
        // the internal env name is also null.
        GeneralSettingsDAO.GeneralSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        String piiEnvName = DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.PII_DETECTION_CODE_ENV);
        return Objects.equals(piiEnvName, settings.generativeAISettings.getPresidioBasedPIIDetectionCodeEnv());
    }

    @AuditedCall(value = {"msgType", "dss-internal-code-env-check-codeenv-use-for-rag"})
    @RequestMapping(value = "/api/code-envs/dss-internal/check-use-for-rag")
    public @ResponseBody boolean checkUsedEnvRAG(HttpServletRequest req) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        // Same pattern as the PII check, compared against the default retrievable knowledge env in
        // the generative AI settings.
        GeneralSettingsDAO.GeneralSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        String ragEnvName = DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV);
        return Objects.equals(ragEnvName, settings.generativeAISettings.getDefaultRetrievableKnowledgeCodeEnv());
    }

    @AuditedCall(value = {"msgType", "dss-internal-code-env-check-codeenv-use-for-document-extraction"})
    @RequestMapping(value = "/api/code-envs/dss-internal/check-use-for-document-extraction")
    public @ResponseBody boolean checkUsedEnvDocumentExtraction(HttpServletRequest req) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        // Same pattern again, compared against the text extraction env of the embed documents
        // recipe settings.
        GeneralSettingsDAO.GeneralSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        String documentExtractionEnvName = DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.DOCUMENT_EXTRACTION_CODE_ENV);
        return Objects.equals(documentExtractionEnvName, settings.generativeAISettings.embedDocumentsRecipeSettings.getTextExtractionCodeEnv());
    }

    /**
     * The only two types checkUsedEnvHF accepts; Set.of makes the set immutable.
     */
    private static final Set<DSSInternalCodeEnvsService.DSSInternalCodeEnvType> HF_CODE_ENV_TYPES = Set.of(
            DSSInternalCodeEnvsService.DSSInternalCodeEnvType.HUGGINGFACE_LOCAL_CODE_ENV,
            DSSInternalCodeEnvsService.DSSInternalCodeEnvType.HUGGINGFACE_LOCAL_CPU_CODE_ENV
    );

    @AuditedCall(value = {"msgType", "dss-internal-code-env-check-codeenv-use-for-hf"})
    @RequestMapping(value = "/api/code-envs/dss-internal/check-use-for-hf")
    public @ResponseBody List<String> checkUsedEnvHF(HttpServletRequest req, @RequestParam DSSInternalCodeEnvsService.DSSInternalCodeEnvType codeEnvType) throws IOException {
        // Kept after the transaction closes because the connection filter below needs it to test
        // who may use each connection.
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // Any other type is rejected before any connection is read.
        if (!HF_CODE_ENV_TYPES.contains(codeEnvType)) {
            throw new IllegalArgumentException("Unknown code env type: " + codeEnvType);
        }
        String hfEnvName = DSSInternalCodeEnvsService.getCodeEnvName(codeEnvType);
        // Example: HUGGINGFACE_LOCAL_CPU_CODE_ENV maps to the CPU platform and
        // HUGGINGFACE_LOCAL_CODE_ENV to CUDA. Each connection's env name for that platform is then
        // compared with the internal env name of the requested type.
        HuggingFaceLocalConnection.Platform platform = Objects.equals(codeEnvType, DSSInternalCodeEnvsService.DSSInternalCodeEnvType.HUGGINGFACE_LOCAL_CPU_CODE_ENV) ? HuggingFaceLocalConnection.Platform.CPU : HuggingFaceLocalConnection.Platform.CUDA;

        // Collects the names of HuggingFace local connections whose env for this platform differs
        // from the internal env; an empty list means no usable connection differs.
        List<String> incorrectHFConnections = new ArrayList<>();
        // The connections map is walked entry by entry, and the type string check must pass before
        // the cast to HuggingFaceLocalConnection.
        connectionsService.listUnsafe().forEach((s, dssConnection) -> {
            if (dssConnection.getType().equals("HuggingFaceLocal")) {
                HuggingFaceLocalConnection hfConn = (HuggingFaceLocalConnection) dssConnection;
                // A connection is reported only when both hold: its env name differs and the user
                // may freely use it, so mismatched connections the user cannot freely use are left
                // out.
                if (!Objects.equals(hfEnvName, hfConn.params.getCodeEnvName(platform)) && hfConn.isFreelyUsableBy(authCtx)) {
                    incorrectHFConnections.add(hfConn.name);
                }
            }
        });

        return incorrectHFConnections;
    }

    /**
     * Shared static logger; getDefaultAvailableInterpreter writes the fallback interpreter choice
     * through it.
     */
    public static final DKULogger logger = DKULogger.getLogger("dip.publicapi");

}
