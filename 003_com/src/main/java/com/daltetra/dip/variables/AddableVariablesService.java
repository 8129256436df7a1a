/*
 * Builds layered variable contexts for the whole instance, for a project, or for a connection,
 * each starting with the built-in global level. Next come the shared variables.json, read inside a
 * read transaction, then the local/variables.json file if present, then the project's own file
 * when a project key is given. Any files registered through addFile come last. The registered-file
 * list is kept on the service and read by every getter until clearAll empties it.
 */
package com.daltetra.dip.variables;

import com.daltetra.dip.ApplicationConfigurator;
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

public class AddableVariablesService extends VariablesService {
    @Autowired
    private TransactionService ts;

    public void clearAll() {
        additionalFiles.clear();
    }

    public void addFile(File file) {
        additionalFiles.add(file);
    }

    /**
     * Files are kept in registration order and layered in that order after the other levels. A
     * file missing on disk at lookup time is skipped rather than raising an error, so it can be
     * registered before it exists.
     */
    private List<File> additionalFiles = new ArrayList<>();


    /**
     * Reuses the transaction already attached to the current thread when there is one. Otherwise
     * it opens its own read transaction through ts and closes it once the level is added, so that
     * transaction does not outlive the call.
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
    public VariablesContext getGlobalContext() {
        try {
            // Add variables in shared files

            HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();

            hvc.addLevel(BackendVariablesService.getGlobalBuiltinLevel());

            addConfigFile(hvc, "variables.json");

            File localVariables = ApplicationConfigurator.getFile("local/variables.json");
            if (localVariables.exists()) {
                hvc.addLevel(JSON.parseFile(localVariables, JsonObject.class));
            }

            for (File f : additionalFiles) {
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
    public VariablesContext getContext(String projectKey) {
        try {
            // Add variables in shared files
            HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();

            hvc.addLevel(BackendVariablesService.getGlobalBuiltinLevel());

            addConfigFile(hvc, "variables.json");

            File localVariables = ApplicationConfigurator.getFile("local/variables.json");
            if (localVariables.exists()) {
                hvc.addLevel(JSON.parseFile(localVariables, JsonObject.class));
            }

            // For a project key of ABC this reads projects/ABC/variables.json, placed after the
            // local file and before the registered files.
            addConfigFile(hvc, "projects/" + projectKey + "/variables.json");

            for (File f : additionalFiles) {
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
    public VariablesContext getForConnection(DSSConnection connection, AuthCtx authCtx) {
        try {
            HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();

            hvc.addLevel(BackendVariablesService.getGlobalBuiltinLevel());
            addConfigFile(hvc, "variables.json");

            File localVariables = ApplicationConfigurator.getFile("local/variables.json");
            if (localVariables.exists()) {
                hvc.addLevel(JSON.parseFile(localVariables, JsonObject.class));
            }

            for (File f : additionalFiles) {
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
    public VariablesContext getForEverything(DSSConnection connection, AuthCtx authCtx, String projectKey) {
        // The connection and auth context are ignored, and the result is the same as getContext
        // for the project.
        return getContext(projectKey);
    }

    @Override
    public VariablesContext getForConnectionAndProject(DSSConnection connection, AuthCtx authCtx, String projectKey) {
        return getContext(projectKey);
    }
}
