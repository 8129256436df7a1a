/*
 * Backs a Shiny webapp whose R code lives in two files, ui.R and server.R, inside a given
 * directory. readCodeFiles loads both files into params and fails if either is absent.
 * expandVariablesForConversion reloads them and fills placeholders from primitive webapp config
 * values. The write, delete, template and init steps do nothing here.
 */
package com.daltetra.dip.webapps.shiny;

import com.daltetra.dip.webapps.CustomWebAppHandler;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

public class CustomShinyWebAppHandler extends AbstractShinyWebAppHandler implements CustomWebAppHandler {

    /**
     * Directory holding ui.R and server.R, fixed at construction.
     */
    private File directory;


    public CustomShinyWebAppHandler(WebApp webapp, File directory) {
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
    public void readCodeFiles() {
        try {
            // Both files are checked before either is read, so params is left untouched when one
            // is missing.
            if (!getUiFile().exists()) {
                throw new IllegalStateException("The Shiny plugin webapp has no UI file");
            }
            if (!getServerFile().exists()) {
                throw new IllegalStateException("The Shiny plugin webapp has no server file");
            }
            params.ui = FileUtils.readFileToString(getUiFile(), "UTF-8");
            params.server = FileUtils.readFileToString(getServerFile(), "UTF-8");

        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception because readCodeFiles declares
            // no checked exception.
            throw new RuntimeException("Failed to read web app.", e);
        }

    }

    @Override
    public void expandVariablesForConversion() {
        // Rereading first means substitution always starts from the on-disk text, never from an
        // earlier expansion.
        readCodeFiles();
        Map<String, String> vars = new HashMap<>();
        // Only JSON primitive values are substituted, since getAsString rejects objects, arrays
        // and JSON null.
        for (Map.Entry<String, JsonElement> e : webapp.config.entrySet()) {
            if (e.getValue() != null && e.getValue().isJsonPrimitive()) {
                vars.put(e.getKey(), e.getValue().getAsString());
            }
        }

        // Placeholders take the form ${key}. With config {"title":"Sales"}, ${title} becomes
        // Sales, and keys absent from vars stay as written.
        params.ui = StrSubstitutor.replace(params.ui, vars);
        params.server = StrSubstitutor.replace(params.server, vars);
    }

    @Override
    public void initWebAppTemplate(String templateId, File templateDir) throws IOException {
        // Templates don't apply to custom web apps
    }

    @Override
    public void initCustomWebApp() throws IOException {
    }

    private File getServerFile() {
        return new File(directory, "server.R");
    }

    private File getUiFile() {
        return new File(directory, "ui.R");
    }
}
