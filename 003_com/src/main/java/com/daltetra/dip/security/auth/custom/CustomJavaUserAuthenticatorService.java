/*
 * Plugs the authenticator element kind into AbstractElementService by supplying its folder name,
 * prefix and ".java" extension. It also gives both descriptor classes, a type-string builder and a
 * loader that parses JSON into CustomJavaUserAuthenticatorDesc and wraps it in
 * LoadedJavaUserAuthenticator. Validation covers only the metadata.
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
public class CustomJavaUserAuthenticatorService extends AbstractElementService<CustomJavaUserAuthenticatorDesc, LoadedJavaUserAuthenticator> {

	@Override
	public String getFolderName() {
		return "java-custom-user-authenticators";
	}

	@Override
	public String getPrefix() {
		return "custom-user-authenticator";
	}

	@Override
	protected String getCodeExtension(LoadedJavaUserAuthenticator desc) {
		return ".java";
	}

	@Override
	public Class<CustomJavaUserAuthenticatorDesc> getDescClass() {
		return CustomJavaUserAuthenticatorDesc.class;
	}

	@Override
	public Class<LoadedJavaUserAuthenticator> getLoadedDescClass() {
		return LoadedJavaUserAuthenticator.class;
	}

	/**
	 * Empty because nothing outside the returned loaded object is held per element.
	 */
	@Override
	protected void removeElement(LoadedJavaUserAuthenticator desc) {

	}

	@Override
	protected String makeType(String pluginId, String elementId) {
		// Plugin "p1" with element "e2" yields custom_user_authenticator_p1_e2.
		return "custom_user_authenticator_" + pluginId + "_" + elementId;
	}

	@Override
	protected LoadedJavaUserAuthenticator load(String elementType, String pluginId, String elementId, File file) throws IOException {
		// elementType becomes the loaded object's type, and elementId is passed first as its id.
		return new LoadedJavaUserAuthenticator(elementId, pluginId, elementType, JSON.parseFile(file, CustomJavaUserAuthenticatorDesc.class));
	}

	@Override
	public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomJavaUserAuthenticatorDesc desc) {
		// Only genericValidateMeta runs on desc.meta; the returned value is the validator's
		// inherited messages field.
		return new PluginComponentDescValidator(componentId) {
			@Override
			public InfoMessage.InfoMessages validate() {
				genericValidateMeta(desc.meta);
				return messages;
			}
		}.validate();
	}

}
