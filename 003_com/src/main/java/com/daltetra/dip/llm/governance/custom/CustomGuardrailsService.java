/*
 * Loads and validates guardrail components that plugins contribute, as one kind of element handled
 * by the shared element service base class. load parses each element's descriptor JSON and stamps
 * it with a type id built from the plugin and element ids. It then wraps it in a
 * LoadedCustomGuardrail and registers it with GuardrailsRegistry through a CustomGuardrailMeta
 * before returning it. validate checks a descriptor's params and meta, and getPythonLibFolder maps
 * an already loaded element type back to its owning plugin's Python library folder.
 */
package com.daltetra.dip.llm.governance.custom;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.llm.governance.GuardrailsRegistry;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class CustomGuardrailsService extends AbstractElementService<CustomGuardrailDesc, LoadedCustomGuardrail> {
    @Override
    public String getFolderName() {
        return "python-guardrails";
    }

    @Override
    public String getPrefix() {
        return "guardrail";
    }

    @Override
    protected String getCodeExtension(LoadedCustomGuardrail desc) {
        return "";
    }

    @Override
    public Class<CustomGuardrailDesc> getDescClass() {
        return CustomGuardrailDesc.class;
    }

    @Override
    public Class<LoadedCustomGuardrail> getLoadedDescClass() {
        return LoadedCustomGuardrail.class;
    }

    @Override
    protected void removeElement(LoadedCustomGuardrail desc) {
    }

    /**
     * Builds the type id from both ids, e.g. plugin "p1" and element "check" give
     * "guardrail_p1_check"; load then stores it as desc.id.
     */
    @Override
    protected String makeType(String pluginId, String elementId) {
        return "guardrail_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedCustomGuardrail load(String elementType, String pluginId, String elementId, File file) throws IOException {
        CustomGuardrailDesc desc = JSON.parseFile(file, CustomGuardrailDesc.class);
        // Overwrites whatever id the JSON file held with the computed type, so the descriptor
        // carries the same id the loaded element reports.
        desc.id = elementType;

        LoadedCustomGuardrail loaded = new LoadedCustomGuardrail(elementType, pluginId, elementId, desc);

        CustomGuardrailMeta stepMeta = new CustomGuardrailMeta(loaded);
        // Registration is a side effect of loading, so the guardrail is in the registry before the
        // base class receives the loaded element.
        GuardrailsRegistry.register(stepMeta);

        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomGuardrailDesc desc) {
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // Params are optional and are checked against this service's prefix only when
                // present, while meta is always validated.
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomGuardrailsService.this.getPrefix());
                }

                genericValidateMeta(desc.meta);

                return messages;
            }
        }.validate();
    }

    public String getPythonLibFolder(String elementType) {
        // Unknown types fail with a coded not-installed error instead of reaching the plugin
        // lookup with a null element.
        if (!loadedDescs.containsKey(elementType)) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED,
                    "Element " + elementType + " not found.");
        }
        LoadedCustomGuardrail loadedDesc = loadedDescs.get(elementType);
        File libDir = pluginsService.getPluginPythonlibFolder(loadedDesc.getOwnerPluginId());

        return libDir.getAbsolutePath();
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.llm.guardrails.custom");
}
