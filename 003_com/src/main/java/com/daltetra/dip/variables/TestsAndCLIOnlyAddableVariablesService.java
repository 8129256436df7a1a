/*
 * Builds each variables context from scratch on every call by stacking JSON levels into a new
 * HierarchicalVariablesContext. The levels go in this order: a built-in level with the home and
 * install folders, the root variables.json read through a transaction, local/variables.json from
 * the configuration folder when it exists, and then every file registered through addFile. The
 * user-aware variants delegate to getForGlobal or getForProject, so their AuthCtx is never read.
 * getForConnectionAndUser repeats the global sequence and ignores its connection and AuthCtx. The
 * additionalFiles list is instance state shared by all these calls, so a file added once shows up
 * in every context built afterwards, until clearAll.
 */
package com.daltetra.dip.variables;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class TestsAndCLIOnlyAddableVariablesService extends VariablesService {
    
    /**
     * Injected by Spring and used only to open a read transaction when the calling thread has none
     * attached.
     */
    @Autowired
    private TransactionService ts;
    
    /**
     * Contexts built earlier already hold their parsed levels, so clearing affects only later
     * builds.
     */
    public void clearAll() {
        additionalFiles.clear();
    }
    
    /**
     * Nothing is checked at registration time: a missing file is skipped when contexts are built.
     * The same file added twice is parsed and stacked twice.
     */
    public void addFile(File file) {
        additionalFiles.add(file);
    }
    
    /**
     * Read by every getter on each call, in insertion order.
     */
    private List<File> additionalFiles = new ArrayList<>();

    /**
     * Joins the transaction already attached to the thread when there is one. Otherwise it opens a
     * read just for this lookup and closes it through try-with-resources. A path that does not
     * exist adds no level, because addLevel checks for it first.
     */
    private void addConfigFile(HierarchicalVariablesContext context, String path) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            TransactionRef t = TransactionContext.retrieveRead();
                addLevel(context, t, path);
        } else {
            try (Transaction t = ts.beginRead()) {
                addLevel(context, t, path);
            }
        }
    }

	@Override
	public VariablesContext getForGlobal() {
		try {
			HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();
			addGlobalBuiltinLevel(hvc);
			addConfigFile(hvc, VariablesService.VARIABLES_JSON_FILENAME);
			// Resolved through ApplicationConfigurator and read straight from disk, outside any
			// transaction, unlike the files read through addConfigFile.
			File localVariables = ApplicationConfigurator.getFile("local/variables.json");
            if (localVariables.exists()) {
            	hvc.addLevel(JSON.parseFile(localVariables, JsonObject.class));
            }
            // Registered files are stacked after all configured levels. The order is the order of
            // registration, and a file that does not exist is skipped silently.
            for (File f: additionalFiles) {
                if (f.exists()) {
                    hvc.addLevel(JSON.parseFile(f, JsonObject.class));
                }
            }
			return hvc;
		} catch (Exception e) {
			// Any failure aborts the whole build, including unparsable JSON in a single file.
			// Checked exceptions are wrapped so the overridden signature needs no throws clause.
			throw new RuntimeException("Failed to read variables", e);
		}
	}
	

	@Override
	public VariablesContext getForGlobalAndUserLogin(AuthCtx authCtx) {
		// There is no user-specific override in the CLI mode
		return getForGlobal();
	}

	@Override
	public VariablesContext getForProjectAndUserLogin(String projectKey, AuthCtx authCtx) {
		// There is no user-specific override in the CLI mode
		return getForProject(projectKey);
	}

	/**
	 * Same order as getForGlobal, but the projectKey level and the project's variables.json go
	 * between local/variables.json and the added files.
	 */
	@Override
	public VariablesContext getForProject(final String projectKey) {
		try {
			HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();
			addGlobalBuiltinLevel(hvc);
			addConfigFile(hvc, VariablesService.VARIABLES_JSON_FILENAME);
			File localVariables = ApplicationConfigurator.getFile("local/variables.json");
			if (localVariables.exists()) {
				hvc.addLevel(JSON.parseFile(localVariables, JsonObject.class));
			}
			// Holds only the key, so getForProject("ABC") stacks {"projectKey":"ABC"} and then
			// projects/ABC/variables.json.
			JsonObject projectLevel = new JsonObject();
			projectLevel.addProperty("projectKey", projectKey);
			hvc.addLevel(projectLevel);
			addConfigFile(hvc, "projects/" + projectKey + "/variables.json");
            for (File f: additionalFiles) {
                if (f.exists()) {
                    hvc.addLevel(JSON.parseFile(f, JsonObject.class));
                }
            }
			return hvc;
		} catch (Exception e) {
			throw new RuntimeException("Failed to read variables", e);
		}
	}
	
	@Override
    public VariablesContext getForConnectionAndUser(DSSConnection connection, AuthCtx authCtx) {
        // The connection and authCtx are not read, and the levels match those of getForGlobal.
        try {
            HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();
            addGlobalBuiltinLevel(hvc);
            addConfigFile(hvc, VariablesService.VARIABLES_JSON_FILENAME);
            File localVariables = ApplicationConfigurator.getFile("local/variables.json");
            if (localVariables.exists()) {
                hvc.addLevel(JSON.parseFile(localVariables, JsonObject.class));
            }
            for (File f: additionalFiles) {
                if (f.exists()) {
                    hvc.addLevel(JSON.parseFile(f, JsonObject.class));
                }
            }
            return hvc;
        } catch (Exception e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    @Override
    public VariablesContext getForProjectAndUser(AuthCtx authCtx, String projectKey) {
        // There is no user-specific override in the CLI mode
        return getForProject(projectKey);
    }
    
    @Override
    public VariablesContext getForConnectionAndProjectAndUser(DSSConnection connection, AuthCtx authCtx, String projectKey) {
        // There is no user-specific override in the CLI mode
        return getForProject(projectKey);
    }
	 
	 /**
	  * Always the first level of every context built here, with both values taken from DKUApp when
	  * the build runs.
	  */
	 private void addGlobalBuiltinLevel(HierarchicalVariablesContext hvc) {
		JsonObject jo = new JsonObject();
		jo.addProperty("dip.home", DKUApp.getBaseFolder());
		jo.addProperty("dku.install.dir", DKUApp.getInstallFolder());
		hvc.addLevel(jo);
	} 

}
