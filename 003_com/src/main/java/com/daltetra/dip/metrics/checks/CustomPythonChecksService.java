/*
 * Loads plugin Python check components from "python-checks" folders through the shared
 * CustomPythonElementService machinery, registering each one as a CheckType as it loads. Type
 * strings take the form "custom_python_" plus plugin id and element id, which is why Check's
 * adapter routes any "custom_python" prefix to CustomPythonCheck. Validation covers the
 * descriptor's params and meta.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class CustomPythonChecksService extends CustomPythonElementService<CustomPythonCheckDesc, LoadedPythonCheck> {

    @Override
    public String getFolderName() {
        return "python-checks";
    }

    @Override
    public String getPrefix() {
        return "check";
    }

    @Override
    public Class<CustomPythonCheckDesc> getDescClass() {
        return CustomPythonCheckDesc.class;
    }

    @Override
    public Class<LoadedPythonCheck> getLoadedDescClass() {
        return LoadedPythonCheck.class;
    }

    /**
     * Removal does nothing here, so a type already registered stays in the CheckType map.
     */
    @Override
    protected void removeElement(LoadedPythonCheck desc) {
    }

    @Override
    protected String getCodeExtension(LoadedPythonCheck desc) {
        return ".py";
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // Example: plugin "p" with element "c" gives "custom_python_p_c".
        return "custom_python_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedPythonCheck load(String elementType, String pluginId, String elementId, File file)
            throws IOException {
        // The descriptor is parsed, wrapped and registered in one step, so a check type becomes
        // resolvable as soon as its file loads.
        LoadedPythonCheck loaded = new LoadedPythonCheck(elementId, pluginId, elementType, JSON.parseFile(file, CustomPythonCheckDesc.class));
        CustomPythonCheckType checkType = new CustomPythonCheckType(loaded, this);
        CheckType.register(checkType);
        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomPythonCheckDesc desc) {
        PluginComponentDescValidator validator = new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // Params are validated only when present; meta is always validated, and the
                // collected messages are returned.
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomPythonChecksService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                return messages;
            }
        };
        return validator.validate();
    }
}
