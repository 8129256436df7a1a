/*
 * Serves variable lookups for every global, project, connection and user scope from a new, empty
 * HierarchicalVariablesContext. The global and project methods build one on each call, and the
 * other methods pass through getForGlobal or the inherited getContext, ignoring connection and
 * user. A list of files is kept through addFile and clearAll.
 */
package com.daltetra.lambda.misc;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LambdaVariablesService extends VariablesService {
    
    public void clearAll() {
        additionalFiles.clear();
    }

    /**
     * Adds with no duplicate check, so adding the same file twice keeps two entries.
     */
    public void addFile(File file) {
        additionalFiles.add(file);
    }
    
    private List<File> additionalFiles = new ArrayList<>();

    @Override
    public VariablesContext getForGlobal() {
        try {
            HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();
            return hvc;            
        } catch(Exception e) {
            throw new RuntimeException("Failed to read variables", e);
        }        
    }
    
    @Override
    public VariablesContext getForProject(String projectKey) {
        try {
            HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();
            return hvc;            
        } catch(Exception e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    @Override
    public VariablesContext getForConnectionAndUser(DSSConnection connection, AuthCtx authCtx) {
        // Connection and user do not affect the result.
        return getForGlobal();
    }

    @Override
    public VariablesContext getForConnectionAndProjectAndUser(DSSConnection connection, AuthCtx authCtx, String projectKey) {
        // Connection and user are ignored; only the project key reaches getContext.
        return getContext(projectKey);
    }

    /**
     * Not an override; it gives the same result as the project-and-user lookups.
     */
    public VariablesContext getForEverything(DSSConnection connection, AuthCtx authCtx, String projectKey) {
        return getContext(projectKey);
    }

    @Override
    public VariablesContext getForProjectAndUserLogin(String projectKey, AuthCtx authCtx) {
        return getContext(projectKey);
    }

    @Override
    public VariablesContext getForGlobalAndUserLogin(AuthCtx authCtx) {
        return getForGlobal();
    }

    @Override
    public VariablesContext getForProjectAndUser(AuthCtx authCtx, String projectKey) {
        return getContext(projectKey);
    }
}
