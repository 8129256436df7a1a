/*
 * Loads Python plugin check specs and keeps the Project Standards check registry in step with
 * them. getFolderName and getPrefix give the base service the folder name and prefix it works
 * with. load parses the JSON descriptor, wraps it in a loaded spec and a meta, and registers the
 * meta before returning. removeElement deregisters by the same element type. Removing every
 * component of one plugin also invalidates that plugin's kernels in the pool.
 */
package com.daltetra.dip.projectstandards.component;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.plugins.exceptions.DuplicateComponentException;
import com.daltetra.dip.projectstandards.ProjectStandardsConfigurableCheckRegistry;
import com.daltetra.dip.projectstandards.ProjectStandardsKernelPool;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PythonPluginProjectStandardsService extends CustomPythonElementService<PythonPluginProjectStandardsCheckSpecDesc, LoadedPythonPluginProjectStandardsCheckSpec> {

    @Autowired
    private ProjectStandardsKernelPool projectStandardsKernelPool;

    @Override
    public String getFolderName() {
        return "python-project-standards-check-specs";
    }

    @Override
    public String getPrefix() {
        return "project_standards_check_spec";
    }

    @Override
    protected void removeElement(LoadedPythonPluginProjectStandardsCheckSpec desc) {
        ProjectStandardsConfigurableCheckRegistry.deregister(desc.elementType);
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // Element types take the form project_standards_check_spec_<pluginId>_<elementId>. For
        // example, plugin p and element c give project_standards_check_spec_p_c, which is the
        // value later passed to deregister.
        return String.format("project_standards_check_spec_%s_%s", pluginId, elementId);
    }


    @Override
    protected LoadedPythonPluginProjectStandardsCheckSpec load(String elementType, String pluginId, String elementId, File file)
            throws IOException, DuplicateComponentException {
        LoadedPythonPluginProjectStandardsCheckSpec loaded = new LoadedPythonPluginProjectStandardsCheckSpec(elementId, pluginId, elementType,
                JSON.parseFile(file, PythonPluginProjectStandardsCheckSpecDesc.class));
        PythonPluginProjectStandardsCheckSpecMeta projectStandardsCheckSpecMeta = new PythonPluginProjectStandardsCheckSpecMeta(loaded);
        // Registration happens inside load, so a spec is registered as soon as its file parses. If
        // parsing throws, nothing is registered and nothing is returned.
        ProjectStandardsConfigurableCheckRegistry.register(projectStandardsCheckSpecMeta);
        return loaded;
    }

    @Override
    public Class<PythonPluginProjectStandardsCheckSpecDesc> getDescClass() {
        return PythonPluginProjectStandardsCheckSpecDesc.class;
    }

    @Override
    public Class<LoadedPythonPluginProjectStandardsCheckSpec> getLoadedDescClass() {
        return LoadedPythonPluginProjectStandardsCheckSpec.class;
    }

    @Override
    public InfoMessage.InfoMessages validate(final String componentId, final String pluginId, final PythonPluginProjectStandardsCheckSpecDesc desc) {
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // Params are validated only when non-null, against this service's own prefix. Meta
                // is validated in every case.
                if (desc.params != null) {
                    genericValidateParams(desc.params, PythonPluginProjectStandardsService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                // The result is whatever the generic checks above put into the validator's
                // messages.
                return messages;
            }
        }.validate();
    }

    /**
     * Custom implementation of {@link CustomPythonElementService#removeComponentTypeForOnePlugin(String)} to also invalidate kernels
     */
    @Override
    public synchronized void removeComponentTypeForOnePlugin(String pluginId) {
        // The base removal runs first and the plugin's kernels are invalidated after it. Because
        // the method is synchronized, it does not overlap with other synchronized calls on this
        // service.
        super.removeComponentTypeForOnePlugin(pluginId);
        projectStandardsKernelPool.invalidateKernels(pluginId);
    }
}
