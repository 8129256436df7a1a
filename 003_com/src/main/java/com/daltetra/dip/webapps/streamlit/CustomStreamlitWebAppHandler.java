package com.daltetra.dip.webapps.streamlit;

import com.daltetra.dip.webapps.CustomWebAppHandler;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

public class CustomStreamlitWebAppHandler extends AbstractStreamlitWebAppHandler implements CustomWebAppHandler {

    private final File directory;

    public CustomStreamlitWebAppHandler(WebApp webapp, File folder) {
        super(webapp);
        this.directory = folder;
    }

    @Override
    public void writeCodeFiles() throws IOException {
        // Nothing to do
    }

    @Override
    public void deleteCodeFiles() throws IOException {
        // The files are not deleted
    }

    /**
     * Reloads both files from the plugin folder first, so any in-memory edits to params.python are
     * overwritten. Only primitive config values are substituted; object, array and null values are skipped.
     * params.config is left unexpanded.
     */
    @Override
    public void expandVariablesForConversion() {
        readCodeFiles();

        Map<String, String> vars = new HashMap<>();

        for (Map.Entry<String, JsonElement> e : webapp.config.entrySet()) {
            if (e.getValue() != null && e.getValue().isJsonPrimitive()) {
                vars.put(e.getKey(), e.getValue().getAsString());
            }
        }

        // Only the webapp config values are substituted
        params.python = StrSubstitutor.replace(params.python, vars);
    }

    /**
     * backend.py is mandatory and its absence throws. config.toml is optional and becomes "" when
     * missing. IOException is wrapped because this override declares no checked exceptions.
     */
    @Override
    public void readCodeFiles() {
        try {
            File python = getMainPythonFile(directory);
            if (!python.isFile()) {
                throw new IllegalStateException("The Streamlit plugin webapp has no source file");
            }
            params.python = FileUtils.readFileToString(python, StandardCharsets.UTF_8);

            File configFile = getConfigFile(directory);
            params.config = configFile.isFile() ? FileUtils.readFileToString(configFile, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new RuntimeException("Failed to read web app.", e);
        }
    }

    @Override
    public void initWebAppTemplate(String templateId, File webAppTemplateFolder) throws IOException {

    }
}
