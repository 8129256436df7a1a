/*
 * Handles Python LLM plugin components. Each descriptor file is parsed into a LoadedPythonLLM,
 * which is registered in CustomLLMTypesRegistry and deregistered when the element is removed. The
 * overrides supply the folder name, prefix, code extension, type naming and descriptor validation.
 */
package com.daltetra.dip.llm.custom;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class CustomPythonLLMsService extends CustomPythonElementService<CustomPythonLLMDesc, LoadedPythonLLM> {

    @Override
    public String getFolderName() {
        return "python-llms";
    }

    @Override
    public String getPrefix() {
        return "llm";
    }

    @Override
    protected String getCodeExtension(LoadedPythonLLM desc) {
        return ".py";
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For example, plugin p1 and element chat give the type llm_p1_chat.
        return "llm_" + pluginId + "_" + elementId;
    }

    @Override
    public Class<CustomPythonLLMDesc> getDescClass() {
        return CustomPythonLLMDesc.class;
    }

    @Override
    public Class<LoadedPythonLLM> getLoadedDescClass() {
        return LoadedPythonLLM.class;
    }

    @Override
    protected void removeElement(LoadedPythonLLM loaded) {
        CustomLLMTypesRegistry.deregister(loaded.getType());
    }

    @Override
    protected LoadedPythonLLM load(String elementType, String pluginId, String elementId, File file) throws IOException {
        // Registration happens during load, so the type can be resolved as soon as it is parsed. A
        // parse failure throws before anything is registered.
        LoadedPythonLLM loaded = new LoadedPythonLLM(elementType, pluginId, elementId, JSON.parseFile(file, CustomPythonLLMDesc.class));
        CustomLLMTypesRegistry.register(loaded, this);
        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomPythonLLMDesc desc) {
        // Params are checked only when present, using the llm prefix. Meta is always checked, and
        // the collected messages are returned.
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomPythonLLMsService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                return messages;
            }
        }.validate();
    }

}
