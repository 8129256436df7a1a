/*
 * Loads plugin components from each plugin's "python-code-studios" folder as Python code studio
 * templates with ".py" code. Loading parses the JSON descriptor into a
 * LoadedPythonPluginCodeStudioTemplate and registers a PythonPluginCodeStudioTemplateMeta for it
 * in CodeStudioRegistry. Removal deregisters it by element type.
 */
package com.daltetra.dip.codestudio.component;

import com.daltetra.dip.codestudio.CodeStudioRegistry;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class PythonPluginCodeStudioTemplateService
        extends CustomPythonElementService<PythonPluginCodeStudioTemplateDesc, LoadedPythonPluginCodeStudioTemplate> {

    @Override
    public String getFolderName() {
        return "python-code-studios";
    }

    @Override
    public String getPrefix() {
        return "codeStudio";
    }

    @Override
    protected String getCodeExtension(LoadedPythonPluginCodeStudioTemplate desc) {
        return ".py";
    }

    @Override
    public Class<PythonPluginCodeStudioTemplateDesc> getDescClass() {
        return PythonPluginCodeStudioTemplateDesc.class;
    }

    @Override
    public Class<LoadedPythonPluginCodeStudioTemplate> getLoadedDescClass() {
        return LoadedPythonPluginCodeStudioTemplate.class;
    }

    @Override
    protected void removeElement(LoadedPythonPluginCodeStudioTemplate desc) {
        CodeStudioRegistry.deregister(desc.elementType);
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // The element type joins the fixed prefix, the plugin id and the element id with
        // underscores; for example, plugin "p" with element "e" gives "pykbkle_p_e". This string
        // becomes the meta's getType() and the key given to deregister.
        return "pykbkle_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedPythonPluginCodeStudioTemplate load(String elementType, String pluginId, String elementId,
                                                        File f) throws IOException {

        LoadedPythonPluginCodeStudioTemplate loaded =
                new LoadedPythonPluginCodeStudioTemplate(elementId, pluginId, elementType, JSON.parseFile(f, PythonPluginCodeStudioTemplateDesc.class));

        PythonPluginCodeStudioTemplateMeta codeStudioMeta = new PythonPluginCodeStudioTemplateMeta(pluginId, loaded);
        // Registration happens inside load, so the template is usable as soon as its descriptor
        // parses; removeElement undoes it.
        CodeStudioRegistry.register(codeStudioMeta);
        return loaded;
    }

    @Override
    public InfoMessages validate(String componentId, String pluginId, final PythonPluginCodeStudioTemplateDesc desc) {
        return new PluginComponentDescValidator(componentId) {

            @Override
            public InfoMessages validate() {
                // Params are validated only when the descriptor declares them, checked against
                // this service's "codeStudio" prefix; meta is validated in every case.
                if (desc.params != null) genericValidateParams(desc.params, PythonPluginCodeStudioTemplateService.this.getPrefix());
                genericValidateMeta(desc.meta);
                // Messages collected by the generic checks are returned together, rather than
                // failing on the first problem.
                return messages;
            }
        }.validate();
    }

}
