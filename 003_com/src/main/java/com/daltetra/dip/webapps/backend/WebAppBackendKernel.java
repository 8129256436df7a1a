/*
 * Describes how a web app backend kernel prepares and launches its main process, and how that
 * process is presented for exposure in three forms: local, Docker and Kubernetes. Each form wraps
 * a ProcessBuilder and an output consumer and reports exposure info as JSON; the Docker and
 * Kubernetes forms publish their container port as "exposedPort". The local and Docker forms can
 * rewrite their command line in place and differ only in where new arguments are inserted. The
 * Kubernetes form instead supplies a name prefix, labels, annotations and selectors, and its
 * selectors use the same execution-id key and value as its labels. An implementer's prepareRun
 * builds the process object that run then receives.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exposition.Exposables;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface WebAppBackendKernel extends Exposables.ExposablePrototyper {

    /**
     * Base holder for the process to launch; the fields are public and mutable, so subclasses and
     * callers read and change the same ProcessBuilder.
     */
    public abstract static class MainKernelProcess{

        public MainKernelProcess(ProcessBuilder pb, DKUtils.ExecOutputConsumer eoc){
            this.pb = pb;
            this.eoc = eoc;
        }

        public ProcessBuilder pb;
        public DKUtils.ExecOutputConsumer eoc;

        public abstract JsonObject getExposableInfo();
    }

    /**
     * Adds command-line rewriting on top of the ProcessBuilder's command; subclasses choose only
     * the index where added arguments go.
     */
    public abstract static class AlterableCommandLineMainKernelProcess extends MainKernelProcess implements Exposables.AlterableCommandLineExposable{

        public AlterableCommandLineMainKernelProcess(ProcessBuilder pb, DKUtils.ExecOutputConsumer eoc){
            super(pb, eoc);
        }

        /**
         * Queried after removals have run, so the index applies to the shortened command.
         */
        protected abstract int insertionPos();

        /**
         * Edits run in a fixed order: removals, then insertions, then modifications. A
         * modification can therefore rewrite an added argument, and a removal never sees one.
         * Example: command [a, -x, 1, b] with remove [-x, \d+], added [[--y]] and insertion at the
         * end gives [a, b, --y].
         */
        @Override
        public void alterCommandLine(List<List<Pattern>> removed, List<SimpleKeyValue> modified, List<List<String>> added){
            List<String> cmd = pb.command();

            // Each removal is a run of patterns that must fully match consecutive arguments; the
            // bound is re-read from cmd.size() on every pass because the list shrinks.
            for (List<Pattern> remove : removed) {
                for (int i = 0 ; i <= cmd.size() - remove.size(); i++) {
                    boolean matches = true;
                    for (int j = 0; j < remove.size(); j++) {
                        matches &= remove.get(j).matcher(cmd.get(i+j)).matches();
                    }
                    // Removing at index i that many times drops the whole matched run, since later
                    // elements shift left after each removal.
                    if (matches) {
                        for (int j = 0; j < remove.size(); j++) {
                            cmd.remove(i);
                        }
                        i--; // stay at the current position to handle multiple successive "remove"
                    }
                }
            }

            // Arguments of each added group go in order, and later groups follow earlier ones at
            // the advancing position.
            int pos = insertionPos();
            for (List<String> add : added) {
                for (String x : add) {
                    cmd.add(pos, x);
                    pos++;
                }
            }

            // For each argument, the first modification whose key pattern matches the whole
            // argument wins and the rest are skipped; arguments with no match are set back
            // unchanged.
            for(int i = 0; i < cmd.size(); i++) {
                String args = cmd.get(i);

                for(SimpleKeyValue modif : modified) {
                    Pattern pattern = Pattern.compile(modif.key);
                    Matcher matcher = pattern.matcher(args);

                    // Because matches() covered the entire argument, appendReplacement yields just
                    // the replacement text, in which $n refers to groups of the key pattern; e.g.
                    // key "--port=(\d+)" with value "--p=$1" turns "--port=80" into "--p=80".
                    if (matcher.matches()) {
                        StringBuffer sb = new StringBuffer();
                        matcher.appendReplacement(sb, modif.value);
                        args = sb.toString();
                        break;
                    }
                }
                cmd.set(i, args);
            }
            // Writes the edited list back as the builder's command.
            pb.command(cmd);
        }
    }

    /**
     * Runs in a local working directory that also serves as its temporary directory; its exposure
     * info is an empty JSON object.
     */
    public static class LocalMainKernelProcess extends AlterableCommandLineMainKernelProcess implements Exposables.LocalExposable {

        private final File workingDir;
        private final WebAppSecurityInfo securityInfo;

        public LocalMainKernelProcess(ProcessBuilder pb, DKUtils.ExecOutputConsumer eoc, File workingDir, WebAppSecurityInfo securityInfo){
            super(pb, eoc);
            this.workingDir = workingDir;
            this.securityInfo = securityInfo;
        }

        @Override
        public DKUtils.ExecOutputConsumer getExecOutputConsumer() {
            return eoc;
        }

        /**
         * Appends added arguments at the end of the command as it stands after removals.
         */
        @Override
        protected int insertionPos() {
            return pb.command().size();
        }

        @Override
        public File getTmpDir() {
            return workingDir;
        }

        @Override
        public WebAppSecurityInfo getSecurityInfo(){
            return securityInfo;
        }

        @Override
        public JsonObject getExposableInfo() {
            // TODO we could add ENV here
            return new JsonObject();
        }
    }

    public static class DockerMainKernelProcess extends AlterableCommandLineMainKernelProcess implements Exposables.DockerExposable {

        private final int containerPort;

        public DockerMainKernelProcess(ProcessBuilder pb, DKUtils.ExecOutputConsumer eoc, int containerPort) {
            super(pb, eoc);
            this.containerPort = containerPort;
        }

        /**
         * Being a fixed index, this needs at least two arguments left after removals, otherwise
         * List.add throws IndexOutOfBoundsException.
         */
        @Override
        protected int insertionPos() {
            // Insert after the first two arguments of the command line
            return 2;
        }

        @Override
        public int getContainerizedPort() {
            return containerPort;
        }
        
        @Override
        public JsonObject getExposableInfo() {
            JsonObject ret = new JsonObject();
            ret.addProperty("exposedPort", getContainerizedPort());
            return ret;
        }
    }

    /**
     * Not command-line alterable; its temporary directory is the ProcessBuilder's working
     * directory, and its properties list is always empty.
     */
    public static class KubernetesMainKernelProcess extends MainKernelProcess implements Exposables.KubernetesExposable {

        private final String executionId;
        private final int containerPort;
        private final String deploymentName;
        private final AuthCtx authCtx;
        private final String projectKey;
        private final String webappId;

        public KubernetesMainKernelProcess(ProcessBuilder pb, DKUtils.ExecOutputConsumer eoc, String executionId, int containerPort, String deploymentName, AuthCtx authCtx, String projectKey, String webappId) {
            super(pb, eoc);
            this.executionId = executionId;
            this.containerPort = containerPort;
            this.deploymentName = deploymentName;
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.webappId = webappId;
        }

        @Override
        public File getTmpDir() {
            return pb.directory();
        }

        @Override
        public String getExecutionId() {
            return executionId;
        }

        public String getDeploymentName() {
            return deploymentName;
        }

        @Override
        public String getNamePrefix() {
            return "dku-webapp";
        }

        /**
         * Builds a new map on each call; the execution-id label uses the same key and value that
         * getSelectors returns, so the selected resources carry it.
         */
        @Override
        public Map<String, String> getLabels() {
            Map<String, String> labels = new HashMap<>();
            labels.put("daltetra.com/dku-execution-id", executionId);
            return labels;
        }

        @Override
        public Map<String, String> getAnnotations() {
            Map<String, String> annotations = new HashMap<>();
            // Annotations record the usage-context type, the submitter identifier from the auth
            // context, the install id, the project key and the web app id.
            annotations.put("daltetra.com/dku-execution-type", ComputeResourceUsageContext.ComputeResourceUsageContextType.WEBAPP_BACKEND.name());
            annotations.put("daltetra.com/dku-exec-submitter", authCtx.getIdentifier());
            annotations.put("daltetra.com/dku-install-id", ApplicationConfigurator.getInstallId());
            annotations.put("daltetra.com/dku-project-key", projectKey);
            annotations.put("daltetra.com/dku-webapp-id", webappId);
            return annotations;
        }

        @Override
        public Map<String, String> getSelectors() {
            Map<String, String> selectors = new HashMap<>();
            selectors.put("daltetra.com/dku-execution-id", executionId);
            return selectors;
        }

        @Override
        public int getContainerizedPort() {
            return containerPort;
        }

        @Override
        public String getExposedService() {
            return "backend";
        }

        @Override
        public String getPropertiesPrefix() {
            return "webapp";
        }

        @Override
        public List<SimpleKeyValue> getProperties() {
            return Lists.newArrayList();
        }

        @Override
        public JsonObject getExposableInfo() {
            JsonObject ret = new JsonObject();
            ret.addProperty("exposedPort", getContainerizedPort());
            return ret;
        }
    }

    /**
     * prepareRun builds the MainKernelProcess that run is then given, so it must be called first.
     */
    MainKernelProcess prepareRun(WebAppBackendInstance pb, ExposedEndpointConsumer.ExposedEndpoint ee) throws Exception ;
    void run(MainKernelProcess mkp) throws Exception;
    void kill();
    public SmartLogTail getLogTail();
    public Integer getPid();
    public Exception getWebAppProcessRunException();

    public void gatherFilesForDiagnostic(File tempFolder);

}
