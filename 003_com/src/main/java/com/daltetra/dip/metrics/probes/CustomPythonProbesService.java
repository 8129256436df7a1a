/*
 * Loads plugin Python probe descriptors from "python-probes" folders and turns each into a
 * registered probe type. load parses the JSON descriptor, wraps it in LoadedPythonProbe and
 * registers a CustomPythonProbeType. That probe type keeps this service, so it can later fetch
 * code, resources and settings by type. validate checks the descriptor's params and meta.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class CustomPythonProbesService extends CustomPythonElementService<CustomPythonProbeDesc, LoadedPythonProbe> {

	@Override
	public String getFolderName() {
		return "python-probes";
	}

	@Override
	public String getPrefix() {
		return "probe";
	}

	@Override
	protected String getCodeExtension(LoadedPythonProbe loadedDesc) {
		return ".py";
	}

	@Override
	public Class<CustomPythonProbeDesc> getDescClass() {
		return CustomPythonProbeDesc.class;
	}

	@Override
	public Class<LoadedPythonProbe> getLoadedDescClass() {
		return LoadedPythonProbe.class;
	}

    @Override
    protected void removeElement(LoadedPythonProbe loadedDesc) {
        
    }

	@Override
	protected String makeType(String pluginId, String elementId) {
		// For example, plugin "p1" with element "dq" gives "py_plugin_p1_dq"; the prefix is the
		// same string as CustomPythonProbeType.TYPE.
		return "py_plugin" + "_" + pluginId + "_" + elementId;
	}

	@Override
	protected LoadedPythonProbe load(String elementType, String pluginId, String elementId, File jsonPath) throws IOException {
		LoadedPythonProbe desc = new LoadedPythonProbe(elementId, pluginId, elementType, JSON.parseFile(jsonPath, CustomPythonProbeDesc.class));
		
		CustomPythonProbeType probeType = new CustomPythonProbeType(desc, this);
		// Registration happens as part of loading, so the type is usable as soon as its descriptor
		// is read; if parsing fails, the IOException is thrown before anything is registered.
		ProbeType.register(probeType);
		
		return desc;
	}

    @Override
    public InfoMessage.InfoMessages validate(String id, String pluginId, CustomPythonProbeDesc desc) {
        PluginComponentDescValidator validator = new PluginComponentDescValidator(id) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // Params are optional
                if(desc.params != null) {
                    // Null params are skipped, while meta is validated in every case, and the
                    // collected messages are returned.
                    genericValidateParams(desc.params, CustomPythonProbesService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                return messages;
            }
        };
        return validator.validate();
    }
}
