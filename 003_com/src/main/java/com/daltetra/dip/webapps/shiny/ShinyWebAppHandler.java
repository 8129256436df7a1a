/*
 * Keeps a Shiny web app's two R sources, ui.R and server.R, in the directory
 * projects/<projectKey>/web_apps/<id>, moving them between that directory and the inherited params
 * fields. Each method fetches the current transaction from TransactionContext; reading needs a
 * read transaction, while writing and deleting need a write transaction.
 */
package com.daltetra.dip.webapps.shiny;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.webapps.WebApp;

import java.io.IOException;

public class ShinyWebAppHandler extends AbstractShinyWebAppHandler {

    protected RelFile directory;
    public ShinyWebAppHandler(WebApp webapp) {
        super(webapp);
        // Built once here, so every file path below comes from the project key and id the webapp
        // had at construction.
        this.directory = new RelFile("projects", webapp.projectKey, "web_apps", webapp.id);
    }

    @Override
    public void readCodeFiles() {
        try {
            TransactionRef t = TransactionContext.retrieveRead();
            // A missing file is only logged and leaves the matching params field as it was, so a
            // partly saved app still loads.
            if (t.exists(getUiFile())) {
                params.ui = t.readStringUTF8(getUiFile());
            } else {
                logger.info("File does not exist: " + getUiFile().getFullPath());
            }
            if (t.exists(getServerFile())) {
                params.server = t.readStringUTF8(getServerFile());
            } else {
                logger.info("File does not exist: " + getServerFile().getFullPath());
            }
        } catch (IOException e) {
            // Wrapped unchecked because this override declares no checked exception, unlike the
            // write and delete methods.
            throw new RuntimeException("Failed to read web app.", e);
        }
    }

    @Override
    public void writeCodeFiles() throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeStringUTF8(getUiFile(), params.ui);
        t.writeStringUTF8(getServerFile(), params.server);
    }

    @Override
    public void deleteCodeFiles() throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Removes the whole app directory, so any other files stored beside ui.R and server.R go
        // too.
        t.deleteDirectory(directory);
    }

    @Override
    public void initCustomWebApp() throws IOException {
    }

    private RelFile getServerFile() {
        return directory.append("server.R");
    }

    private RelFile getUiFile() {
        return directory.append("ui.R");
    }
}
