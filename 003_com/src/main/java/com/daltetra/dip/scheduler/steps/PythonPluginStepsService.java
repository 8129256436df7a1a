/*
 * Plugs plugin Python step components into the generic CustomPythonElementService by supplying its
 * folder name, "step" prefix, ".py" code extension and desc classes. Loading parses a component's
 * JSON desc into a LoadedPythonPluginStep and registers a PythonPluginStepMeta for it in
 * StepRegistry as a side effect. Removal deregisters by the same stepType, so registration and
 * removal stay keyed alike. validate checks the params, when present, under the "step" prefix, and
 * always checks the meta.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class PythonPluginStepsService extends CustomPythonElementService<PythonPluginStepDesc, LoadedPythonPluginStep> {

    @Override
    public String getFolderName() {
        return "python-steps";
    }

    @Override
    public String getPrefix() {
        return "step";
    }

    @Override
    protected String getCodeExtension(LoadedPythonPluginStep desc) {
        return ".py";
    }

    @Override
    public Class<PythonPluginStepDesc> getDescClass() {
        return PythonPluginStepDesc.class;
    }

    @Override
    public Class<LoadedPythonPluginStep> getLoadedDescClass() {
        return LoadedPythonPluginStep.class;
    }

    @Override
    protected void removeElement(LoadedPythonPluginStep desc) {
        // Must use the same stepType key that load registered, or the meta stays in the registry.
        StepRegistry.deregister(desc.stepType);
    }


    @Override
    protected String makeType(String pluginId, String elementId) {
        // For example plugin "myplug" with element "export" gives "pystep_myplug_export".
        return "pystep_"+pluginId+"_"+elementId;
    }

    @Override
    protected LoadedPythonPluginStep load(String elementType, String pluginId, String elementId, File file) throws IOException {
        LoadedPythonPluginStep loaded = new LoadedPythonPluginStep(elementId, pluginId, elementType, JSON.parseFile(file, PythonPluginStepDesc.class));
        PythonPluginStepRunner.PythonPluginStepMeta stepMeta = new PythonPluginStepRunner.PythonPluginStepMeta(pluginId, loaded, this);
        // Registration happens on every load, which makes the step type usable in scenarios.
        StepRegistry.register(stepMeta);
        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, PythonPluginStepDesc desc) {
        // Anonymous validator: the generic checks add their results to messages, which is returned
        // once they have run.
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                if (desc.params != null) {
                    genericValidateParams(desc.params, PythonPluginStepsService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                return messages;
            }
        }.validate();
    }

}
