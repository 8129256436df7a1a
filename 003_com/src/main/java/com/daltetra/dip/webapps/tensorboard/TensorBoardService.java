/*
 * Starts, or reuses, a proxy-type web app for one machine-learning task session, built from the
 * builtin "tensorboard" template. The web app id is derived from the project, analysis, task and
 * session, so each such combination maps to one id. The code environment is copied from the stored
 * task inside a short read transaction. Filesystem read ACLs on the task's data folder are granted
 * to the caller before the runner builder is asked to start the web app if it is not running.
 */
package com.daltetra.dip.webapps.tensorboard;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.samples.SnippetOrigin;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebAppTemplateDesc;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.proxy.VirtualWebappRunnerBuilder;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TensorBoardService {

    /**
     * Passed to the runner builder as the web app's alive time, in minutes.
     */
    public static final float TENSORBOARD_ALIVE_MINS = 10.0f;

    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    @Autowired
    private TransactionService transactionService;

    /**
     * The asserts only run when the JVM has assertions enabled. Otherwise a null location part or
     * session id reaches the id formatting and becomes the text "null".
     */
    public FutureResponse<WebAppBackendInstance.BackendState> startTensorboardIfNotRunning(MLTaskLoc loc, String sessionId, AuthCtx u, boolean keepSensitiveInfo) throws Exception {
        assert (loc.analysisProjectKey != null);
        assert (loc.analysisId != null);
        assert (loc.mlTaskId != null);
        assert (sessionId != null);

        // For project "P", analysis "a1", task "t2" and session "s3" this gives
        // "TENSORBOARD_P-a1-t2-s3". The same id is also placed in the environment parameters and
        // in the display name.
        String webappId = "TENSORBOARD_" + createSessionWebAppId(loc.analysisProjectKey,loc.analysisId, loc.mlTaskId, sessionId);

        WebAppTemplateDesc templateDesc = new WebAppTemplateDesc();
        templateDesc.id = "tensorboard";
        templateDesc.type = "PROXY";
        templateDesc.origin = SnippetOrigin.BUILTIN;

        StandardWebAppMeta.StandardWebAppParams params = new StandardWebAppMeta.StandardWebAppParams();
        params.backendEnabled = true;
        String name = String.format("Tensorboard %s", webappId);
        Map<String, String> envParams = new HashMap<>();
        envParams.put("analysisId", loc.analysisId);
        envParams.put("sessionId", sessionId);
        envParams.put("taskId", loc.mlTaskId);
        envParams.put("webappId", webappId);

        final CodeEnvSelection envSelection;

        // The read transaction is closed as soon as the task's environment selection has been
        // copied out, before any web app work starts.
        try (Transaction t = transactionService.beginRead()) {
            envSelection = analysisCRUDService.getPMLTask(loc).envSelection;
        }

        params.envSelection = envSelection;
        params.infra.containerSelection.containerMode = ContainerExecSelection.ContainerExecMode.NONE;

        VirtualWebappRunnerBuilder virtualWebappRunnerBuilder = new VirtualWebappRunnerBuilder(u);
        // Granted before the start call, so the task's data folder is readable for the user by the
        // time the web app is launched.
        FilesystemACLUtils.grantFSReadACLs(u, loc.analysisProjectKey,loc.getDataFolder());
        return virtualWebappRunnerBuilder
                .withProjectKey(loc.analysisProjectKey)
                .withWebappId(webappId)
                .withTemplateDesc(templateDesc)
                .withWebappParams(params)
                .withName(name)
                .withAliveMins(TENSORBOARD_ALIVE_MINS)
                .withEnvParams(envParams)
                .withKeepSensitiveInfo(keepSensitiveInfo)
                .startWebappIfNotRunning();
    }

    /**
     * Joins the four parts with hyphens in the given order. It is static, so the same id can be
     * rebuilt from the same values without a service instance.
     */
    public static String createSessionWebAppId(String projectKey,String analysisId,String taskId, String sessionId) {
        return String.format("%s-%s-%s-%s", projectKey,analysisId,taskId, sessionId);
    }


}
