/*
 * Plugs Python code studio block components into the generic CustomPythonElementService by naming
 * their folder, code extension and type format. It parses each descriptor, registers a matching
 * meta in CodeStudioBlockRegistry on load and deregisters it on removal. It also validates
 * descriptors.
 */
package com.daltetra.dip.codestudio.blocks.component;

import com.daltetra.dip.codestudio.blocks.CodeStudioBlockRegistry;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class PythonPluginCodeStudioBlockService extends CustomPythonElementService<PythonPluginCodeStudioBlockDesc, LoadedPythonPluginCodeStudioBlock> {

    /**
     * Start of every element type built by makeType.
     */
    public static final String TYPE_PREFIX = "pycdstdioblk_";

    @Override
    public String getFolderName() {
        return "python-code-studio-blocks";
    }

    @Override
    public String getPrefix() {
        // Also passed as the prefix for parameter validation in validate.
        return "codeStudioBlock";
    }

    @Override
    protected String getCodeExtension(LoadedPythonPluginCodeStudioBlock desc) {
        return ".py";
    }

    @Override
    public Class<PythonPluginCodeStudioBlockDesc> getDescClass() {
        return PythonPluginCodeStudioBlockDesc.class;
    }

    @Override
    public Class<LoadedPythonPluginCodeStudioBlock> getLoadedDescClass() {
        return LoadedPythonPluginCodeStudioBlock.class;
    }

    @Override
    protected void removeElement(LoadedPythonPluginCodeStudioBlock desc) {
        CodeStudioBlockRegistry.deregister(desc.elementType);
    }

    @Override
    protected String makeType(String pluginId, String componentId) {
        // Example: plugin myplugin with component myblock gives pycdstdioblk_myplugin_myblock.
        return TYPE_PREFIX + pluginId + "_" + componentId;
    }

    @Override
    protected LoadedPythonPluginCodeStudioBlock load(String elementType, String pluginId, String componentId, File descFile) throws IOException {

        PythonPluginCodeStudioBlockDesc pluginConfigDesc = JSON.parseFile(descFile, PythonPluginCodeStudioBlockDesc.class);
        // The constructor takes componentId first, unlike the parameter order of this method.
        LoadedPythonPluginCodeStudioBlock loaded = new LoadedPythonPluginCodeStudioBlock(componentId, pluginId, elementType, pluginConfigDesc);

        PythonPluginCodeStudioBlockMeta codeStudioMeta = new PythonPluginCodeStudioBlockMeta(pluginId, loaded);
        // Registration happens as a side effect of loading; removeElement undoes it by the same
        // elementType.
        CodeStudioBlockRegistry.register(codeStudioMeta);

        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final PythonPluginCodeStudioBlockDesc desc) {
        PluginComponentDescValidator validator = new PluginComponentDescValidator(componentId) {

            @Override
            public InfoMessage.InfoMessages validate() {
                // A null params list skips the param checks, while meta is always checked.
                if (desc.params != null) {
                    genericValidateParams(desc.params, PythonPluginCodeStudioBlockService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                // messages is the validator's own list, filled by the generic checks above.
                return messages;
            }

        };

        return validator.validate();
    }


}
