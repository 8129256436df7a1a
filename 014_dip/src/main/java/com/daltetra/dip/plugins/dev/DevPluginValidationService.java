/*
 * Checks the JSON descriptor files of a plugin under development and collects the problems it
 * finds as fatal or warning messages in InfoMessages. validatePluginFiles walks a map from paths
 * relative to the plugin root to file contents. It splits each path on "/" and passes it to
 * validatePluginFileContent. That method sends plugin.json to validatePluginDesc, and sends
 * three-segment paths of the form folder/componentId/prefix.json to the first injected element
 * service whose folder name and prefix match. Component descriptors are parsed into that service's
 * descriptor class and checked by the service itself, while plugin.json checks (id, parameters and
 * their defaults, meta fields and tags) are done here. Files that match neither rule add no
 * messages.
 */
package com.daltetra.dip.plugins.dev;

import static com.daltetra.dip.plugins.IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_DEFINITION;
import static com.daltetra.dip.plugins.IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION;

import com.daltetra.dip.agents.blocks.custom.CustomBlocksGraphBlocksService;
import com.daltetra.dip.agents.tools.custom.CustomAgentToolsService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPreprocessorService;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.cluster.PythonPluginClustersService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomJavaPolicyHooksService;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.datasets.fs.plugin.CustomJavaFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.CustomPythonFSProvidersService;
import com.daltetra.dip.datasets.sample.SampleDatasetsService;
import com.daltetra.dip.export.CustomJavaExportersService;
import com.daltetra.dip.export.CustomPythonExportersService;
import com.daltetra.dip.formats.custom.CustomJavaFormatsService;
import com.daltetra.dip.formats.custom.CustomPythonFormatsService;
import com.daltetra.dip.llm.governance.custom.CustomGuardrailsService;
import com.daltetra.dip.metrics.checks.CustomPythonChecksService;
import com.daltetra.dip.metrics.probes.CustomPythonProbesService;
import com.daltetra.dip.metrics.probes.CustomSQLProbesService;
import com.daltetra.dip.plugins.CustomJavaDatasetsService;
import com.daltetra.dip.plugins.CustomPythonDatasetsService;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.savedmodels.agents.CustomAgentsService;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.MalformedJsonException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose injected element services are read only through getServices, where they decide
 * which component descriptors get validated and by whom.
 */
@Service
public class DevPluginValidationService {

    /**
     * Each service field below is listed in getServices; a field not placed in that array would
     * never be used for routing.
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

    @Autowired
    private CustomPythonPreprocessorService customPythonPreprocessorService;

    @Autowired
    private SampleDatasetsService sampleDatasetsService;

    @Autowired
    private CustomAgentsService customAgentsService;

    @Autowired
    private CustomAgentToolsService customAgentToolsService;

    @Autowired
    private CustomBlocksGraphBlocksService customBlocksGraphBlocksService;

    @Autowired
    private CustomGuardrailsService customGuardrailsService;

    /**
     * Merges the messages of every file into one InfoMessages. An exception while validating one
     * file is logged and turned into a fatal message, and the loop moves on, so one broken file
     * does not hide problems in the others.
     */
    public InfoMessages validatePluginFiles(String pluginId, Map<String, String> fileMap) {
        InfoMessages messages = new InfoMessages();
        for (Map.Entry<String, String> e : fileMap.entrySet()) {
            try {
                String path = e.getKey(); // path from the plugin root folder
                // For example "a/b/c.json" splits into three chunks, the only shape
                // validatePluginFileContent routes to a component service.
                String[] chunks = path.split("/");
                String data = e.getValue();
                messages.mergeFrom(validatePluginFileContent(chunks, pluginId, data));
            } catch (Exception ex) {
                logger.error("Failed to validate plugin", ex);
                messages.withFatal(ERR_PLUGIN_DEV_INVALID_COMPONENT_DEFINITION, "Failed to validate plugin: " + ExceptionUtils.getMessageWithCauses(ex));
            }
        }
        return messages;
    }

    public InfoMessages validatePluginFileContent(String[] chunks, String pluginId, String data) {
        // The root descriptor is recognised by its first path segment alone.
        if ("plugin.json".equals(chunks[0])) {
            return validatePluginDesc(data, pluginId);
        } else if (chunks.length == 3) {
            // Services are tried in getServices order and the first match wins. The middle segment
            // becomes the component id, so with folder name F and prefix P, "F/my-comp/P.json" is
            // validated as component "my-comp".
            for (AbstractElementService<?, ?> service : getServices()) {
                if (chunks[0].equals(service.getFolderName()) && chunks[2].equals(service.getPrefix() + ".json")) {
                    return validateDesc(data, chunks[1], pluginId, service);
                }
            }
        }
        // Any other file, including a descriptor at a different depth, yields an empty result.
        return new InfoMessages();
    }

    /**
     * A parse failure returns at once. A blank id, or an id that differs from pluginId (exact,
     * case-sensitive comparison), is fatal and stops all later checks. Otherwise parameter checks
     * run first, then meta checks.
     */
    public InfoMessages validatePluginDesc(String data, String pluginId) {
        PluginDesc desc;
        try {
            desc = JSON.parse(data, PluginDesc.class);
        } catch (Exception e) {
            return invalidJson(e);
        }

        InfoMessages messages = new InfoMessages();
        if (StringUtils.isBlank(desc.id)) {
            messages.withFatal(ERR_PLUGIN_DEV_INVALID_DEFINITION, "Missing plugin id");
            return messages;
        }

        if (!pluginId.equals(desc.id)) {
            String msg = String.format("Mismatch with 'id' field in plugin.json: '%s' instead of expected '%s'", desc.id, pluginId);
            messages.withFatal(ERR_PLUGIN_DEV_INVALID_DEFINITION, msg);
            return messages;
        }

        // Each parameter contributes at most one message, produced by validateParameter; a missing
        // params list skips this step.
        if (desc.params != null) {
            desc.params
                    .stream()
                    .flatMap(this::validateParameter)
                    .forEach(messages::addMessage);
        }

        // Every meta problem is only a warning, so a plugin lacking label, description or author
        // still has no fatal message from this part.
        if (desc.meta == null) {
            messages.withWarning(ERR_PLUGIN_DEV_INVALID_DEFINITION, "No \"meta\" field in plugin.json");
        } else {
            if (StringUtils.isBlank(desc.meta.label)) {
                messages.withWarning(ERR_PLUGIN_DEV_INVALID_DEFINITION, "Plugin has no label");
            }

            if (StringUtils.isBlank(desc.meta.description)) {
                messages.withWarning(ERR_PLUGIN_DEV_INVALID_DEFINITION, "Plugin has no description");
            }

            if (StringUtils.isBlank(desc.meta.author)) {
                messages.withWarning(ERR_PLUGIN_DEV_INVALID_DEFINITION, "Plugin has no \"author\" field");
            }

            if (desc.meta.tags != null) {
                // Duplicates are found case-insensitively, lowercasing with Locale.ROOT so the
                // outcome does not depend on the default locale. For example, tags ["ML", "ml"]
                // give "Duplicate tag: ml" for the second. Blank tags are not recorded, so two
                // empty tags each get an "Empty tag" warning.
                List<String> lowercasedUsedNames = new ArrayList<>(desc.meta.tags.size());
                for (String tag : desc.meta.tags) {
                    if (tag == null) {
                        messages.withWarning(ERR_PLUGIN_DEV_INVALID_DEFINITION, "Null tag, make sure there is no trailing comma");
                    } else  if (StringUtils.isBlank(tag)) {
                        messages.withWarning(ERR_PLUGIN_DEV_INVALID_DEFINITION, "Empty tag");
                    } else if (lowercasedUsedNames.contains(tag.toLowerCase(Locale.ROOT))) {
                        messages.withWarning(ERR_PLUGIN_DEV_INVALID_DEFINITION, "Duplicate tag: " + tag);
                    } else {
                        lowercasedUsedNames.add(tag.toLowerCase(Locale.ROOT));
                    }
                }
            }
        }

        return messages;
    }

    /**
     * The type parameter ties the parsed object to the service's descriptor class, so
     * service.validate receives the type it expects. A parse failure becomes one fatal message and
     * never reaches the service.
     */
    private <Desc> InfoMessages validateDesc(String data, String componentId, String pluginId, AbstractElementService<Desc, ?> service) {
        Desc desc;
        try {
            desc = JSON.parse(data, service.getDescClass());
        } catch (Exception e) {
            return invalidJson(e);
        }

        return service.validate(componentId, pluginId, desc);
    }

    /**
     * Returns a stream of zero or one message so it fits the flatMap in validatePluginDesc. Checks
     * run in a fixed order and stop at the first problem. A name with the reserved "__" prefix
     * only warns, but it also ends the checks, so that parameter's type and default are not
     * examined.
     */
    private Stream<InfoMessage> validateParameter(@Nullable ParamDesc paramDesc) {

        if (paramDesc == null) {
            return Stream.of(InfoMessage.fatal(ERR_PLUGIN_DEV_INVALID_DEFINITION, "Null param in plugin.json, make sure there is no trailing comma"));
        }

        if (StringUtils.isBlank(paramDesc.name)) {
            return Stream.of(InfoMessage.fatal(ERR_PLUGIN_DEV_INVALID_DEFINITION, "Unnamed param in plugin.json"));
        }

        if (StringUtils.startsWith(paramDesc.name, "__")) {
            return Stream.of(InfoMessage.warningV(ERR_PLUGIN_DEV_INVALID_DEFINITION, "Parameter '%s' starts with reserved prefix __", paramDesc.name));
        }

        if (paramDesc.type == null) {
            return Stream.of(InfoMessage.fatal(ERR_PLUGIN_DEV_INVALID_DEFINITION, "param without a type in plugin.json" ));
        }

        // Types absent from the switch keep this true, so their default values are never checked.
        // clazzName only feeds the error message.
        boolean defaultValueValid = true;
        String clazzName = "";

        switch (paramDesc.type) {
        case BOOLEAN:
            defaultValueValid = tryCast(paramDesc.defaultValue, Boolean.class::cast, Boolean.class);
            clazzName = boolean.class.getSimpleName();
            break;
        case INT:
        case DOUBLE:
            // INT and DOUBLE both accept any Number, so a default of 1.5 on an INT parameter
            // passes, and a failure is reported against "double".
            defaultValueValid = tryCast(paramDesc.defaultValue, Number.class::cast, Number.class);
            clazzName = double.class.getSimpleName();
            break;
        case MAP:
        case USER_OR_GROUP:
            // Validity here means only that JSON.toJsonObject does not throw on the default; the
            // converted object is not kept.
            defaultValueValid = tryCast(paramDesc.defaultValue, JSON::toJsonObject, JsonObject.class);
            clazzName = JsonObject.class.getSimpleName();
            break;
        case DOUBLES:
        case STRINGS:
        case ARRAY:
        case OBJECT_LIST:
        case MULTISELECT:
        case KEY_VALUE_LIST:
            // All list-like types share one check: the default must convert through
            // JSON.toJsonArray without throwing.
            defaultValueValid = tryCast(paramDesc.defaultValue, JSON::toJsonArray, JsonArray.class);
            clazzName = JsonArray.class.getSimpleName();
            break;
        }

        if (!defaultValueValid) {
            return Stream.of(InfoMessage.fatalV(ERR_PLUGIN_DEV_INVALID_DEFINITION, "Parameter '%s' default value '%s' cannot be converted to type '%s'", paramDesc.name, paramDesc.defaultValue.toString(), clazzName));
        }

        return Stream.empty();
    }


    /**
     * The cast result is discarded; only whether applying castFunction throws matters. Class.cast
     * returns null for a null value without throwing, so a missing default counts as valid for
     * BOOLEAN, INT and DOUBLE. Each failure is also logged at error level with the value and the
     * target class name.
     */
    private <T> boolean tryCast(Object value, Function<Object, T> castFunction, Class<T> clazz) {
        try {
            castFunction.apply(value);
            return true;
        } catch (Exception e) {
            logger.errorV(e, "Plugin contains a default value \'%s\' that does not match the required type \'%s\'.", value, clazz.getName());
            return false;
        }
    }

    /**
     * Logs the exception and wraps it in a single fatal message. When the direct cause is a
     * MalformedJsonException, the text is built from that cause so it points at the JSON syntax
     * problem rather than the wrapper. Only one level of cause is unwrapped this way.
     */
    private InfoMessages invalidJson(Exception e) {
        logger.error(e);
        InfoMessages messages = new InfoMessages();
        Throwable ee = e;
        if (ee.getCause() instanceof MalformedJsonException) {
            ee = (MalformedJsonException) ee.getCause();
        }
        messages.withFatal(ERR_PLUGIN_DEV_INVALID_COMPONENT_DEFINITION, ExceptionUtils.getMessageWithCauses(ee));
        return messages;
    }

    /**
     * Builds a new array on each call from the injected fields. The order decides which service
     * wins if two share a folder name and prefix.
     */
    private AbstractElementService<?,?>[] getServices(){
        return new AbstractElementService[] {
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
                    customPythonPredictionAlgoService,
                    customPythonPreprocessorService,
                sampleDatasetsService,
                customAgentsService,
                customAgentToolsService,
                customBlocksGraphBlocksService,
                customGuardrailsService,
        };
    }

    /**
     * Shared static logger under the "dku.plugins.validation" name, used by validatePluginFiles,
     * tryCast and invalidJson.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.plugins.validation");
}
