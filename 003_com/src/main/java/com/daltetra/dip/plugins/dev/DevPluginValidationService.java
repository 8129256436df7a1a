/*
 * Checks a plugin's source files, given as a map from slash-separated path to file text, and
 * gathers fatal errors and warnings into one InfoMessages. validatePluginFiles splits each path
 * and passes it to validatePluginFileContent. That method sends plugin.json to validatePluginDesc,
 * and sends a three-segment component descriptor to the injected service whose folder name and
 * file prefix match it. Component text is parsed into that service's descriptor class before the
 * service validates it. A parse failure becomes one fatal message through invalidJson, and files
 * that match no rule add nothing.
 */
package com.daltetra.dip.plugins.dev;

import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.cluster.PythonPluginClustersService;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomJavaPolicyHooksService;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.datasets.fs.plugin.CustomJavaFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.CustomPythonFSProvidersService;
import com.daltetra.dip.export.CustomJavaExportersService;
import com.daltetra.dip.export.CustomPythonExportersService;
import com.daltetra.dip.formats.custom.CustomJavaFormatsService;
import com.daltetra.dip.formats.custom.CustomPythonFormatsService;
import com.daltetra.dip.metrics.checks.CustomPythonChecksService;
import com.daltetra.dip.metrics.probes.CustomPythonProbesService;
import com.daltetra.dip.metrics.probes.CustomSQLProbesService;
import com.daltetra.dip.plugins.CustomJavaDatasetsService;
import com.daltetra.dip.plugins.CustomPythonDatasetsService;
import com.daltetra.dip.plugins.IPluginsRegistryService.PluginCodes;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.scheduler.runnables.CustomJavaRunnablesService;
import com.daltetra.dip.scheduler.runnables.CustomPythonRunnablesService;
import com.daltetra.dip.scheduler.steps.PythonPluginStepsService;
import com.daltetra.dip.scheduler.triggers.PythonPluginTriggersService;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorsService;
import com.daltetra.dip.sql.CustomJavaDialectsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.plugins.CustomWebAppsService;
import com.google.gson.stream.MalformedJsonException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DevPluginValidationService {
    /**
     * Every service field here must also be listed in getServices; otherwise files in its folder
     * match no rule and produce no messages.
     */
    @Autowired
    private CustomCodeRecipesService customCodeRecipesService;
    @Autowired
    private CustomFieldsService customFieldsService;
    @Autowired
    private CustomJavaDatasetsService customJavaDatasetsService;
    @Autowired
    private CustomJavaDialectsService customJavaDialectsService;
    @Autowired
    private CustomJavaExportersService customJavaExportersService;
    @Autowired
    private CustomJavaFormatsService customJavaFormatsService;
    @Autowired
    private CustomJavaFSProvidersService customJavaFSProvidersService;
    @Autowired
    private CustomJavaRunnablesService customJavaRunnablesService;
    @Autowired
    private CustomJavaPolicyHooksService customJavaPolicyHooksService;
    @Autowired
    private CustomJythonProcessorsService customJythonProcessorsService;
    @Autowired
    private CustomPythonChecksService customPythonChecksService;
    @Autowired
    private CustomPythonDatasetsService customPythonDatasetsService;
    @Autowired
    private CustomPythonExportersService customPythonExportersService;
    @Autowired
    private CustomPythonFormatsService customPythonFormatsService;
    @Autowired
    private CustomPythonFSProvidersService customPythonFSProvidersService;
    @Autowired
    private CustomPythonProbesService customPythonProbesService;
    @Autowired
    private CustomPythonRunnablesService customPythonRunnablesService;
    @Autowired
    private PythonPluginClustersService pythonPluginClustersService;
    @Autowired
    private PythonPluginStepsService pythonPluginStepsService;
    @Autowired
    private PythonPluginTriggersService pythonPluginTriggersService;
    @Autowired
    private CustomSQLProbesService customSQLProbesService;
    @Autowired
    private CustomWebAppsService customWebAppsService;
    @Autowired
    private PluginParameterSetsService pluginParameterSetsService;
    @Autowired
    private CustomPythonPredictionAlgoService customPythonPredictionAlgoService;

    /**
     * Messages from all files are merged into one result, and an empty map gives an empty result.
     * A path such as "folder/comp/file.json" splits into the three chunks "folder", "comp" and
     * "file.json".
     */
    public InfoMessages validatePluginFiles(String pluginId, Map<String, String> fileMap) {
        InfoMessages messages = new InfoMessages();

        for (Entry<String, String> e : fileMap.entrySet()) {
            try {
                String path = e.getKey();
                String[] chunks = path.split("/");

                String data = e.getValue();
                messages.mergeFrom(validatePluginFileContent(chunks, pluginId, data));
            } catch (Exception ex) {
                logger.error("Failed to validate plugin", ex);
                messages.withFatal(PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_DEFINITION, "Failed to validate plugin: " + ExceptionUtils.getMessageWithCauses(ex));
            }
        }

        return messages;
    }

    /**
     * Only the first segment is tested for plugin.json, so the plugin descriptor is recognized
     * whatever follows it. Any other path must have exactly three segments: folder name, component
     * id, then the service prefix plus ".json". Services are tried in getServices order and the
     * first match wins; deeper, shallower or unmatched paths return an empty result.
     */
    public InfoMessages validatePluginFileContent(String[] chunks, String pluginId, String data) {
        if ("plugin.json".equals(chunks[0])) {
            return validatePluginDesc(data, pluginId);
        } else if (chunks.length == 3) {
            for (AbstractElementService<?, ?> service : getServices()) {
                if (chunks[0].equals(service.getFolderName()) && chunks[2].equals(service.getPrefix() + ".json")) {
                    return validateDesc(data, chunks[1], service);
                }
            }
        }
        return new InfoMessages();
    }

    /**
     * Returns only the JSON error if the text does not parse. Otherwise fatal errors come from the
     * id and params checks, and the meta checks add warnings only.
     */
    public InfoMessages validatePluginDesc(String data, String pluginId) {
        PluginDesc desc;
        try {
            desc = JSON.parse(data, PluginDesc.class);
        } catch (Exception e) {
            return invalidJson(e);
        }

        InfoMessages messages = new InfoMessages();

        // A blank or mismatched id returns at once, so no param or meta checks run for that file.
        if (StringUtils.isBlank(desc.id)) {
            messages.withFatal(PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION, "Missing plugin id");
            return messages;
        }

        if (!pluginId.equals(desc.id)) {
            String msg = String.format("Mismatch with 'id' field in plugin.json: '%s' instead of expected '%s'", desc.id, pluginId);
            messages.withFatal(PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION, msg);
            return messages;
        }

        // A missing params list is accepted. Each param reports at most one problem, tested in the
        // order null, blank name, then missing type.
        if (desc.params != null) {
            for (ParamDesc p : desc.params) {
                if (p == null) {
                    messages.withFatal(PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION, "Null param in plugin.json, make sure there is no trailing comma");
                } else if (StringUtils.isBlank(p.name)) {
                    messages.withFatal(PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION, "Unnamed param in plugin.json");
                } else if (p.type == null) {
                    messages.withFatal(PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION, "param without a type in plugin.json");
                }
            }
        }

        // Without meta, this one warning is all that is added; label, description, author and tags
        // are not checked.
        if (desc.meta == null) {
            messages.withWarning(PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION, "No \"meta\" field in plugin.json");
        } else {
            if (StringUtils.isBlank(desc.meta.label)) {
                messages.withWarning(PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION, "Plugin has no label");
            }
            if (StringUtils.isBlank(desc.meta.description)) {
                messages.withWarning(PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION, "Plugin has no description");
            }
            if (StringUtils.isBlank(desc.meta.author)) {
                messages.withWarning(PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION, "Plugin has no \"author\" field");
            }

            // Example: tags ["ML", "ml", " ", null] track "ml" once, then warn "Duplicate tag:
            // ml", "Empty tag" and the null-tag message. Locale.ROOT keeps the lowercasing the
            // same whatever the default locale is.
            if (desc.meta.tags != null) {
                List<String> lowercasedUsedNames = new ArrayList<>(desc.meta.tags.size());
                // Duplicates are found by case-insensitive match against earlier accepted tags.
                // Null or blank tags are reported and not tracked.
                for (String tag : desc.meta.tags) {
                    if (tag == null) {
                        messages.withWarning(PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION, "Null tag, make sure there is no trailing comma");
                    } else if (StringUtils.isBlank(tag)) {
                        messages.withWarning(PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION, "Empty tag");
                    } else if (lowercasedUsedNames.contains(tag.toLowerCase(Locale.ROOT))) {
                        messages.withWarning(PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION, "Duplicate tag: " + tag);
                    } else {
                        lowercasedUsedNames.add(tag.toLowerCase(Locale.ROOT));
                    }
                }
            }
        }

        return messages;
    }

    /**
     * Binding Desc ties the parsed object's type to the parameter type of the service's validate.
     * Parse errors return before the service sees anything; componentId is the middle path
     * segment.
     */
    private <Desc> InfoMessages validateDesc(String data, String componentId, AbstractElementService<Desc, ?> service) {
        Desc desc;
        try {
            desc = JSON.parse(data, service.getDescClass());
        } catch (Exception e) {
            return invalidJson(e);
        }
        // The service's own result is returned as it is; no plugin.json checks are added for
        // component files.
        return service.validate(componentId, desc);
    }

    /**
     * Logs the error and builds a single fatal message. If the cause is Gson's
     * MalformedJsonException, the message is built from that cause and its causes rather than from
     * the wrapping exception.
     */
    private InfoMessages invalidJson(Exception e) {
        logger.error(e);
        InfoMessages messages = new InfoMessages();
        if (e.getCause() instanceof MalformedJsonException) {
            e = (MalformedJsonException) e.getCause();
        }
        messages.withFatal(PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_DEFINITION, ExceptionUtils.getMessageWithCauses(e));
        return messages;
    }

    /**
     * Builds a new array of the 24 injected services on each call. Its order decides which service
     * handles a path when two share a folder name and prefix.
     */
    private AbstractElementService<?, ?>[] getServices() {
        AbstractElementService<?, ?>[] services = {
                customCodeRecipesService,
                customFieldsService,
                customJavaDatasetsService,
                customJavaDialectsService,
                customJavaExportersService,
                customJavaFormatsService,
                customJavaFSProvidersService,
                customJavaRunnablesService,
                customJavaPolicyHooksService,
                customJythonProcessorsService,
                customPythonChecksService,
                customPythonDatasetsService,
                customPythonExportersService,
                customPythonFormatsService,
                customPythonFSProvidersService,
                customPythonProbesService,
                customPythonRunnablesService,
                pythonPluginClustersService,
                pythonPluginStepsService,
                pythonPluginTriggersService,
                customSQLProbesService,
                customWebAppsService,
                pluginParameterSetsService,
                customPythonPredictionAlgoService
        };

        return services;
    }

    /**
     * Shared static logger used by validatePluginFiles and invalidJson.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.plugins.validation");
}
