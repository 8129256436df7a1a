/*
 * Serves HTTP endpoints under /api/code-envs that let a logged-in user list code environments,
 * read a few code env settings and check envs for specific uses, without needing code env
 * administration rights. Each handler first resolves the user inside a short read transaction. It
 * then branches on the node type: design and automation nodes each use their own env service, and
 * any other node type raises an Error. Listing endpoints keep only envs of the requested language,
 * outside excluded deployment modes, on which the user has USE privilege. Project-scoped endpoints
 * also require READ_CONF on the project and add the project's resolved default env to the
 * response.
 */
package com.daltetra.dip.server.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AvailablePythonInterpretersService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUsage;
import com.daltetra.dip.code.CodeEnvModel.DesignUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnvType;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService.EnvsCompatibilityWithMLTask;
import com.daltetra.dip.code.ProjectCodeEnvsSelection;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.CodeEnvMLflowCompat;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.CodeEnvTestCompat;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.CodeEnvVisualMLCompat;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ProjectType;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.CodeEnvLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

// This controller provides services for being able to list code envs for project that do not have access to code environments or code
// environment permissions
@Controller
public class CodeEnvsUserController extends DIPInternalControllerBase {

    /**
     * Opens the read transactions that wrap user resolution, privilege checks and project reads;
     * most handlers close them before calling the env services.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private FutureService futureService;

    /**
     * getMandatoryUser yields the AuthCtx used for privilege checks; several handlers ignore the
     * result and call it only so that the endpoint requires a resolved user.
     */
    @Autowired
    private UIAuthService authService;

    /**
     * Supplies env lists and compatibility data when the node type is DESIGN.
     */
    @Autowired
    private DesignNodeCodeEnvsService designNodeEnvsService;

    /**
     * Supplies env lists when the node type is AUTOMATION; several of its calls also take the
     * project key, and one takes the project's active bundle id.
     */
    @Autowired
    private AutomationNodeCodeEnvsService automationNodeEnvsService;

    /**
     * Source of the interpreter list returned by listAvailableInterpreters.
     */
    @Autowired
    private AvailablePythonInterpretersService availablePythonInterpretersService;

    /**
     * Checks READ_CONF on projects and USE on individual code envs.
     */
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Loads the serialized project, from which handlers read its type and its codeEnvs settings.
     */
    @Autowired
    private ProjectsDAO projectsDAO;

    /**
     * Lists where a project references code envs; used only by listEnvUsages.
     */
    @Autowired
    private CodeEnvUsagesService codeEnvUsagesService;

    /**
     * List code envs accessible by user (depending on permissions)
     */
    @AuditedCall({"msgType", "user-code-envs-list"})
    @RequestMapping("/api/code-envs/list")
    public void listEnvs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang) throws Exception {
        // Assigned inside the transaction and used after it closes for the per-env privilege
        // checks.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        List<CodeEnvListItem> items = null;
        // The env listing runs outside any transaction; the node type decides which service builds
        // it.
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            items = automationNodeEnvsService.listCodeEnvsWithKernelSpecNames_NT();
            break;
        case DESIGN:
            items = designNodeEnvsService.listCodeEnvsWithKernelSpecNames_NT();
            break;
        default:
            throw new Error("unreachable");
        }

        // Plugin and Business Application envs are always excluded here, whatever the user's
        // privileges on them.
        Set<CodeEnvDeploymentMode> pluginOrAppModes = Sets.newHashSet(CodeEnvDeploymentMode.PLUGIN_MANAGED, CodeEnvDeploymentMode.PLUGIN_NON_MANAGED,
                                                                      CodeEnvDeploymentMode.BUSINESS_APP_MANAGED, CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED);
        List<CodeEnvListItem> ret = Lists.newArrayList();
        // The privilege checks run inside a second read transaction, separate from the one used
        // for the login.
        try (Transaction t = transactionService.beginRead()) {
            for (CodeEnvListItem item : items) {
                // Checks run cheapest first, so privileges are looked up only for candidate envs.
                // EnvLang.valueOf is evaluated per item, so an envLang that names no constant
                // throws IllegalArgumentException, but only if the listing is non-empty; with no
                // envs the response is an empty list.
                if (!pluginOrAppModes.contains(item.deploymentMode) && item.envLang == EnvLang.valueOf(envLang)
                    && permissionsService.hasCodeEnvPrivilege(authCtx, item.envLang, item.envName, CodeEnvLevelPrivilegeType.USE)) {
                    ret.add(item);
                }
            }
        }
        // Serializes the complete list items, unlike anyListEnvs which returns names only.
        writeJSON(resp, ret);
    }

    /**
     * List names of code envs usable by user (depending on permissions)
     */
    @AuditedCall({"msgType", "user-code-envs-list"})
    @RequestMapping("/api/code-envs/list-names")
    public void anyListEnvs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        List<CodeEnvListItem> items = null;
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            // Uses the plain listCodeEnvs rather than the kernel-spec variant used by listEnvs;
            // the filtering below is the same.
            items = automationNodeEnvsService.listCodeEnvs();
            break;
        case DESIGN:
            items = designNodeEnvsService.listCodeEnvs();
            break;
        default:
            throw new Error("unreachable");
        }

        Set<CodeEnvDeploymentMode> pluginOrAppModes = Sets.newHashSet(CodeEnvDeploymentMode.PLUGIN_MANAGED, CodeEnvDeploymentMode.PLUGIN_NON_MANAGED,
                                                                      CodeEnvDeploymentMode.BUSINESS_APP_MANAGED, CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED);
        // Collects only env names, in the order the service listed them.
        List<String> ret = Lists.newArrayList();
        try (Transaction t = transactionService.beginRead()) {
            for (CodeEnvListItem item : items) {
                if (!pluginOrAppModes.contains(item.deploymentMode) && item.envLang == EnvLang.valueOf(envLang)
                    && permissionsService.hasCodeEnvPrivilege(authCtx, item.envLang, item.envName, CodeEnvLevelPrivilegeType.USE)) {
                    ret.add(item.envName);
                }
            }
        }
        writeJSON(resp, ret);
    }

    /**
     * One env entry in the list-names-with-default response; the public fields are what gets
     * serialized.
     */
    public static class EnvNameWithDesc {
        public EnvNameWithDesc() {}

        public EnvNameWithDesc(String envName) {
            this.envName = envName;
        }

        public String envName;
        public String owner;
        public StandardPythonInterpreter pythonInterpreter;
        public boolean pythonInterpreterDeprecated;
    }

    @UIModel
    public static class EnvNamesWithProjectDefault {
        /**
         * Starts as an empty list, so the JSON always carries an envs array even when no env
         * passes the filters.
         */
        public List<EnvNameWithDesc> envs = new ArrayList<EnvNameWithDesc>();
        /**
         * Name of the env the project resolves to for the requested language, as computed by
         * CodeEnvSelector.
         */
        public String resolvedInheritDefault;
    }

    /**
     * List code envs accessible by user (depending on permissions)
     */
    @AuditedCall({"msgType", "user-code-envs-list"})
    @RequestMapping("/api/code-envs/list-names-with-default")
    public void anyListEnvsWithDefault(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String projectKey)
            throws Exception {
        // sp and bundleId are set inside the transaction and read after it closes.
        SerializedProject sp = null;
        AuthCtx authCtx;
        String bundleId = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The READ_CONF check comes before the project load, so a user without the privilege
            // never reaches getMandatory.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sp = projectsDAO.getMandatory(projectKey);
            // Only an automation node needs the project's active bundle id; on a design node it
            // stays null and is not used.
            if (ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION) {
                bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
            }
        }

        List<CodeEnvListItem> items = null;
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            // On automation the listing is scoped to the project and its active bundle; on design
            // it is the node-wide listing.
            items = automationNodeEnvsService.listCodeEnvs(projectKey, bundleId);
            break;
        case DESIGN:
            items = designNodeEnvsService.listCodeEnvs();
            break;
        default:
            throw new Error("unreachable");
        }

        // Unlike the other listings, Business Application envs stay visible when the project
        // itself is a Business Application. Example: for a BUSINESS_APP project only the two
        // plugin modes are excluded; for any other project all four are.
        Set<CodeEnvDeploymentMode> pluginOrAppModes = Sets.newHashSet(CodeEnvDeploymentMode.PLUGIN_MANAGED, CodeEnvDeploymentMode.PLUGIN_NON_MANAGED);
        if (sp.projectType != ProjectType.BUSINESS_APP) {
            pluginOrAppModes.add(CodeEnvDeploymentMode.BUSINESS_APP_MANAGED);
            pluginOrAppModes.add(CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED);
        }

        EnvNamesWithProjectDefault ret = new EnvNamesWithProjectDefault();
        try (Transaction t = transactionService.beginRead()) {
            for (CodeEnvListItem item : items) {
                if (!pluginOrAppModes.contains(item.deploymentMode) && item.envLang == EnvLang.valueOf(envLang)
                    && permissionsService.hasCodeEnvPrivilege(authCtx, item.envLang, item.envName, CodeEnvLevelPrivilegeType.USE)) {
                    EnvNameWithDesc en = new EnvNameWithDesc();
                    en.envName = item.envName;
                    en.pythonInterpreter = item.pythonInterpreter;
                    // Carries the deprecation flag so the client can mark envs whose interpreter
                    // is deprecated.
                    en.pythonInterpreterDeprecated = item.isPythonInterpreterDeprecated();
                    ret.envs.add(en);
                }
            }
        }
        // Resolved outside the transaction from the project's codeEnvs settings for the requested
        // language; it is filled whether or not any env passed the filters.
        ret.resolvedInheritDefault = new CodeEnvSelector().getProjectDefault(EnvLang.valueOf(envLang), sp.settings.codeEnvs);

        writeJSON(resp, ret);
    }

    /**
     * Response pairing per-env MLflow compatibility with the project's resolved Python default.
     */
    @UIModel
    static class MLflowEnvNamesWithProjectDefault {
        List<CodeEnvMLflowCompat> envs;
        public String resolvedInheritDefault;

        public MLflowEnvNamesWithProjectDefault(List<CodeEnvMLflowCompat> envs, String resolvedInheritDefault) {
            this.envs = envs;
            this.resolvedInheritDefault = resolvedInheritDefault;
        }
    }

    /**
     * Lists Python envs with their MLflow package compatibility for a project, after requiring
     * READ_CONF on it.
     */
    @AuditedCall({"msgType", "user-python-code-envs-list-with-experiment-tracking-packages"})
    @RequestMapping("/api/code-envs/list-python-with-mlflow-packages")
    public void listPythonEnvsWithMLflowPackages(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx;
        ProjectCodeEnvsSelection projectEnvsSelection;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // Only the project's codeEnvs selection is kept; the default is resolved from it after
            // the transaction.
            projectEnvsSelection = projectsDAO.getMandatory(projectKey).settings.codeEnvs;
        }

        List<CodeEnvMLflowCompat> mlflowCodeEnvs = null;
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                // The automation service needs the project key as well as the user; the design
                // service takes only the user.
                mlflowCodeEnvs = automationNodeEnvsService.getEnvListWithMLflowCompat_NT(authCtx, projectKey);
                break;
            case DESIGN:
                mlflowCodeEnvs = designNodeEnvsService.getEnvListWithMLflowCompat_NT(authCtx);
                break;
            default:
                throw new Error("unreachable");
        }

        // Always resolved for PYTHON, since this endpoint deals only with Python envs.
        String resolvedInheritDefault = new CodeEnvSelector().getProjectDefault(EnvLang.PYTHON, projectEnvsSelection);
        writeJSON(resp, new MLflowEnvNamesWithProjectDefault(mlflowCodeEnvs, resolvedInheritDefault));
    }

    /**
     * Response for visual ML compatibility; builtinEnvCompat is computed in the constructor, so
     * every response includes the built-in env's compatibility.
     */
    public static class VisualMLEnvNamesWithProjectDefault {
        List<CodeEnvVisualMLCompat> envs;
        public String resolvedInheritDefault;
        CodeEnvVisualMLCompat builtinEnvCompat;

        public VisualMLEnvNamesWithProjectDefault(List<CodeEnvVisualMLCompat> envs, String resolvedInheritDefault) {
            this.envs = envs;
            this.resolvedInheritDefault = resolvedInheritDefault;
            this.builtinEnvCompat = CodeEnvVisualMLCompat.builtinEnvCompatibility();
        }
    }

    @AuditedCall({"msgType", "user-python-code-envs-list-with-visual-ml-packages"})
    @RequestMapping("/api/code-envs/list-python-with-visual-ml-packages")
    @ResponseBody
    public VisualMLEnvNamesWithProjectDefault listPythonEnvsWithVisualMlPackages(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx;
        ProjectCodeEnvsSelection projectEnvsSelection;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            projectEnvsSelection = projectsDAO.getMandatory(projectKey).settings.codeEnvs;
        }

        List<CodeEnvVisualMLCompat> codeEnvs = null;
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                // On an automation node codeEnvs stays null, so the response carries the default
                // and the built-in compatibility without an env list.
                break;
            case DESIGN:
                codeEnvs = designNodeEnvsService.getEnvListWithVisualMlCompat_NT(authCtx);
                break;
            default:
                throw new Error("unreachable");
        }

        String resolvedInheritDefault = new CodeEnvSelector().getProjectDefault(EnvLang.PYTHON, projectEnvsSelection);
        return new VisualMLEnvNamesWithProjectDefault(codeEnvs, resolvedInheritDefault);
    }

    /**
     * POST endpoint that reports how each Python env fits a given ML task; the task arrives as a
     * JSON string parameter.
     */
    @AuditedCall({"msgType", "user-python-code-envs-list-compatibility-with-mltask"})
    @RequestMapping(value = "/api/code-envs/list-python-compatibility-with-mltask", method = RequestMethod.POST)
    @ResponseBody
    public EnvsCompatibilityWithMLTask listPythonEnvsWithVisualIncompatibilities(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, String mlTask) throws Exception {
        // The task JSON is parsed first, before the user is resolved or project privileges are
        // checked.
        MLTask taskObj = (MLTask) JSON.parse(mlTask, MLTask.class);
        AuthCtx authCtx;
        ProjectCodeEnvsSelection projectEnvsSelection;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            projectEnvsSelection = projectsDAO.getMandatory(projectKey).settings.codeEnvs;
        }

        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                // On an automation node the method returns null, so no compatibility data is
                // produced.
                return null;
            case DESIGN:
                // The design service receives the project's env selection and key along with the
                // task, so it can weigh the project default.
                return designNodeEnvsService.getEnvsCompatibilityWithMLTask_NT(authCtx, taskObj, projectEnvsSelection,
                        projectKey);
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Response pairing per-env test compatibility with the project's resolved Python default.
     */
    @UIModel
    static class TestEnvNamesWithProjectDefault {
        List<CodeEnvTestCompat> envs;
        public String resolvedInheritDefault;

        public TestEnvNamesWithProjectDefault(List<CodeEnvTestCompat> envs, String resolvedInheritDefault) {
            this.envs = envs;
            this.resolvedInheritDefault = resolvedInheritDefault;
        }
    }
    
    /**
     * Lists Python envs with their test package compatibility for a project, after requiring
     * READ_CONF on it.
     */
    @AuditedCall({"msgType", "user-python-code-envs-list-compatibility-with-test"})
    @RequestMapping("/api/code-envs/list-python-compatibility-with-test")
    public void listPythonEnvsWithPytestPackage(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx;
        ProjectCodeEnvsSelection projectEnvsSelection;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            projectEnvsSelection = projectsDAO.getMandatory(projectKey).settings.codeEnvs;
        }

        List<CodeEnvTestCompat> testCodeEnvs = null;
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                // As with MLflow, the automation variant is scoped by project key and the design
                // variant only by user.
                testCodeEnvs = automationNodeEnvsService.getEnvListWithTestCompat_NT(authCtx, projectKey);
                break;
            case DESIGN:
                testCodeEnvs = designNodeEnvsService.getEnvListWithTestCompat_NT(authCtx);
                break;
            default:
                throw new Error("unreachable");
        }

        String resolvedInheritDefault = new CodeEnvSelector().getProjectDefault(EnvLang.PYTHON, projectEnvsSelection);
        writeJSON(resp, new TestEnvNamesWithProjectDefault(testCodeEnvs, resolvedInheritDefault));
    }

    /**
     * List code envs used in the project, skipping plugin and Business Application code envs. Requires READ_CONF
     * privilege on the project.
     */
    @AuditedCall({"msgType", "user-code-envs-list"})
    @RequestMapping("/api/code-envs/list-usages")
    public void listEnvUsages(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        // Maps each existing env, keyed by language and name, to its deployment mode; usages are
        // checked against it below.
        Map<UsedCodeEnvRef, CodeEnvDeploymentMode> deploymentModes = Maps.newHashMap();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // Unlike the other handlers, the env listing here runs inside the read transaction.
            switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                for (CodeEnvListItem env : automationNodeEnvsService.listCodeEnvs()) {
                    deploymentModes.put(new UsedCodeEnvRef(env.envLang, env.envName), env.deploymentMode);
                }
                break;
            case DESIGN:
                for (CodeEnvListItem env : designNodeEnvsService.listCodeEnvs()) {
                    deploymentModes.put(new UsedCodeEnvRef(env.envLang, env.envName), env.deploymentMode);
                }
                break;
            default:
                throw new Error("unreachable");
            }
        }

        // Usages are listed after the transaction has closed.
        List<CodeEnvUsage> usages = codeEnvUsagesService.listUsages_AT(null, projectKey);
        Set<UsedCodeEnvRef> used = Sets.newHashSet();
        // Keyed by env name alone, so each name is warned about at most once per request, whatever
        // the reason. Example: a missing env referenced three times logs one warning.
        Set<String> alreadyLogged = Sets.newHashSet();
        for (CodeEnvUsage usage : usages) {
            // Usages with a blank env name are skipped without a warning.
            if (StringUtils.isBlank(usage.envName)) {
                continue;
            }
            final UsedCodeEnvRef use = new UsedCodeEnvRef(usage.envLang, usage.envName);
            final CodeEnvDeploymentMode deploymentMode = deploymentModes.get(use);
            // A reference to an env absent from the listing is dropped, since its deployment mode
            // cannot be known.
            if (deploymentMode == null) {
                if (alreadyLogged.add(usage.envName)) {
                    logger.warn("Skipping referencing of code env " + usage.envName + " because it doesn't exist");
                }
                continue;
            }
            // Plugin envs are excluded here, matching the other listings.
            if (deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED || deploymentMode == CodeEnvDeploymentMode.PLUGIN_NON_MANAGED) {
                if (alreadyLogged.add(usage.envName)) {
                    logger.warn("Skipping referencing of code env " + usage.envName + " because it's a plugin's code env");
                }
                continue;
            }
            if (deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED || deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED) {
                if (alreadyLogged.add(usage.envName)) {
                    logger.warn("Skipping referencing of code env " + usage.envName + " because it's a Business Application's code env");
                }
                continue;
            }
            // used is a set, so repeated references to the same language and name appear once in
            // the response.
            used.add(use);
        }
        writeJSON(resp, used);
    }

    /**
     * Settings exposed to any logged-in user; useConda is a boxed Boolean, so it can be serialized
     * as null.
     */
    private static class UserAccessibleCodeEnvSettings {
        public boolean enableCodeEnvResources;
        public Boolean useConda;
    }

    /**
     * Code env settings readable by any logged-in user.
     */
    @AuditedCall({"msgType", "user-accessible-code-envs-settings"})
    @RequestMapping("/api/code-envs/user-accessible-settings")
    public void getUserAccessibleCodeEnvSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        UserAccessibleCodeEnvSettings codeEnvSettings = new UserAccessibleCodeEnvSettings();
        // Each value comes from a separate getUnsafeAutoTXN call on the general settings DAO, made
        // after the login transaction has closed.
        codeEnvSettings.enableCodeEnvResources = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().security.enableCodeEnvResources;
        codeEnvSettings.useConda = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().codeEnvs.useConda;
        writeJSON(resp, codeEnvSettings);
    }
    
    @AuditedCall({"msgType", "user-accessible-code-envs-get-packages"})
    @RequestMapping("/api/code-envs/design/get-mandatory-packages")
    public void getMandatoryPackagesList(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envDesc, @RequestParam String envLang) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        // valueOf throws IllegalArgumentException for a name that is not an EnvLang constant; the
        // switch then picks the description class to parse envDesc into.
        EnvLang el = EnvLang.valueOf(envLang);
        AbstractEnvDesc desc;
        switch (el) {
        case PYTHON:
            desc = (AbstractEnvDesc) JSON.parse(envDesc, PythonEnvDesc.class);
            break;
        case R:
            desc = (AbstractEnvDesc) JSON.parse(envDesc, REnvDesc.class);
            break;
        default:
            // Reached by any EnvLang constant other than PYTHON and R.
            throw new Error("unreachable");
        }
        // Always asks the design service, even on an automation node.
        writeJSON(resp, designNodeEnvsService.getMandatoryPackagesList(desc));
    }

    /**
     * Lists the Python interpreters offered for new envs; it is not audited, but still requires a
     * resolved user.
     */
    @AuditNotNeeded
    @RequestMapping("/api/code-envs/list-available-python-interpreters")
    @ResponseBody
    public List<StandardPythonInterpreter> listAvailableInterpreters(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        return availablePythonInterpretersService.getAvailablePythonInterpreters();
    }

    /**
     * Spring converts the pythonInterpreter parameter to the enum; the default core package set
     * comes from CodeEnvModel.
     */
    @AuditNotNeeded
    @RequestMapping("/api/code-envs/get-default-core-package-set")
    @ResponseBody
    public CorePythonPackagesSet getDefaultCorePackageSet(HttpServletRequest req, @RequestParam StandardPythonInterpreter pythonInterpreter) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        return CodeEnvModel.getDefaultCorePackagesSet(pythonInterpreter);
    }

    /**
     * Checks whether the env selected for an agent can run it. The result is an empty object when
     * there is nothing to report; otherwise codeEnvType is set, and codeEnvError is added when a
     * problem is found.
     */
    @AuditedCall({"msgType", "user-accessible-code-envs-check-agents-code-env"})
    @RequestMapping("/api/code-envs/agents/check")
    @ResponseBody
    public JsonObject checkAgentsCodeEnv(HttpServletRequest req, @RequestParam String projectKey, @RequestParam SavedModelType savedModelType, @RequestParam(required = false) String codeEnvSelection) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        
        JsonObject response = new JsonObject();
        // Only the two agent model types are accepted; any other type is rejected after the login
        // but before env selection.
        if (savedModelType != SavedModelType.STRUCTURED_AGENT && savedModelType != SavedModelType.TOOLS_USING_AGENT) {
            throw new IllegalArgumentException("Unsupported saved model type for agents code env check: " + savedModelType);
        }
        
        final String codeEnvName;
        if (savedModelType == SavedModelType.STRUCTURED_AGENT) {
            // A blank selection is passed on as null, leaving the choice to
            // selectForAdvancedLLMAgent with the project key.
            CodeEnvSelection envSelection = StringUtils.isBlank(codeEnvSelection) ? null : (CodeEnvSelection) JSON.parse(codeEnvSelection, CodeEnvSelection.class);
            codeEnvName = new CodeEnvSelector().selectForAdvancedLLMAgent(projectKey, envSelection);
        } else {
            // Tools-using agents select their env without the project key or any selection.
            codeEnvName = new CodeEnvSelector().selectForLLMAgent();
        }
        
        // No env name or the built-in env yields an empty response, and no interpreter or package
        // checks are run.
        if (StringUtils.isBlank(codeEnvName) || StringUtils.equals(codeEnvName, "__BUILTIN_ENV__")) {
            return response;
        } else if (savedModelType == SavedModelType.TOOLS_USING_AGENT && StringUtils.equals(codeEnvName, DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvType.RAG_CODE_ENV))) {
            response.addProperty("codeEnvType", "RAG");
        } else {
            response.addProperty("codeEnvType", "CUSTOM");
        }

        try {
            final StandardPythonInterpreter pythonInterpreter;
            final boolean hasCorePackages;
            switch (ApplicationConfigurator.getNodeType()) {
                case AUTOMATION:
                    AutomationUIPythonEnv automationEnv = automationNodeEnvsService.getPythonEnvForUI(codeEnvName, false);
                    // On automation the env must also have a version for this project; a null
                    // version becomes an IOException, reported below as not installed.
                    AutomationUIPythonEnvVersion envVersion = automationNodeEnvsService.getPythonEnvVersion(projectKey, automationEnv);
                    if (envVersion == null) {
                        throw new IOException("Automation node code env not found");
                    }
                    // The env description is cast to PythonEnvDesc, since agents are checked only
                    // against Python envs.
                    pythonInterpreter = ((PythonEnvDesc) envVersion.desc).pythonInterpreter;
                    hasCorePackages = ((PythonEnvDesc) envVersion.desc).installCorePackages;
                    break;
                case DESIGN:
                    DesignUIPythonEnv codeEnv = designNodeEnvsService.getPythonEnvForUI(codeEnvName, false);
                    pythonInterpreter = ((PythonEnvDesc) codeEnv.desc).pythonInterpreter;
                    hasCorePackages = ((PythonEnvDesc) codeEnv.desc).installCorePackages;
                    break;
                default:
                    throw new Error("unreachable");
            }
            
            // The interpreter check comes first, so only one error is reported. Example: a 3.8 env
            // without core packages gets "requires Python >= 3.9".
            if (!pythonInterpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON39)) {
                response.addProperty("codeEnvError", "requires Python >= 3.9");
            } else if (!hasCorePackages) {
                response.addProperty("codeEnvError", "it must be configured to install core packages");
            }
        } catch (IOException e) {
            // Only IOException is turned into an error property; any other exception propagates
            // out of the handler.
            logger.error("Failed to load agents code environment", e);
            response.addProperty("codeEnvError", "it is not installed");
        }
        return response;
    }

    /**
     * Shared by listEnvUsages for skip warnings and by checkAgentsCodeEnv for load failures.
     */
    private static final Logger logger = Logger.getLogger("dip.codeenv.user.controller");
}
