/*
 * Keeps a Bokeh webapp's Python backend code in its project folder through the current
 * transaction. Reading loads the backend file into params.python, writing stores it back, and
 * deleting removes the webapp's whole folder.
 */
package com.daltetra.dip.webapps.bokeh;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.webapps.WebApp;

import java.io.IOException;

public class BokehWebAppHandler extends AbstractBokehWebAppHandler {

	private final RelFile directory;

	public BokehWebAppHandler(WebApp webapp) {
		super(webapp);
		// Relative path projects/<projectKey>/web_apps/<id>; the backend file sits directly inside
		// it.
		this.directory = new RelFile("projects", webapp.projectKey, "web_apps", webapp.id);
	}

	@Override
	public void readCodeFiles() {
		try {
			TransactionRef t = TransactionContext.retrieveRead();

			RelFile file = getBackendFile();
			// A missing file leaves params.python as it was.
			if (t.isFile(file)) {
				params.python = t.readStringUTF8(file);
			}

		} catch (IOException e) {
			throw new RuntimeException("Failed to read web app.", e);
		}
	}



	@Override
	public void writeCodeFiles() throws IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();

		// For Bokeh params isBackendEnabled always returns true, so only a null python skips the
		// write.
		if (params.isBackendEnabled() && params.python != null) {
			t.writeStringUTF8(getBackendFile(), params.python);
		}
	}

	@Override
	public void deleteCodeFiles() throws IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();

		t.deleteDirectory(directory);
	}

	@Override
	public void initCustomWebApp() throws IOException {
	}

	private RelFile getBackendFile() {
		return directory.append(getBackendMainFileName());
	}


}
