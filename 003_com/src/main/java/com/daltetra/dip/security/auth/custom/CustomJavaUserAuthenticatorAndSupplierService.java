/*
 * Gives AbstractElementService what it needs for one plugin element kind: folder and prefix names,
 * the code extension, both descriptor classes, a type-string builder and a loader. The loader
 * parses a JSON file into CustomJavaUserAuthenticatorAndSupplierDesc and wraps it in
 * LoadedJavaUserAuthenticatorAndSupplier with its ids and type. Validation checks only the shared
 * metadata block.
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
public class CustomJavaUserAuthenticatorAndSupplierService extends AbstractElementService<CustomJavaUserAuthenticatorAndSupplierDesc, LoadedJavaUserAuthenticatorAndSupplier> {

	@Override
	public String getFolderName() {
		return "java-custom-user-authenticator-and-suppliers";
	}

	@Override
	public String getPrefix() {
		return "custom-user-authenticator-and-supplier";
	}

	@Override
	protected String getCodeExtension(LoadedJavaUserAuthenticatorAndSupplier desc) {
		return ".java";
	}

	@Override
	public Class<CustomJavaUserAuthenticatorAndSupplierDesc> getDescClass() {
		return CustomJavaUserAuthenticatorAndSupplierDesc.class;
	}

	@Override
	public Class<LoadedJavaUserAuthenticatorAndSupplier> getLoadedDescClass() {
		return LoadedJavaUserAuthenticatorAndSupplier.class;
	}

	/**
	 * Left empty because this service keeps no per-element state of its own that would need
	 * clearing on removal.
	 */
	@Override
	protected void removeElement(LoadedJavaUserAuthenticatorAndSupplier desc) {

	}

	@Override
	protected String makeType(String pluginId, String elementId) {
		// Joins a fixed prefix, the plugin id and the element id with underscores; plugin "p1" and
		// element "e2" give custom_user_authenticator_and_supplier_p1_e2.
		return "custom_user_authenticator_and_supplier_" + pluginId + "_" + elementId;
	}

	@Override
	protected LoadedJavaUserAuthenticatorAndSupplier load(String elementType, String pluginId, String elementId, File file) throws IOException {
		// The argument order changes here: the constructor takes elementId first, then pluginId,
		// then elementType as the type, then the parsed descriptor.
		return new LoadedJavaUserAuthenticatorAndSupplier(elementId, pluginId, elementType, JSON.parseFile(file, CustomJavaUserAuthenticatorAndSupplierDesc.class));
	}

	@Override
	public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomJavaUserAuthenticatorAndSupplierDesc desc) {
		// An anonymous validator subclass lets the inner validate reach the final desc parameter.
		// It runs genericValidateMeta on the metadata and returns the inherited messages field;
		// the class-name field is not checked.
		return new PluginComponentDescValidator(componentId) {
			@Override
			public InfoMessage.InfoMessages validate() {
				genericValidateMeta(desc.meta);
				return messages;
			}
		}.validate();
	}

}
