/*
 * Handles a Bokeh webapp whose backend code lives in a folder on disk. The code is only read, and
 * it can be converted by filling placeholders from the webapp's config. Writing, deleting and the
 * init hooks do nothing here.
 */
package com.daltetra.dip.webapps.bokeh;

import com.daltetra.dip.webapps.CustomWebAppHandler;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

public class CustomBokehWebAppHandler extends AbstractBokehWebAppHandler implements CustomWebAppHandler  {

	private File directory;

	public CustomBokehWebAppHandler(WebApp webapp, File directory) {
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
		// Reloads the file first, so substitution starts from its content rather than from any
		// earlier value of python.
		readCodeFiles();
		Map<String,String> vars = new HashMap<String, String>();
		for (Map.Entry<String, JsonElement> e : webapp.config.entrySet()) {
			// Only primitive config values are substituted, as getAsString throws on the others.
			if (e.getValue() != null && e.getValue().isJsonPrimitive()) {
				vars.put(e.getKey(), e.getValue().getAsString());
			}
		}
		// Placeholders use ${name}: config {"title": "Sales"} turns title='${title}' into
		// title='Sales', while names with no primitive value stay as written.
		params.python = StrSubstitutor.replace(params.python, vars);
	}

	@Override
	public void readCodeFiles() {
		try {
			File file = new File(directory, getBackendMainFileName());
			if (!file.exists()) {
				// Not an IOException, so this reaches the caller as is rather than wrapped in
				// RuntimeException.
				throw new IllegalStateException("The Bokeh plugin webapp has no source file");
			}
			// Decoded as UTF-8.
			params.python = FileUtils.readFileToString(file, Charset.forName("UTF-8"));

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


}
