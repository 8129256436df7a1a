/*
 * Loads Java policy hook components from the java-policy-hooks plugin folders and keeps
 * CustomPolicyHooksRegistry in step with them. load registers each parsed component, and
 * removeElement unregisters it. Validation checks only the component metadata.
 */
package com.daltetra.dip.cuspol;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.plugins.model.PluginComponentRef;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomJavaPolicyHooksService extends AbstractElementService<CustomJavaPolicyHooksDesc, LoadedJavaPolicyHooks> {
	
	@Autowired
	private CustomPolicyHooksRegistry customPolicyHooksRegistry;

	@Override
	public String getFolderName() {
		return "java-policy-hooks";
	}
	
	@Override
	public String getPrefix() {
		return "policy-hook";
	}
	
	@Override
	protected String getCodeExtension(LoadedJavaPolicyHooks desc) {
		// The component's code file is expected to carry the .java extension.
		return ".java";
	}
	
	@Override
	public Class<CustomJavaPolicyHooksDesc> getDescClass() {
		return CustomJavaPolicyHooksDesc.class;
	}

	@Override
	public Class<LoadedJavaPolicyHooks> getLoadedDescClass() {
		return LoadedJavaPolicyHooks.class;
	}

	@Override
	protected void removeElement(LoadedJavaPolicyHooks desc) {
		// Pairs with the register call in load, so each loaded component is unregistered when it
		// is removed.
		customPolicyHooksRegistry.unregister(desc);
	}

	@Override
	protected String makeType(String pluginId, String elementId) {
		// Both the plugin id and the element id go into the type; plugin p and element h give
		// policy_hooks_p_h.
		return "policy_hooks_" + pluginId + "_" + elementId;
	}

	@Override
	protected LoadedJavaPolicyHooks load(String elementType, String pluginId, String elementId, File file) throws IOException {
		LoadedJavaPolicyHooks loaded = new LoadedJavaPolicyHooks(elementId, pluginId, elementType, JSON.parseFile(file, CustomJavaPolicyHooksDesc.class));
		// Registered as soon as it is parsed, before it is returned to the caller.
		customPolicyHooksRegistry.register(loaded);
		return loaded;
	}

	@Override
	public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomJavaPolicyHooksDesc desc) {
		return new PluginComponentDescValidator(componentId) {
			@Override
			public InfoMessage.InfoMessages validate() {
				genericValidateMeta(desc.meta);
				
				return messages;
			}
		}.validate();
	}
	
	/**
	 * Refs of all loaded hook components, in loadedDescs iteration order.
	 */
	public List<PluginComponentRef> getPluginComponentRefs() {
		List<PluginComponentRef> ret = new ArrayList<>();
		for (LoadedJavaPolicyHooks loadedDesc : loadedDescs.values()) {
			PluginComponentRef ref = new PluginComponentRef(loadedDesc.getOwnerPluginId(), loadedDesc.getId());
			ret.add(ref);
		}
		return ret;
	}
}
