/*
 * Loads a Dash webapp's Python code from backend.py in a fixed directory into params.python, and
 * before conversion replaces ${key} placeholders in it with the webapp's primitive config values.
 * The write, delete and init hooks do nothing, so the code on disk is never created or changed
 * here.
 */
package com.daltetra.dip.webapps.dash;

import com.daltetra.dip.webapps.CustomWebAppHandler;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

public class CustomDashWebAppHandler extends AbstractDashWebAppHandler implements CustomWebAppHandler {

	private File directory;

	public CustomDashWebAppHandler(WebApp webapp, File directory) {
		super(webapp);
		this.directory = directory;
	}

	@Override
	public void writeCodeFiles() throws IOException {
	}

	@Override
	public void deleteCodeFiles() throws IOException {
	}

	@Override
	public void expandVariablesForConversion() {
		// Reloading from disk first means substitution starts from the file's own placeholders,
		// not from an earlier expansion.
		readCodeFiles();
		Map<String, String> vars = new HashMap<>();
		for (Map.Entry<String, JsonElement> e: webapp.config.entrySet()) {
			// Only JSON primitive values are substituted, because Gson's getAsString fails on
			// objects, arrays and JSON null.
			if (e.getValue() != null && e.getValue().isJsonPrimitive()) {
				vars.put(e.getKey(), e.getValue().getAsString());
			}
		}
		// Placeholders with no matching key stay as written; for example, ${port} remains if
		// config lacks "port".
		params.python = StrSubstitutor.replace(params.python, vars);
	}

	@Override
	public void readCodeFiles() {
		try {
			if (!getBackendFile().exists()) {
				// This unchecked exception is not an IOException, so it escapes unwrapped rather
				// than becoming "Failed to read web app."
				throw new IllegalStateException("The Dash plugin webapp has no source file");
			}
			params.python = FileUtils.readFileToString(getBackendFile(), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("Failed to read web app.", e);
		}
	}

	@Override
	public void initWebAppTemplate(String templateId, File templateDir) throws IOException {
	}

	@Override
	public void initCustomWebApp() throws IOException {
	}

	private File getBackendFile() {
		return new File(directory, "backend.py");
	}
}
