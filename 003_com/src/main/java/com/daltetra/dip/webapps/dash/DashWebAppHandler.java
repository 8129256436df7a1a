/*
 * Keeps a Dash web app's backend code as one file under projects/<projectKey>/web_apps/<id>, using
 * the transaction held by TransactionContext. Reading fills params.python, writing saves it, and
 * deleting removes the whole folder. Reads take the read transaction and the other two take the
 * write transaction.
 */
package com.daltetra.dip.webapps.dash;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.webapps.WebApp;

import java.io.IOException;

public class DashWebAppHandler extends AbstractDashWebAppHandler {
    private RelFile directory;

    public DashWebAppHandler(WebApp webapp) {
        super(webapp);
        this.directory = new RelFile("projects", webapp.projectKey, "web_apps", webapp.id);
    }

    @Override
    public void readCodeFiles() {
        try {
            TransactionRef t = TransactionContext.retrieveRead();
            // If the file is absent, params.python keeps what it already held, for example code
            // loaded from a template.
            if (t.isFile(getBackendFile())) {
                this.params.python = t.readStringUTF8(getBackendFile());
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to read web app.", e);
        }
    }

    @Override
    public void writeCodeFiles() throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // A null python is skipped, so the stored file is left as it was rather than overwritten.
        if (this.params.isBackendEnabled() && this.params.python != null) {
            t.writeStringUTF8(getBackendFile(), this.params.python);
        }
    }

    @Override
    public void deleteCodeFiles() throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.deleteDirectory(this.directory);
    }

    @Override
    public void initCustomWebApp() throws IOException {

    }

    private RelFile getBackendFile() {
        return this.directory.append(getBackendMainFileName());
    }
}
