/*
 * Runs a plugin's cluster Python code as a separate non-impersonated process and defines the
 * messages exchanged with it. The constructor hands the link, resource folder, library folder,
 * project key, environment name, auth context and temp directory to the parent kernel, which owns
 * process startup. This class only fixes the Python module, adds logging subscribers and puts the
 * API ticket secret into the child's environment just before launch. ClusterCommand,
 * ClusterStartResponse and ClusterResponse are plain data holders for the request and its replies.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractNonImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.DKUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Kernel that runs the Python module daltetra.cluster.server, with the plugin's lib folder added
 * under the name plugin-lib.
 */
public class PythonClusterKernel extends AbstractNonImpersonatedSecretProtectedPythonKernel<SingleCommandKernelLink> {

    /**
     * Immutable request: every field is final and set once in the constructor, held as given with
     * no validation or null checks.
     */
    static public class ClusterCommand {
        public final String code;
        public final String clusterId;
        public final String clusterName;
        public final JsonObject config;
        public final JsonObject pluginConfig;
        public final String type;
        public final JsonObject data;
        public final ClusterSettings globalSettings;

        /**
         * The parameters start with clusterId and clusterName, not code, so callers must follow
         * this order rather than the field order.
         */
        public ClusterCommand(String clusterId, String clusterName, String code, JsonObject config, JsonObject pluginConfig,
                String type, JsonObject data, ClusterSettings globalSettings) {
            this.clusterId = clusterId;
            this.clusterName = clusterName;
            this.code = code;
            this.config = config;
            this.pluginConfig = pluginConfig;
            this.type = type;
            this.data = data;
            this.globalSettings = globalSettings;
        }
    }

    /**
     * Each settings section is a raw JSON object with no default, so any section that is never
     * assigned stays null.
     */
    static public class ClusterStartResponse {
        public JsonObject hadoopSettings;
        public JsonObject hiveSettings;
        public JsonObject impalaSettings;
        public JsonObject sparkSettings;
        public JsonObject containerSettings;
        public JsonObject data;
    }

    /**
     * ok stays false until it is set.
     */
    static public class ClusterResponse {
        public boolean ok;
        public JsonObject response;
    }

    private final OutputStream outputLog;
    /**
     * Its secret is given to the child process only through the environment, in
     * createAndStartProcess.
     */
    private final APITicketService.Ticket ticket;

    public PythonClusterKernel(SingleCommandKernelLink link, APITicketService.Ticket ticket,
            String pluginResourceFolderPath,
            String pluginPythonLibFolderPath,
            File tmpDir,
            OutputStream outputLog,
            boolean impersonate,
            String projectKey, AuthCtx authCtx, String envName) {
        super(authCtx, link, null, pluginResourceFolderPath, makePythonLibs("plugin-lib", pluginPythonLibFolderPath), projectKey, envName, tmpDir);
        this.ticket = ticket;
        this.outputLog = outputLog;
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.cluster.server";
    }

    @Override
    protected void startStandardTailers() throws IOException {
        // Send both output and error to the smart log tail and to the output log
        outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
        outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));

        outputConsumer.withOutputConsumer(new DKUtils.OutputStreamSubscription(outputLog, true));
        outputConsumer.withErrorConsumer(new DKUtils.OutputStreamSubscription(outputLog, true));
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
            throws DKUSecurityException, IOException, InterruptedException {
        // The variable has to be set before calling super, because ProcessBuilder takes the
        // environment when the process starts and later changes do not reach a running child.
        pb.environment().put("DKU_API_TICKET", this.ticket.getSecret());
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

}
