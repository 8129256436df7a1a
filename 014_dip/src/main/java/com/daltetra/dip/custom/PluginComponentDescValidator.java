/*
 * Checks a plugin component's descriptor and collects problems as fatal errors or warnings in a
 * shared message list rather than throwing. Subclasses implement validate() and can call
 * genericValidateMeta and genericValidateParams before returning the collected messages.
 * genericValidateParams first indexes every named param, so a param can refer to another that is
 * declared later in the list. It then passes each non-null, non-duplicate param to validateParam,
 * which runs independent per-type checks. Every message is prefixed with the component id and
 * carries the same invalid-definition code, and the list grows for the object's lifetime, so
 * running the checks twice on one instance records each problem twice.
 */
package com.daltetra.dip.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Generic validation logic.
 */
public abstract class PluginComponentDescValidator {

    /**
     * Put in square brackets before every message text, e.g. "[myComp] No human-readable label".
     */
    protected String componentId;
    /**
     * Collects the findings of every check run on this instance; nothing in this class clears it.
     */
    protected InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();

    public PluginComponentDescValidator(String componentId) {
        this.componentId = componentId;
    }

    /**
     * @return detected problems in JSON descriptor
     */
    public abstract InfoMessage.InfoMessages validate();


    /**
     * A missing metadata block and a blank label are only warnings, so a descriptor without
     * display metadata produces no fatal message here.
     */
    protected void genericValidateMeta(DkuComponentMetadata meta) {
        if (meta == null) {
            withWarning("It is advised to fill metadata for display purposes");
        } else {
            if (StringUtils.isBlank(meta.label)) {
                withWarning("No human-readable label");
            }
        }
    }

    /**
     * Passes false as the plugin-params flag, so CREDENTIAL_REQUEST params are checked for their
     * settings rather than rejected outright.
     */
    protected void genericValidateParams(List<? extends ParamDesc> params, String componentType) {
        genericValidateParams(params, componentType, false);
    }

    /**
     * The list itself must not be null, because size() is called on it at once; only its elements
     * may be null.
     */
    protected void genericValidateParams(List<? extends ParamDesc> params, String componentType, boolean arePluginParams) {
        List<String> usedNames = new ArrayList<>(params.size());
        // Built before any param is validated so that references such as datasetParamName resolve
        // regardless of order; when a name is duplicated, the last param with that name is the one
        // stored here.
        Map<String, ParamDesc> paramsByName = new HashMap<>();
        for (ParamDesc p : params) {
            if (p != null && StringUtils.isNotBlank(p.name)) {
                paramsByName.put(p.name, p);
            }
        }
        for (ParamDesc p : params) {
            if (p == null) {
                withFatal("Null param, make sure there is no trailing comma");
            } else {
                // Blank names skip the duplicate test, so several separators or unnamed params all
                // reach validateParam, which rejects the unnamed non-separators. Only the second
                // and later uses of a name are reported and skipped; the first is still validated.
                if (StringUtils.isNotBlank(p.name) && usedNames.contains(p.name)) {
                    withFatal("Duplicate param name: " + p.name);
                } else {
                    usedNames.add(p.name);
                    validateParam(p, paramsByName, componentType, arePluginParams);
                }
            }
        }
    }

    /**
     * The checks run in sequence and each adds its own message, so one param can yield several;
     * only a missing name or a missing type stops early, because the later checks read them.
     */
    protected void validateParam(ParamDesc p, Map<String, ParamDesc> paramsByName, String componentType, boolean isPluginParam) {
        if (StringUtils.isBlank(p.name) && (p.type != ParamDesc.Type.SEPARATOR)) {
            withFatal("Params must have names");
            return;
        }

        if (p.type == null) {
            withFatal("Param '" + p.name + "' has an invalid type field.");
            return;
        }

        // A reference containing '.', '[' or ']', e.g. "inputs[0]", is not looked up among sibling
        // params; any other non-blank reference must name a param of type DATASET.
        if ((p.type == ParamDesc.Type.DATASET_COLUMN || p.type == ParamDesc.Type.DATASET_COLUMNS) && !isJSONPath(p.datasetParamName)) {
            if (StringUtils.isBlank(p.datasetParamName)) {
                if (!Sets.newHashSet("check", "probe").contains(componentType)) {
                    // Check and probe components are exempt from this requirement.
                    withFatal("Param '" + p.name + "' of type COLUMN(S) requires a field datasetParamName.");
                }
            } else {
                if (!paramsByName.containsKey(p.datasetParamName)) {
                    withFatal("datasetParamName specified for '" + p.name + "', '" + p.datasetParamName + "', does not exist in the param list");
                } else {
                    if (paramsByName.get(p.datasetParamName).type != ParamDesc.Type.DATASET) {
                        withFatal("datasetParamName specified for '" + p.name + "', '" + p.datasetParamName + "', is not of type DATASET");
                    }
                }
            }
        }

        // Same reference rule as for column params, but the target must be API_SERVICE and no
        // component type is exempt from naming one.
        if (p.type == ParamDesc.Type.API_SERVICE_VERSION && !isJSONPath(p.apiServiceParamName)) {
            if (StringUtils.isBlank(p.apiServiceParamName)) {
                withFatal("Param '" + p.name + "' of type API_SERVICE_VERSION requires a field apiServiceParamName.");
            } else {
                if (!paramsByName.containsKey(p.apiServiceParamName)) {
                    withFatal("apiServiceParamName specified for '" + p.name + "', '" + p.apiServiceParamName + "', does not exist in the param list");
                } else {
                    if (paramsByName.get(p.apiServiceParamName).type != ParamDesc.Type.API_SERVICE) {
                        withFatal("apiServiceParamName specified for '" + p.name + "', '" + p.apiServiceParamName + "', is not of type API_SERVICE");
                    }
                }
            }
        }

        // Same reference rule again, with VISUAL_ANALYSIS as the required target type.
        if (p.type == ParamDesc.Type.ML_TASK && !isJSONPath(p.visualAnalysisParamName)) {
            if (StringUtils.isBlank(p.visualAnalysisParamName)) {
                withFatal("Param '" + p.name + "' of type ML_TASK requires a field visualAnalysisParamName.");
            } else {
                if (!paramsByName.containsKey(p.visualAnalysisParamName)) {
                    withFatal("visualAnalysisParamName specified for '" + p.name + "', '" + p.visualAnalysisParamName + "', does not exist in the param list");
                } else {
                    if (paramsByName.get(p.visualAnalysisParamName).type != ParamDesc.Type.VISUAL_ANALYSIS) {
                        withFatal("visualAnalysisParamName specified for '" + p.name + "', '" + p.visualAnalysisParamName + "', is not of type VISUAL_ANALYSIS");
                    }
                }
            }
        }

        if ((p.type == ParamDesc.Type.PRESET || p.type == ParamDesc.Type.PRESETS) && StringUtils.isBlank(p.parameterSetId)) {
            withFatal("Param '" + p.name + "' of type PRESET(S) requires a field parameterSetId.");
        }

        // A null getChoicesFromPython counts as false, so choices are required unless the flag is
        // explicitly true.
        if ((p.type == ParamDesc.Type.SELECT || p.type == ParamDesc.Type.MULTISELECT) && (p.getChoicesFromPython == null || !p.getChoicesFromPython)) {
            // Only require selectChoices when getter is disabled.
            if (p.selectChoices != null && !p.selectChoices.isEmpty()) {
                for (ParamDesc.SelectChoice c : p.selectChoices) {
                    if (c == null) {
                        withFatal("Param '" + p.name + "' has an empty choice, make sure there is no trailing comma.");
                    } else if (StringUtils.isBlank(c.value) || StringUtils.isBlank(c.label)) {
                        withFatal("Select choice of param '" + p.name + "' are invalid. They should be of the form {\"value\": 1, \"label\": \"one\"}.");
                    }
                }
            } else {
                withFatal("Param '" + p.name + "' of type " + p.type + " has no selectChoices.");
            }
        }

        // The default must be a JSON object with exactly one of user or group set to a non-blank
        // string, and a JSON null counts as absent; e.g. {"user":"a"} passes, while
        // {"user":"a","group":"b"} and {"group":5} fail.
        if (p.type == ParamDesc.Type.USER_OR_GROUP && p.defaultValue != null) {
            // Any RuntimeException raised while converting or reading the default is reported as
            // the object-required message instead of propagating.
            try {
                JsonObject value = JSON.toJsonObject(p.defaultValue);
                JsonElement user = value.get("user");
                JsonElement group = value.get("group");
                boolean hasUser = user != null && !user.isJsonNull();
                boolean hasGroup = group != null && !group.isJsonNull();
                JsonElement identity = hasUser ? user : group;
                // When neither key is set, hasUser == hasGroup is true and short-circuits the
                // condition before identity, which is then null, is dereferenced.
                if (hasUser == hasGroup || !identity.isJsonPrimitive() || !identity.getAsJsonPrimitive().isString() || StringUtils.isBlank(identity.getAsString())) {
                    withFatal("Param '" + p.name + "' of type USER_OR_GROUP requires a default with exactly one non-empty user or group.");
                }
            } catch (RuntimeException e) {
                withFatal("Param '" + p.name + "' of type USER_OR_GROUP requires an object as its default.");
            }
        }

        if (p.type == ParamDesc.Type.OBJECT_LIST && (p.subParams == null || p.subParams.isEmpty())) {
            withFatal("Param '" + p.name + "' of type OBJECT_LIST requires a non-empty field subParams.");
        }

        // Stuff that is simply, not ideal.
        if (StringUtils.isBlank(p.label)) {
            withWarning("Param '" + p.name + "' has no label.");
        }
        // Inverted bounds, e.g. minD 10 with maxD 1, only warn; equal bounds pass, and a single
        // bound is never compared.
        if (p.type == ParamDesc.Type.DOUBLE && p.minD != null && p.maxD != null && p.minD > p.maxD) {
            withWarning("minD > maxD for parameter '" + p.name + "'.");
        }
        // Bounds declared on a param of another type are reported as a warning and are not
        // enforced.
        if (p.type != ParamDesc.Type.DOUBLE && (p.minD != null || p.maxD != null)) {
            withWarning("Param '" + p.name + "' is not a DOUBLE and define minD/maxD.");
        }

        if (p.type == ParamDesc.Type.INT && p.minI != null && p.maxI != null && p.minI > p.maxI) {
            withWarning("minI > maxI for parameter '" + p.name + "'.");
        }
        if (p.type != ParamDesc.Type.INT && (p.minI != null || p.maxI != null)) {
            withWarning("Param '" + p.name + "' is not a INT and define minI/maxI.");
        }

        // CREDENTIAL_REQUEST is always fatal among plugin-level params. Elsewhere it needs
        // settings with a type, and OAUTH2 also needs both endpoints, each reported separately;
        // other credential types need nothing more here.
        if (p.type == ParamDesc.Type.CREDENTIAL_REQUEST && isPluginParam) {
            withFatal("Params of type CREDENTIAL_REQUEST are not allowed in 'pluginParams' (param '" + p.name + "')");
        } else if (p.type == ParamDesc.Type.CREDENTIAL_REQUEST) {
            if (p.credentialRequestSettings == null) {
                withFatal("Param '" + p.name + "' of type CREDENTIAL_REQUEST requires a 'credentialRequestSettings' object");
            } else if (p.credentialRequestSettings.type == null) {
                withFatal("Param '" + p.name + "' of type CREDENTIAL_REQUEST requires a 'type' field in its 'credentialRequestSettings' object");
            } else if (p.credentialRequestSettings.type == ParamDesc.CredentialRequestType.OAUTH2) {
                if (StringUtils.isBlank(p.credentialRequestSettings.authorizationEndpoint)) {
                    withFatal("Param '" + p.name + "' of type CREDENTIAL_REQUEST requires an 'authorizationEndpoint' field in its 'credentialRequestSettings' object");
                }
                if (StringUtils.isBlank(p.credentialRequestSettings.tokenEndpoint)) {
                    withFatal("Param '" + p.name + "' of type CREDENTIAL_REQUEST requires a 'tokenEndpoint' field in its 'credentialRequestSettings' object");
                }
            }
        }
    }

    /**
     * A blank reference counts as not a path, so it falls through to the caller's required-field
     * check.
     */
    private boolean isJSONPath(String paramName) {
        if (StringUtils.isBlank(paramName)) {
            return false;
        }
        return paramName.contains("[") || paramName.contains("]") || paramName.contains(".");
    }

    /**
     * Both helpers use the same code and differ only in severity.
     */
    protected void withFatal(String msg) {
        messages.withFatal(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_DEFINITION, "[" + componentId + "] " + msg);
    }

    protected void withWarning(String msg) {
        messages.withWarning(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_DEFINITION, "[" + componentId + "] " + msg);
    }
}
