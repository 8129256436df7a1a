/*
 * Keeps a Streamlit web app's code in two files under projects/<projectKey>/web_apps/<id>, and
 * goes through the current transaction to read, write and delete them. readCodeFiles loads the
 * files into params.python and params.config, and writeCodeFiles stores them back.
 * initWebAppTemplate fills both fields from a template folder on the plain filesystem. The read,
 * write and delete methods need a transaction already open in TransactionContext.
 */
package com.daltetra.dip.webapps.streamlit;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class StreamlitWebAppHandler extends AbstractStreamlitWebAppHandler {
    private final RelFile directory;

    public StreamlitWebAppHandler(WebApp webapp) {
        super(webapp);
        this.directory = new RelFile("projects", webapp.projectKey, "web_apps", webapp.id);
    }

    @Override
    public void readCodeFiles() {
        try {
            TransactionRef t = TransactionContext.retrieveRead();
            RelFile pythonFile = getMainPythonRelFile(directory);
            // A missing file leaves the in-memory value untouched rather than clearing it.
            if (t.isFile(pythonFile)) {
                params.python = t.readStringUTF8(pythonFile);
            }

            RelFile configFile = getConfigRelFile(directory);
            if (t.isFile(configFile)) {
                params.config = t.readStringUTF8(configFile);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to read web app from " + directory.getFullPath(), e);
        }
    }

    @Override
    public void writeCodeFiles() throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // This is always true for StreamlitWebAppParams, so only the null checks below decide what
        // is written. A null field leaves the stored file as it is.
        if (params.isBackendEnabled()) {
            if (params.python != null) {
                t.writeStringUTF8(getMainPythonRelFile(directory), params.python);
            }
            if (params.config != null) {
                t.writeStringUTF8(getConfigRelFile(directory), params.config);
            }
        }
    }

    @Override
    public void deleteCodeFiles() throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Removes the whole folder, both code files included.
        t.deleteDirectory(directory);
    }

    @Override
    public void initWebAppTemplate(String templateId, File templateFolder) throws IOException {
        logger.info("Init streamlit webapp with template: " + templateId);

        // The field is reset first, so an absent template file gives an empty string instead of a
        // value left over from earlier.
        params.python = ""; // start empty
        File backendFile = getMainPythonFile(templateFolder);
        if (backendFile.exists()) {
            params.python = FileUtils.readFileToString(backendFile, StandardCharsets.UTF_8);
        }

        params.config = ""; // start empty
        File configFile = getConfigFile(templateFolder);
        if (configFile.exists()) {
            params.config = FileUtils.readFileToString(configFile, StandardCharsets.UTF_8);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.webapps.streamlit");

}
