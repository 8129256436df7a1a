package com.daltetra.dip.lambda.mgmt.devserver;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.INonImpersonatedKernel;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.util.DKUNetUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.lambda.tools.LambdaHomeDevBootstrapper;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class LambdaDevserverKernel extends DSSKernelBase implements INonImpersonatedKernel {
    // This is the actual instance of the devserver. Each LambdaDevserverKernel
    // represents a created instance of this dev-server.

    // Not null once started
    protected File tmpOutputFile;
    
    protected File lambdaHome;
    
    // The user and project that the home is bootstrapped for (their connections, cgroups, login)
    protected final AuthCtx user;
    protected final String projectKey;

    public LambdaDevserverKernel(AuthCtx user, String projectKey) {
        super("lambda-devserver");
        this.user = user;
        this.projectKey = projectKey;
    }

    public boolean isFor(AuthCtx user, String projectKey) {
        // Users are compared by identifier, and project keys with a null-safe equals, so two null
        // projects match.
        return this.user.getIdentifier().equals(user.getIdentifier()) && Objects.equals(this.projectKey, projectKey);
    }

    public SmartLogTail getLogTail() {
        // Before start the file is null, and the method returns an empty tail.
        if(tmpOutputFile != null){
            try {
                // don't filter the logs, always show all the lines
                return FlowJobUtils.getSmartLogTail(DKUtils.tailFile(tmpOutputFile, 500), null);
            } catch (IOException e) {
                logger.error("Failed to retrieve log tail", e);
            }
        }
        return new SmartLogTail();
    }

    public LambdaDevserverClient createAPIClient(String apiKey) {
        return new LambdaDevserverClient(apiKey, port);
    }

    public LambdaDevserverClient createAPIClient() {
        return new LambdaDevserverClient(port);
    }

    public int getPort() {
        return port;
    }

    public void start() throws Exception {
        List<String> args = new ArrayList<>();

        // Without DSS_DEV the command is "<DIP_HOME>/bin/dss run apimain_dev". With DSS_DEV,
        // DKULAMBDABIN must name the binary, otherwise an Error is thrown before anything starts.
        if (System.getenv("DSS_DEV")==null){
            args.add(System.getenv("DIP_HOME") + "/bin/dss");
            args.add("run");
            args.add("apimain_dev");
        }else{
            String lambdaBin = System.getenv("DKULAMBDABIN");
            if (lambdaBin == null) {
                throw new Error("Dev mode: environment variable DKULAMBDABIN not defined");
            }
            args.add(lambdaBin);
        }
        
        
        // The port is chosen before launch and passed as DKU_APIMAIN_PORT, and every client built
        // later targets this same port.
        port = DKUNetUtils.findUnusedPort();
        // Create Lambda Home
        lambdaHome = ApplicationConfigurator.getFile("tmp/apinode-devserver");

        // Seeds the home with DEV_ADMIN_KEY so admin calls made without an API key authenticate.
        // Every start uses the same tmp/apinode-devserver folder.
        LambdaHomeDevBootstrapper.bootstrap(lambdaHome, DEV_ADMIN_KEY, user, projectKey, null);

        ProcessBuilder pb = new ProcessBuilder(args);

        pb.environment().put("DKU_APIMAIN_PORT", "" + port);
        pb.environment().put("DKU_LAMBDA_HOME", lambdaHome.getAbsolutePath());
        pb.environment().put("DKU_LAMBDA_DEVSERVER", "1");
        pb.environment().put("DKU_LAMBDA_DEVSERVER_LOGIN", user.getIdentifier());
        pb.environment().put("DKU_BACKEND_PORT", "");
        pb.environment().put("DKU_NODE_TYPE", "api");
        logger.info("Starting Lambda devserver in " + lambdaHome.getAbsolutePath());

        process = new RegularProcess(pb, lambdaHome);
        process.start();

        // Standard output and error share one stream into this file, which getLogTail reads back.
        tmpOutputFile = DSSTempUtils.getTempFile("apinode-devserver-log", "devserver", "log");
        FileOutputStream tmpOutputFileStream = new FileOutputStream(tmpOutputFile);
        startStandardTailers(tmpOutputFileStream, tmpOutputFileStream);

        monitorThread = new KernelMonitorThread(this);
        monitorThread.start();

        // Wait for the process to be available using http calls
        waitStartedFixedPort();

    }

    /**
     * Pings every 300 ms and returns on the first success. If the process becomes null, it reads
     * error.json from the home, when present and non-empty, and throws with its detailed message
     * appended. The "not yet ready" message is logged at loops 5, 15, 25 and so on, about every 3
     * s.
     */
    protected void waitStartedFixedPort() throws Exception {
        int loops = 0;
        do {
            loops++;
            Thread.sleep(300);
            if (process == null) {
                // Read the early error file if possible
                File errFile = new File(lambdaHome, "error.json");
                SerializedError startupError = null;
                if (errFile.isFile() && errFile.length() > 0) {
                    try {
                        startupError = JSON.parseFile(errFile, SerializedError.class);
                    } catch (Exception e) {
                        // Ignore parsing error
                    }
                }

                String error = "Lambda process died before start" + (startupError == null ? "" : ":\n" + startupError.detailedMessage);

                logger.error(error);

                throw new Exception(error, processExitException);
            }
            try {

                createAPIClient().ping();
                logger.info("Lambda devserver is ready !");
                return;
            } catch (Exception e) {
                if (loops % 10 == 5) {
                    // Print every ~3 seconds
                    logger.info("Lambda devserver is not yet ready." + ExceptionUtils.getMessageWithCauses(e));
                }
                // keep going
            }
        } while (true);
    }

    /**
     * Used by clients built without an API key, and written into the home at bootstrap.
     */
    static final String DEV_ADMIN_KEY = "_lambda_dev_key_";

    public static class LambdaDevserverClient {
        private APIKeyAuthAPIClient apiClient;
        public LambdaDevserverClient(int port) {
            this(null, port);
        }

        public LambdaDevserverClient(String apiKey, int port) {
            this.apiClient = new APIKeyAuthAPIClient("http://127.0.0.1:" + port, apiKey != null ? apiKey : DEV_ADMIN_KEY, false);
        }

        public <T> T postObject(String method, Class<T> ofClazz, JsonObject arg) throws IOException {
            T ret = apiClient.postObject(method, ofClazz, arg);
            return ret;
        }

        /**
         * The response body is ignored; the ping counts as successful whenever postObject does not
         * throw.
         */
        public void ping() throws Exception {
            apiClient.postObject("/public/api/v1/ping", Void.class, new JsonObject());
        }

        public <T> void delete(String method, Class<T> ofClazz) throws IOException {
            apiClient.delete(method, ofClazz);
        }

        public void postFormToJSON(String path, Class<Void> ofClazz, Object... args) throws IOException {
            apiClient.postFormToJSON(path, ofClazz, args);
        }
    }

    private Logger logger = Logger.getLogger("dku.kernels.lambdadev");
}
