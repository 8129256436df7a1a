/*
 * A check whose Python code, settings, folders and environment come from a plugin check type
 * looked up by its type string. Check's JSON adapter calls loadCheckType after deserializing,
 * binding the transient checkType from the CheckType registry. Most hooks return null when no type
 * was found, and doRun refuses to run without one.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CustomPythonCheck extends AbstractPythonCheck {
    /**
     * Transient, so it is not serialized and must be bound again by loadCheckType after each load.
     */
    public transient CustomPythonCheckType checkType;
    public JsonObject config;

    public CustomPythonCheck() {
        super();
        // Placeholder type; deserialization overwrites it with the full plugin type string.
        type = "custom_python";
        meta.withName("Custom check ");
    }

    /**
     * For an unregistered type, checkType stays null and the default name is kept.
     */
    void loadCheckType() {
        this.checkType = (CustomPythonCheckType) CheckType.getCheckType(type);
        if (checkType != null) {
            meta.withName(checkType.getMeta().label);
        }
    }

    @Override
    public String getCode() throws IOException {
        if (checkType == null) return null;
        return checkType.getCustomPythonChecksService().getCode(type);
    }

    @Override
    protected PluginSettingsResolver.ResolvedSettings getPluginConfig(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        // Without a type, both the config and the plugin config are null.
        if (checkType == null) return new PluginSettingsResolver.ResolvedSettings(null, null);
        return checkType.getCustomPythonChecksService().getExpandedPluginSettings(type, authCtx, projectKey, config);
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
        if (this.meta != null) {
            if (!StringUtils.isBlank(this.meta.getLabel())) {
                return this.meta.getLabel();
            } else {
                return this.meta.getName();
            }
        } else {
            return null;
        }
    }

    @Override
    protected String getEnvName(String projectKey) throws IOException {
        CodeEnvSelector envSelector = new CodeEnvSelector();
        // Uses the code environment selected for the plugin that owns the check type.
        return envSelector.getCodeEnvNameForPlugin(checkType.getDesc().ownerPluginId);
    }

    @Override
    protected String getResourceFolder() {
        if (checkType == null) return null;
        return checkType.getCustomPythonChecksService().getResourceFolder(type);
    }

    @Override
    protected String getLibFolder() {
        if (checkType == null) return null;
        return checkType.getCustomPythonChecksService().getLibFolder(type);
    }

    @Override
    public AbstractCheckContext.CheckResult doRun(AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        // Throws a NullPointerException with this message before any kernel is started.
        Preconditions.checkNotNull(checkType, "Plugin or check type not found");
        return super.doRun(authCtx, context, runReport);
    }

    @Override
    public RuleValidationError verifyConfig(Dataset dataset) {
        return null;
    }

    @Override
    public RuleValidationError verifyPreConditions(Dataset dataset,
            List<MetricsComputationService.ValuedMetric> computedMetrics) {
        return null;
    }
}
