/*
 * Supplies AbstractElementService with the user-supplier element kind's folder name, prefix,
 * ".java" extension and descriptor classes. It also gives a loader that parses a JSON file into
 * CustomJavaUserSupplierDesc and wraps it in LoadedJavaUserSupplier with the ids and the computed
 * type. Validation looks only at the metadata block.
 */
package com.daltetra.dip.security.auth.custom;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class CustomJavaUserSupplierService extends AbstractElementService<CustomJavaUserSupplierDesc, LoadedJavaUserSupplier> {

	@Override
	public String getFolderName() {
		return "java-custom-user-suppliers";
	}

	@Override
	public String getPrefix() {
		return "custom-user-supplier";
	}

	@Override
	protected String getCodeExtension(LoadedJavaUserSupplier desc) {
		return ".java";
	}

	@Override
	public Class<CustomJavaUserSupplierDesc> getDescClass() {
		return CustomJavaUserSupplierDesc.class;
	}

	@Override
	public Class<LoadedJavaUserSupplier> getLoadedDescClass() {
		return LoadedJavaUserSupplier.class;
	}

	/**
	 * Nothing is released on removal because the service stores no per-element state.
	 */
	@Override
	protected void removeElement(LoadedJavaUserSupplier desc) {

	}

	@Override
	protected String makeType(String pluginId, String elementId) {
		// Plugin "p1" and element "e2" produce custom_user_supplier_p1_e2.
		return "custom_user_supplier_" + pluginId + "_" + elementId;
	}

	@Override
	protected LoadedJavaUserSupplier load(String elementType, String pluginId, String elementId, File file) throws IOException {
		// The constructor receives elementId, pluginId, elementType, then the parsed descriptor,
		// in that order.
		return new LoadedJavaUserSupplier(elementId, pluginId, elementType, JSON.parseFile(file, CustomJavaUserSupplierDesc.class));
	}

	@Override
	public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomJavaUserSupplierDesc desc) {
		// The anonymous subclass captures the final desc; only its meta is checked, and the
		// inherited messages field is returned.
		return new PluginComponentDescValidator(componentId) {
			@Override
			public InfoMessage.InfoMessages validate() {
				genericValidateMeta(desc.meta);
				return messages;
			}
		}.validate();
	}

}
