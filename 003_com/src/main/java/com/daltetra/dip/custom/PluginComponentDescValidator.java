/*
 * Checks a plugin component's descriptor and collects fatal errors and warnings instead of
 * throwing. Subclasses implement validate() and call the shared helpers for metadata and parameter
 * lists. Every finding goes into the one messages object that the instance owns, and each finding
 * is prefixed with the component id. Parameter checks make two passes over the list: the first
 * indexes the parameters by name, and the second validates each one against that index so that
 * cross-references can be resolved.
 */
package com.daltetra.dip.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Each instance accumulates findings for one component id, and nothing here clears them, so
 * repeated calls add to the same messages.
 */
public abstract class PluginComponentDescValidator {

    protected String componentId;
    protected InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();

    public PluginComponentDescValidator(String componentId) {
        this.componentId = componentId;
    }

    public abstract InfoMessage.InfoMessages validate();

    /**
     * When meta is null only the "fill metadata" warning is emitted, and the label check runs only
     * on non-null metadata.
     */
    protected void genericValidateMeta(DkuComponentMetadata meta) {
        if (meta == null) {
            withWarning("It it advised to fill metadata for display purposes");
        } else if (StringUtils.isBlank(meta.label)) {
            withWarning("No human-readable label");
        } 
    }

    protected void genericValidateParams(List<? extends ParamDesc> params, String componentType) {
        this.genericValidateParams(params, componentType, false);
    }

    /**
     * The name map is built before any validation so a parameter can refer to another declared
     * before or after it. For duplicate names the later entry overwrites the earlier one in the
     * map.
     */
    protected void genericValidateParams(List<? extends ParamDesc> params, String componentType, boolean arePluginParams) {
        List<String> usedNames = new ArrayList<String>(params.size());
        Map<String, ParamDesc> paramsByName = new HashMap<String, ParamDesc>();
        for (ParamDesc p : params) {
            // Null or blank-named parameters are left out of the map, so references to them are
            // reported as not existing.
            if (p != null && StringUtils.isNotBlank(p.name)) {
                paramsByName.put(p.name, p);
            }
        }
        for (ParamDesc p : params) {
            if (p == null) {
                withFatal("Null param, make sure there is no trailing comma");
                continue;
            }
            // Only non-blank names are checked for duplicates, so several blank-named entries,
            // such as separators, can coexist.
            if (StringUtils.isNotBlank(p.name)) {
                if (usedNames.contains(p.name)) {
                    withFatal("Duplicate param name: " + p.name);
                    // A duplicate is reported once and never validated, so only its first
                    // occurrence gets the detailed checks.
                    continue;
                }
            }
            // Blank and null names are also recorded here. That is harmless because they are never
            // looked up in the duplicate check.
            usedNames.add(p.name);
            validateParam(p, paramsByName, componentType, arePluginParams);
        }
    }

    protected void validateParam(ParamDesc p, Map<String, ParamDesc> paramsByName, String componentType, boolean isPluginParam) {
        // SEPARATOR is the only type allowed without a name. Returning early keeps the remaining
        // checks from reporting on an entry that is already fatal.
        if (StringUtils.isBlank(p.name) && p.type != ParamDesc.Type.SEPARATOR) {
            withFatal("Params must have names");
            return;
        }
        // A null type usually means the type value could not be mapped to the enum. Later checks
        // compare against type and would be meaningless without it.
        if (p.type == null) {
            withFatal("Param '" + p.name + "' has an invalid type field.");
            return;
        }
        
        // References that look like JSON paths are not resolved against sibling names. For
        // example, "a.b" contains '.', so it skips all three lookups.
        if ((p.type == ParamDesc.Type.DATASET_COLUMN || p.type == ParamDesc.Type.DATASET_COLUMNS) && !isJSONPath(p.datasetParamName)) {
            if (StringUtils.isBlank(p.datasetParamName)) {
                // The "check" and "probe" component types may leave datasetParamName unset. Every
                // other type must name a DATASET parameter.
                if (!Sets.newHashSet("check", "probe").contains(componentType)) {
                    withFatal("Param '" + p.name + "' of type COLUMN(S) requires a field datasetParamName.");
                }
            } else if (!paramsByName.containsKey(p.datasetParamName)) {
                withFatal("datasetParamName specified for '" + p.name + "', '" + p.datasetParamName + "', does not exist in the param list");
            } else if (paramsByName.get(p.datasetParamName).type != ParamDesc.Type.DATASET) {
                withFatal("datasetParamName specified for '" + p.name + "', '" + p.datasetParamName + "', is not of type DATASET");
            }
        }
        
        // The same resolve-then-type-check order is used here: missing field, then unknown name,
        // then wrong referenced type. Only the first failure is reported.
        if (p.type == ParamDesc.Type.API_SERVICE_VERSION && !isJSONPath(p.apiServiceParamName)) {
            if (StringUtils.isBlank(p.apiServiceParamName)) {
                withFatal("Param '" + p.name + "' of type API_SERVICE_VERSION requires a field apiServiceParamName.");
            } else if (!paramsByName.containsKey(p.apiServiceParamName)) {
                withFatal("apiServiceParamName specified for '" + p.name + "', '" + p.apiServiceParamName + "', does not exist in the param list");
            } else if (paramsByName.get(p.apiServiceParamName).type != ParamDesc.Type.API_SERVICE) {
                withFatal("apiServiceParamName specified for '" + p.name + "', '" + p.apiServiceParamName + "', is not of type API_SERVICE");
            }
        }
        
        if (p.type == ParamDesc.Type.ML_TASK && !isJSONPath(p.visualAnalysisParamName)) {
            if (StringUtils.isBlank(p.visualAnalysisParamName)) {
                withFatal("Param '" + p.name + "' of type ML_TASK requires a field visualAnalysisParamName.");
            } else if (!paramsByName.containsKey(p.visualAnalysisParamName)) {
                withFatal("visualAnalysisParamName specified for '" + p.name + "', '" + p.visualAnalysisParamName + "', does not exist in the param list");
            } else if (paramsByName.get(p.visualAnalysisParamName).type != ParamDesc.Type.VISUAL_ANALYSIS) {
                withFatal("visualAnalysisParamName specified for '" + p.name + "', '" + p.visualAnalysisParamName + "', is not of type VISUAL_ANALYSIS");
            }
        }
        
        // Only the presence of parameterSetId is checked. Its value is not resolved.
        if ((p.type == ParamDesc.Type.PRESET || p.type == ParamDesc.Type.PRESETS) && StringUtils.isBlank(p.parameterSetId)) {
            withFatal("Param '" + p.name + "' of type PRESET(S) requires a field parameterSetId.");
        }
        if ((p.type == ParamDesc.Type.SELECT || p.type == ParamDesc.Type.MULTISELECT)) {
            // When choices are provided by Python at runtime, the static choice list is not
            // required.
            if (!p.getChoicesFromPython) {
                if (p.selectChoices == null || p.selectChoices.size() == 0) {
                    withFatal("Param '" + p.name + "' of type " + p.type + " has no selectChoices.");
                } else {
                    for (ParamDesc.SelectChoice c : p.selectChoices) {
                        // A null entry gets its own message and skips the value/label check, which
                        // would otherwise dereference it.
                        if (c == null) {
                            withFatal("Param '" + p.name + "' has an empty choice, make sure there is no trailing comma.");
                            continue;
                        } else if (StringUtils.isBlank(c.value) || StringUtils.isBlank(c.label)) {
                            withFatal("Select choice of param '" + p.name + "' are invalid. They should be of the form {\"value\": 1, \"label\": \"one\"}.");
                        }
                    }
                }
            }
        }
        if (p.type == ParamDesc.Type.OBJECT_LIST && (p.subParams == null || p.subParams.isEmpty())) {
            withFatal("Param '" + p.name + "' of type OBJECT_LIST requires a non-empty field subParams.");
        }
        // This label warning also applies to separators and to parameters that already produced
        // fatal errors above.
        if (StringUtils.isBlank(p.label)) {
            withWarning("Param '" + p.name + "' has no label.");
        }
        
        // Inverted bounds only warn. For example, minD=5 and maxD=1 yields "minD > maxD". Both
        // bounds must be non-null before they are compared.
        if (p.type == ParamDesc.Type.DOUBLE && p.minD != null && p.maxD != null && p.minD > p.maxD) {
            withWarning("minD > maxD for parameter '" + p.name + "'.");
        }
        // Setting bounds on the wrong type is a separate warning. An INT with minD set warns here
        // even though its own minI/maxI checks pass.
        if (p.type != ParamDesc.Type.DOUBLE && (p.minD != null || p.maxD != null)) {
            withWarning("Param '" + p.name + "' is not a DOUBLE and define minD/maxD.");
        }
        
        if (p.type == ParamDesc.Type.INT && p.minI != null && p.maxI != null && p.minI > p.maxI) {
            withWarning("minI > maxI for parameter '" + p.name + "'.");
        }
        if (p.type != ParamDesc.Type.INT && (p.minI != null || p.maxI != null)) {
            withWarning("Param '" + p.name + "' is not a INT and define minI/maxI.");
        }
        
        // Credential requests are rejected outright in plugin-level params, before their settings
        // are looked at.
        if (p.type == ParamDesc.Type.CREDENTIAL_REQUEST && isPluginParam) {
            withFatal("Params of type CREDENTIAL_REQUEST are not allowed in 'pluginParams' (param '" + p.name + "')");
        } else if (p.type == ParamDesc.Type.CREDENTIAL_REQUEST) {
            // Settings are checked in order, and the chain stops at the first missing object or
            // type.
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
     * A name counts as a path if it contains '[', ']' or '.'. Blank names are never paths, so they
     * fall through to the "requires a field" errors.
     */
    private boolean isJSONPath(String paramName) {
        if (StringUtils.isBlank(paramName)) {
            return false;
        }
        return paramName.contains("[") || paramName.contains("]") || paramName.contains(".");
    }

    /**
     * Warnings and fatals share this error code and differ only in severity. Each message becomes,
     * for instance, "[<componentId>] Params must have names".
     */
    protected void withFatal(String msg) {
        this.messages.withFatal(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_DEFINITION, "[" + componentId + "] " + msg);
    }

    protected void withWarning(String msg) {
        this.messages.withWarning(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_DEFINITION, "[" + componentId + "] " + msg);
    }

}
