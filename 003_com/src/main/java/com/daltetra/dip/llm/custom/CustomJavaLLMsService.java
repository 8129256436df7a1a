/*
 * Spring service that parses Java LLM component descriptors from plugins' "java-llms" folders and
 * keeps CustomLLMTypesRegistry in step with them. Load registers each parsed element under its
 * type; removeElement deregisters it by that type. Validation checks the parameter definitions
 * against the "jllm" prefix and the component metadata.
 */
package com.daltetra.dip.llm.custom;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomJavaElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class CustomJavaLLMsService extends CustomJavaElementService<CustomJavaLLMDesc, LoadedJavaLLM> {

    @Override
    public String getFolderName() {
        return "java-llms";
    }

    @Override
    public String getPrefix() {
        return "jllm";
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For example, plugin "p1" with element "chat" gives the type "jllm_p1_chat", which is the
        // registry key.
        return "jllm_" + pluginId + "_" + elementId;
    }

    @Override
    public Class<CustomJavaLLMDesc> getDescClass() {
        return CustomJavaLLMDesc.class;
    }

    @Override
    public Class<LoadedJavaLLM> getLoadedDescClass() {
        return LoadedJavaLLM.class;
    }

    @Override
    protected void removeElement(LoadedJavaLLM loaded) {
        CustomLLMTypesRegistry.deregister(loaded.getType());
    }

    @Override
    protected LoadedJavaLLM load(String elementType, String pluginId, String elementId, File file) throws IOException {
        LoadedJavaLLM loaded = new LoadedJavaLLM(elementType, pluginId, elementId,
            JSON.parseFile(file, CustomJavaLLMDesc.class));
        // Registration happens right after parsing, so the type is resolvable by getClient. A
        // parse error throws IOException before anything is registered.
        CustomLLMTypesRegistry.register(loaded, this);
        return loaded;
    }

    @Override
    protected String getCodeExtension(LoadedJavaLLM desc) {
        return ".java";
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomJavaLLMDesc desc) {
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // The JSON can set params to null despite the empty-list default, so parameter
                // validation is skipped in that case.
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomJavaLLMsService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                // Returns whatever the generic validators accumulated.
                return messages;
            }
        }.validate();
    }
}
