/*
 * Defines a dataset check that runs Python source held in the check itself, using a code
 * environment picked through a selection object. run hands execution straight to the inherited
 * doRun, and getEnvName resolves the environment name for that run from the project key and the
 * current selection. Plugin settings, resource folder and lib folder are all empty or null, and
 * both verification methods report no error. A stable identifier for stored results falls back
 * from label, to name, to a hash of the code. Code-environment usage is reported only when an
 * explicit environment is chosen.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class PythonCheck extends AbstractPythonCheck.AbstractPolyJsonablePythonCheck
                         implements MetaWithSelectableCodeEnv, ParamsWithSelectableCodeEnv {

    public static final String TYPE = "python";

    /**
     * Python source of the check; getCode returns it and getLegacyDatabaseId hashes it when no
     * label or name is usable.
     */
    public String code;

    /**
     * Starts as a fresh selection, so getEnvName and collectCodeEnvUsage have a value to read
     * before any setter call.
     */
    public CodeEnvSelection envSelection = new CodeEnvSelection();

    public PythonCheck() {
        type = TYPE;

        // Gives every new check a non-blank name, so getLegacyDatabaseId returns this name unless
        // a label is set or the name is cleared.
        meta.withName("Custom check");
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    protected PluginSettingsResolver.ResolvedSettings getPluginConfig(AuthCtx authCtx, String projectKey) {
        // Both parts of the resolved settings are null, so the check runs with no plugin
        // configuration.
        return new PluginSettingsResolver.ResolvedSettings(null, null);
    }

    @Override
    public AbstractCheckContext.CheckResult run(AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        return doRun(authCtx, context, runReport);
    }

    @Override
    public Check trimForSave() {
        return this;
    }

    @Override
    public String getLegacyDatabaseId() {
        // The label wins when it is non-blank; for example, label "row_check" gives "row_check"
        // whatever the name or code.
        if (meta != null && !StringUtils.isBlank(meta.getLabel())) {
            return meta.getLabel();
        }

        String label = meta != null ? meta.getName() : null;

        // With no usable label or name, the id is the type plus "_h" plus the 32-character hex MD5
        // of the code, for example "python_h" followed by the digest.
        if (StringUtils.isBlank(label)) {
            String codeHash = DigestUtils.md5Hex(getCode());
            label = getType() + "_h" + codeHash;
        }

        return label;
    }

    @Override
    protected String getEnvName(String projectKey) throws IOException {
        CodeEnvSelector envSelector = new CodeEnvSelector();
        // The environment is resolved with the rules for Python recipes, using the project key and
        // this check's selection.
        return envSelector.selectForPythonRecipe(projectKey, envSelection);
    }

    @Override
    public CodeEnvSelection getCodeEnvSelection() {
        return envSelection;
    }

    @Override
    public void setCodeEnvSelection(CodeEnvSelection envSelection) {
        this.envSelection = envSelection;
    }

    @Override
    protected String getResourceFolder() {
        return null;
    }

    @Override
    protected String getLibFolder() {
        return null;
    }

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
        List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();

        // Only an explicitly named environment is reported as a usage tied to this object's
        // project and id; every other mode yields an empty list.
        if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV)
            usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName,
                    CodeEnvModel.EnvUsage.DATASET_CHECK, object.getProjectKey(), object.getId()));

        return usages;
    }

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    @Override
    public RuleValidationError verifyConfig(Dataset dataset) {
        // Returning null means no validation error, so the configuration always passes.
        return null;
    }

    @Override
    public RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        // Also returns null, so no precondition on already computed metrics ever blocks the check.
        return null;
    }
}
