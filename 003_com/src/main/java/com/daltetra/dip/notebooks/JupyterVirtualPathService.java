/*
 * Builds and parses the virtual path that names a Jupyter session by joining parts with "__DKU__".
 * The parts are an optional sanitized DSS user id (when per-user isolation is on), the unix user
 * (when impersonating), the project key and the notebook id. parseVirtualPath reads these back
 * into an ActiveSession by chunk count.
 */
package com.daltetra.dip.notebooks;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.services.JupyterUtils;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JupyterVirtualPathService {

    @Autowired
    private ImpersonationResolverService impersonationService;

    public boolean isNotebookIsolationByDSSUserEnabled() {
        return DKUApp.getParams().getBoolParam("dku.jupyter.security.isolate_per_dss_user", false);
    }

    public String getSessionVirtualPath(String projectKey, String notebookId, AuthCtx authCtx) throws DKUSecurityException, IOException, InterruptedException {
        String prefix = "";
        if (isNotebookIsolationByDSSUserEnabled()) {
            // Each character outside A-Z, a-z and 0-9 becomes "_", so "a.b@c" gives
            // "a_b_c__DKU__".
            prefix =  authCtx.getIdentifier().replaceAll("[^A-Za-z0-9]", "_") + "__DKU__";
        }
        if (impersonationService.isEnabled()) {
            String unixUser = impersonationService.getTargetUser(projectKey, authCtx).unixUser;
            return prefix + unixUser + "__DKU__" + projectKey + "__DKU__" + notebookId;
        } else {
            return prefix + projectKey + "__DKU__" + notebookId;
        }
    }

    /**
     * Returns true when the path is to be skipped, not on success. In isolation mode the first
     * chunk (the user id) is dropped. A notebook id containing "__DKU__" adds chunks and makes the
     * path skipped.
     */
    public boolean parseVirtualPath(JupyterUtils.ActiveSession as, String virtualPath) {
        String[] pathChunks = virtualPath.split("__DKU__");

        boolean skip = false;
        if (isNotebookIsolationByDSSUserEnabled()) {
            if (pathChunks.length == 3) {
                as.projectKey = pathChunks[1];
                as.notebookName = pathChunks[2];
            } else if (pathChunks.length == 4) {
                as.sessionUnixOwner = pathChunks[1];
                as.projectKey = pathChunks[2];
                as.notebookName = pathChunks[3];
            } else {
                skip = true;
            }
        } else {
            if (pathChunks.length == 2) {
                as.projectKey = pathChunks[0];
                as.notebookName = pathChunks[1];
            } else if (pathChunks.length == 3) {
                as.sessionUnixOwner = pathChunks[0];
                as.projectKey = pathChunks[1];
                as.notebookName = pathChunks[2];
            } else {
                skip = true;
            }
        }
        return skip;
    }


}
