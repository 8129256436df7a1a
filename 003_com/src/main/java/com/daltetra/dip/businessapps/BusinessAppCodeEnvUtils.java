package com.daltetra.dip.businessapps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel.AbstractBusinessAppEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonBusinessAppEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.RBusinessAppEnvDesc;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.util.Strings;
import org.springframework.stereotype.Service;

@Service
public class BusinessAppCodeEnvUtils {

    /**
     * Get a business app env desc from a business app folder.
     * The Env could be a Python or R code env.
     *
     * @param folder the business app folder
     * @return the body of the desc.json file as a class if it exists, null otherwise
     * @throws IOException if the desc file cannot be parsed
     */
    public static AbstractBusinessAppEnvDesc getCodeEnvDesc(File folder) throws IOException {
        // A missing or non-directory code-env folder means the app has no env. That is not an
        // error.
        File codeEnvDir = new File(folder, "code-env");
        if (!codeEnvDir.exists() || !codeEnvDir.isDirectory()) {
            return null;
        }

        // Python wins. If the python folder exists, the R folder is never looked at, even when the
        // python folder has no desc.json.
        File pythonEnvDir = new File(codeEnvDir, EnvLang.PYTHON.getFolderName());
        File rEnvDir = new File(codeEnvDir, EnvLang.R.getFolderName());

        // If an env directory exists but not the desc.json inside: silently return null

        if (pythonEnvDir.exists() && pythonEnvDir.isDirectory()) {
            // Python
            File descFile = new File(pythonEnvDir, "desc.json");
            if (descFile.exists() && descFile.isFile()) {
                try {
                    // The returned desc is typed by the folder it was found in, not by anything
                    // inside the JSON.
                    return JSON.parseFile(descFile, PythonBusinessAppEnvDesc.class);
                } catch (JsonParseException e) {
                    // A JSON syntax error is rethrown as IOException, so callers handle one
                    // exception type for read and parse failures.
                    throw new IOException("Unable to parse code-env/python/desc.json file", e);
                }
            }
        } else if (rEnvDir.exists() && rEnvDir.isDirectory()) {
            // R
            File descFile = new File(rEnvDir, "desc.json");
            if (descFile.exists() && descFile.isFile()) {
                try {
                    return JSON.parseFile(descFile, RBusinessAppEnvDesc.class);
                } catch (JsonParseException e) {
                    throw new IOException("Unable to parse code-env/r/desc.json file", e);
                }
            }
        }

        return null;
    }

    /**
     * Get a business app env lang from a business app folder.
     *
     * @param folder the business app folder
     * @return the lang of the business app env, null if the business app has no env
     */
    public static EnvLang getCodeEnvLang(File folder) {
        // Uses the same lookup order as getCodeEnvDesc, so both agree on the language. It only
        // checks that desc.json exists and never parses it.
        File codeEnvDir = new File(folder, "code-env");
        if (!codeEnvDir.exists() || !codeEnvDir.isDirectory()) {
            return null;
        }

        File pythonEnvDir = new File(codeEnvDir, EnvLang.PYTHON.getFolderName());
        File rEnvDir = new File(codeEnvDir, EnvLang.R.getFolderName());

        if (pythonEnvDir.exists() && pythonEnvDir.isDirectory()) {
            // Look for the env in Python
            File descFile = new File(pythonEnvDir, "desc.json");
            if (descFile.exists() && descFile.isFile()) {
                return EnvLang.PYTHON;
            }
        } else if (rEnvDir.exists() && rEnvDir.isDirectory()) {
            // Look for the env in R
            File descFile = new File(rEnvDir, "desc.json");
            if (descFile.exists() && descFile.isFile()) {
                return EnvLang.R;
            }
        }

        return null;
    }


    /**
     * Returns true if a code env of the given type and name exists and is managed by a business app, false otherwise.
     *
     * @param envLang the type (PYTHON or R)
     * @param codeEnvName the name
     */
    public static boolean codeEnvExistsForBusinessApp(EnvLang envLang, String codeEnvName) throws Exception {
        // Only design and automation nodes hold code envs. Any other node type throws, not false.
        switch (ApplicationConfigurator.getNodeType()) {
            case DESIGN:
                AbstractEnvDesc envDesc = designNodeCodeEnvsService().getEnvDesc(envLang, codeEnvName);
                // A missing env gives false. An env with a non business-app deployment mode also
                // gives false.
                return envDesc != null && isBusinessAppCodeEnv(envDesc.deploymentMode);
            case AUTOMATION:
                AutomationEnvRootDef automationRootEnvDef = automationNodeCodeEnvsService().getEnvRootDef(envLang, codeEnvName);
                return automationRootEnvDef != null && isBusinessAppCodeEnv(automationRootEnvDef.deploymentMode);
            default:
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }

    /**
     * Returns the business-app-managed code env of the given lang and name, or null if the name is blank
     * or no such code env exists. A found code env is checked to be up-to-date with the business app definition.
     *
     * @param envLang that process lang: PYTHON or R
     * @param codeEnvName the code env name
     */
    public static CodeEnvListItem getCodeEnv(String businessAppId, EnvLang envLang, String codeEnvName) throws IOException {
        // Stays null for a blank name or no match. Any such call returns null without an
        // up-to-date check.
        CodeEnvListItem env = null;

        // If code env name is null or empty, just return null without throwing an error
        if (!StringUtils.isBlank(codeEnvName)) {
            List<CodeEnvListItem> codeEnvs;

            // API nodes get an explicit error. Any other node type is rejected as impossible.
            switch (ApplicationConfigurator.getNodeType()) {
                case DESIGN:
                    codeEnvs = designNodeCodeEnvsService().listCodeEnvsWithKernelSpecNames_NT();
                    break;
                case AUTOMATION:
                    codeEnvs = automationNodeCodeEnvsService().listCodeEnvsWithKernelSpecNames_NT();
                    break;
                case API:
                    throw businessAppsDoNotSupportAPINodes();
                default:
                    throw new IncompatibleClassChangeError();
            }

            // The first env matching name, language and business-app deployment mode wins. Envs
            // with the same name but another language or mode are ignored.
            env = codeEnvs.stream()
                    .filter(e ->
                            Strings.equals(codeEnvName, e.envName) // Same name
                                    && envLang == e.envLang // same lang
                                    && isBusinessAppCodeEnv(e.deploymentMode) // Code env actually managed by a business app
                    )
                    .findFirst()
                    .orElse(null);
        }

        // Runs only for a found env, so the up-to-date check never sees a null.
        if (env != null) {
            // Ensure the code-env managed by a business app is up-to-date with the manually defined code env spec in the business app
            switch (ApplicationConfigurator.getNodeType()) {
                case DESIGN:
                    designNodeCodeEnvsService().checkBusinessAppEnvUptodateWithDefinition(businessAppId, env);
                    break;
                case AUTOMATION:
                    automationNodeCodeEnvsService().checkBusinessAppEnvUptodateWithDefinition(businessAppId, env);
                    break;
                case API:
                    throw businessAppsDoNotSupportAPINodes();
                default:
                    break;
            }
        }

        return env;
    }

    /**
     * Managed and non-managed business-app modes both count as belonging to a business app.
     */
    public static boolean isBusinessAppCodeEnv(CodeEnvDeploymentMode deploymentMode) {
        return deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED
                || deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED;
    }

    /**
     * Beans are looked up on every call because the methods here are static and cannot take
     * injected fields.
     */
    private static DesignNodeCodeEnvsService designNodeCodeEnvsService() {
        return SpringUtils.getBean(DesignNodeCodeEnvsService.class);
    }

    private static AutomationNodeCodeEnvsService automationNodeCodeEnvsService() {
        return SpringUtils.getBean(AutomationNodeCodeEnvsService.class);
    }

    private static IllegalStateException businessAppsDoNotSupportAPINodes() {
        return new IllegalStateException("Business Application code-envs are not supported on API nodes");
    }
}
