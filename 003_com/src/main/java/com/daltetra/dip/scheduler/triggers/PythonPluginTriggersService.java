/*
 * Spring service that adapts the generic custom Python element service to plugin triggers by
 * supplying their folder name, prefix, code extension and descriptor classes. Loading a descriptor
 * file parses it, wraps it in a LoadedPythonPluginTrigger and registers a PythonPluginTriggerMeta
 * for it in TriggerRegistry. Removal deregisters by the same trigger type, so that type string
 * ties the two steps together. Validation checks the parameter descriptions when present, then the
 * metadata.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class PythonPluginTriggersService extends CustomPythonElementService<PythonPluginTriggerDesc, LoadedPythonPluginTrigger> {
	

	  public String getFolderName() {
	        return "python-triggers";
	  }
	  
	  public String getPrefix() {
	        return "trigger";
	  }

	  protected String getCodeExtension(LoadedPythonPluginTrigger desc) {
	        return ".py";
	  }
	  


    public Class<PythonPluginTriggerDesc> getDescClass() {
        return PythonPluginTriggerDesc.class;
    }

    public Class<LoadedPythonPluginTrigger> getLoadedDescClass() {
        return LoadedPythonPluginTrigger.class;
    }

    protected void removeElement(LoadedPythonPluginTrigger desc) {
        TriggerRegistry.deregister(desc.triggerType);
    }

    /**
     * For plugin "myplugin" and element "check" this gives "pytrigger_myplugin_check".
     */
    protected String makeType(String pluginId, String elementId) {
        return "pytrigger_" + pluginId + "_" + elementId;
    }
    
    protected LoadedPythonPluginTrigger load(String elementType, String pluginId, String elementId, File file) throws IOException {
    	// A parse failure throws IOException here, before anything is registered.
    	LoadedPythonPluginTrigger loaded = new LoadedPythonPluginTrigger(elementId, pluginId, elementType, JSON.parseFile(file, PythonPluginTriggerDesc.class));

        PythonPluginTriggerRunner.PythonPluginTriggerMeta stepMeta = new PythonPluginTriggerRunner.PythonPluginTriggerMeta(pluginId, loaded, this);
        // Registering is a side effect of loading, so the trigger type becomes available as soon
        // as the file is loaded.
        TriggerRegistry.register(stepMeta);
        
        return loaded;
    }

    public InfoMessage.InfoMessages validate(final String componentId, final String pluginId, final PythonPluginTriggerDesc desc) {
        
        // The anonymous validator collects its findings in the inherited messages field, which it
        // then returns.
        PluginComponentDescValidator validator = new PluginComponentDescValidator(componentId) {
            public InfoMessage.InfoMessages validate() {
                if (desc.params != null) {
                    // Parameter checks use this service's prefix, "trigger".
                    genericValidateParams(desc.params, PythonPluginTriggersService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                return messages;
            }
        };
        return validator.validate();
    }

}
