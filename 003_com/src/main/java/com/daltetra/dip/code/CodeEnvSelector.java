/*
 * Turns a code env selection into the env name to run with, where null means the builtin env. Each
 * public selectFor method fixes the language and whether the project's preventOverride flag is
 * enforced. It then loads the project's code env settings, inside the attached transaction or a
 * new read transaction. Resolution falls back from the recipe's selection to the project's
 * per-language selection, then to the instance default from general settings. Plugin lookups read
 * the env name from plugin settings instead. Instances autowire themselves on construction, so
 * they can be created with new wherever the Spring context is available.
 */
package com.daltetra.dip.code;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvSelection.EnvMode;
import com.daltetra.dip.code.ProjectCodeEnvsSelection.ProjectCodeEnvSelection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringUtils;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class CodeEnvSelector {
    
    private static final DKULogger logger = DKULogger.getLogger("dku.venv.selector");
    
    @Autowired private ProjectsDAO projectsDAO;
    @Autowired private GeneralSettingsDAO gsDAO;
    @Autowired private IPluginsRegistryService pluginsRegistryService;

    public CodeEnvSelector() {
        SpringUtils.getInstance().autowire(this);
    }
    
    /** This one is special: it does not respect the 'preventorride' setting */
    public String getProjectDefault(EnvLang lang, ProjectCodeEnvsSelection projectSelections) throws IOException {
        // INHERIT forces project-level then instance-level resolution. The false flag has no
        // effect, because preventOverride is only checked for explicit selections.
        CodeEnvSelection ces = new CodeEnvSelection();
        ces.envMode = EnvMode.INHERIT;
        return selectForLanguage(lang, projectSelections, ces, false);
    }

    public String selectForRecipe(String projectKey, EnvLang envLang, CodeEnvSelection envSelection) throws IOException {
        return selectForLanguage(envLang, projectKey, envSelection, true);
    }

    public String selectForPythonRecipe(String projectKey, CodeEnvSelection envSelection) throws IOException {
        return selectForLanguage(EnvLang.PYTHON, projectKey, envSelection, true);
    }

    /**
     * Passes false, so an explicit selection is honoured even when the project forbids overrides.
     */
    public String selectForDoctor(String projectKey, CodeEnvSelection envSelection) throws IOException {
        return selectForLanguage(EnvLang.PYTHON, projectKey, envSelection, false);
    }

    public String selectForLLMAgent() {
        // Returns a name, never null: the instance parameter, or the builtin sentinel name when it
        // is absent. This differs from the builtin mode elsewhere, which yields null.
        return DKUApp.getParams().getParam("dku.llm.visualAgent.codeenv", CodeEnvSelection.BUILTIN_ENV_NAME);
    }

    public String selectForAdvancedLLMAgent(String projectKey, CodeEnvSelection envSelection) throws IOException {
        // A null selection becomes USE_BUILTIN_MODE, which selectForLanguage resolves to null.
        CodeEnvSelection safeSelection = (envSelection != null) ? envSelection : CodeEnvSelection.builtInEnvSelection();

        return selectForPythonRecipe(projectKey, safeSelection);
    }

    public String selectForJuliaRecipe(String projectKey, CodeEnvSelection envSelection) throws IOException {
        return selectForLanguage(EnvLang.JULIA, projectKey, envSelection, true);
    }

    public String selectForRRecipe(String projectKey, CodeEnvSelection envSelection) throws IOException {
        return selectForLanguage(EnvLang.R, projectKey, envSelection, true);
    }

    /**
     * Both custom-recipe lookups ignore the language and share the same plugin-settings lookup.
     */
    public String selectForCustomRRecipe(String pluginId) throws IOException {
        return getCodeEnvNameForPlugin(pluginId);
    }

    public String selectForCustomPythonRecipe(String pluginId) throws IOException {
        return getCodeEnvNameForPlugin(pluginId);
    }

    private ProjectCodeEnvsSelection getProjectCodeEnvSelection(String projectKey) throws IOException {
        // Reuses the caller's transaction when one is attached. Otherwise a read transaction is
        // opened and closed by try-with-resources once the settings are returned.
        if (TransactionContext.hasAttachedTransaction()) {
            return projectsDAO.getMandatory(projectKey).settings.codeEnvs;
        } else {
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            try (Transaction t = transactionService.beginRead()) {
                return projectsDAO.getMandatory(projectKey).settings.codeEnvs;
            }
        }
    }
    
    private String selectForLanguage(EnvLang lang, String projectKey, CodeEnvSelection envSelection, boolean canPreventOverride) throws IOException {
        return selectForLanguage(lang, getProjectCodeEnvSelection(projectKey), envSelection, canPreventOverride);
    }

    private String selectForLanguage(EnvLang lang, ProjectCodeEnvsSelection projectSelections, CodeEnvSelection envSelection, boolean canPreventOverride) throws IOException {
        ProjectCodeEnvSelection projectSelection = null;
        // Blank instance defaults become null through nullIfBlank, so a blank default resolves the
        // same way as the builtin env.
        GeneralSettingsDAO.GlobalCodeEnvsExtraSettings gces = gsDAO.getUnsafeAutoTXN().codeEnvs;
        String instanceDefault;
        
        switch (lang) {
        case JULIA:
            projectSelection = projectSelections.julia;
            instanceDefault = StringUtils.nullIfBlank(gces.defaultJuliaEnv);
            break;
        case PYTHON:
            projectSelection = projectSelections.python;
            instanceDefault = StringUtils.nullIfBlank(gces.defaultPythonEnv);
            break;
        case R:
            projectSelection = projectSelections.r;
            instanceDefault = StringUtils.nullIfBlank(gces.defaultREnv);
            break;
        default:
            throw new IllegalStateException("Unhandled language: " + lang);
        }
        
        logger.infoV("Select code env lang=%s envSelection=%s projectSelection=%s globalDefault=%s", lang, JSON.log(envSelection), JSON.log(projectSelection), instanceDefault);

        // Example: an INHERIT recipe selection with a project Python mode of EXPLICIT_ENV named p1
        // yields p1. With a project mode of INHERIT and a blank defaultPythonEnv, it yields null.
        switch (envSelection.envMode) {
        case EXPLICIT_ENV:
            // The IllegalArgumentException is what CodeEnvPermissionsService maps to a security
            // error. The project selection for the language must be non-null here and in the
            // INHERIT branch.
            if (canPreventOverride && projectSelection.preventOverride) {
                throw new IllegalArgumentException("Explicitly selecting a code env is forbidden by the project's settings");
            }
            // The name is returned as stored, so it may be null or blank.
            return envSelection.envName;
        case INHERIT:
            switch (projectSelection.mode) {
            case EXPLICIT_ENV:
                return projectSelection.envName;
            case INHERIT:
                return instanceDefault;
            case USE_BUILTIN_MODE:
                // Null tells callers to use the builtin env.
                return null;
            default:
                return null;
            }
        case USE_BUILTIN_MODE:
            return null;
        default:
            throw new Error("unreachable");
        }
    }
    
    @RoutinelyUsedInExtensionCode
    public String getCodeEnvNameForPlugin(String pluginId) throws IOException {
        PluginSettings pluginSettings = pluginsRegistryService.getSettings(pluginId);
        // A blank plugin env name is normalized to null, meaning no specific env.
        if (org.apache.commons.lang.StringUtils.isNotBlank(pluginSettings.codeEnvName)) {
            return pluginSettings.codeEnvName;
        } else {
            return null;
        }
    }
}
