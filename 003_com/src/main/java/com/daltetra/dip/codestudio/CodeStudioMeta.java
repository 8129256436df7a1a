/*
 * Defines the contract that each Code Studio type implements, plus the mutable data holders passed
 * into and returned from its steps. An implementation declares its type string and template params
 * class, then turns a template into specs for creation (files to write), image build (a Dockerfile
 * and sync zones), launch (Kubernetes YAML, exposed ports and services, sync settings) and export
 * or import. The holders are plain public-field objects whose lists and maps start out empty, so
 * implementations can append to them without null checks. Requests and results flow through these
 * holders rather than through return-value builders.
 */
package com.daltetra.dip.codestudio;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplateParams;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.PortForwardExposition;
import com.daltetra.dip.exposition.PortForwardToServiceExposition;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface CodeStudioMeta {
    public String getType();
    public boolean isPublic();
    public Class<? extends CodeStudioTemplateParams> templateParamsClass();
    /**
     * Reports which code environments the given template uses.
     */
    public List<CodeEnvModel.CodeEnvUsage> collectUsages(final CodeStudioTemplate codeStudioTemplate);
    public CodeStudioTemplate.CodeStudioTemplateType getTemplateType();
    public CodeStudioObject.CodeStudioObjectType getCodeStudioType(CodeStudioTemplate codeStudioTemplate);
    /**
     * Each spec method takes a matching env holder with the inputs for that phase and may throw
     * any exception.
     */
    public CreationSpec getCreationSpec(AuthCtx authCtx, final CodeStudioTemplate codeStudioTemplate, CreationEnv env) throws Exception;
    public ImageBuildSpec getBuildSpec(AuthCtx authCtx, final CodeStudioTemplate codeStudioTemplate, ImageBuildEnv env) throws Exception;
    public CodeStudioLaunchSpec getLaunchSpec(AuthCtx authCtx, final CodeStudioTemplate codeStudioTemplate, CodeStudioLaunchEnv env) throws Exception;
    public TemplateExportSpec exportTemplate(AuthCtx authCtx, final CodeStudioTemplate codeStudioTemplate) throws Exception;
    /**
     * Receives the template being imported (intent), the exported spec produced by exportTemplate,
     * and the import options such as code env remappings, and returns the resulting template.
     */
    public CodeStudioTemplate importTemplate(final AuthCtx authCtx, final CodeStudioTemplate intent, final TemplateExportSpec in, TemplateImportSpec spec) throws Exception;

    public static class CreationSpec {
        /**
         * Four independent key/value lists, all empty by default, so an implementation only fills
         * the ones it needs.
         */
        public List<SimpleKeyValue> codeStudioVersionedFiles = Lists.newArrayList();
        public List<SimpleKeyValue> codeStudioResourcesFiles = Lists.newArrayList();
        public List<SimpleKeyValue> userVersionedFiles = Lists.newArrayList();
        public List<SimpleKeyValue> userResourcesFiles = Lists.newArrayList();
    }

    public static class CreationEnv {
        public CodeStudioObject codeStudio;
        public String tmpDir;
    }

    /**
     * Only zone and pathInContainer have chaining setters that return this; the other fields are
     * assigned directly.
     */
    public static class SyncZoneInstance {
        public String zone;
        public String pathInZone;
        public String pathInContainer;
        /**
         * Defaults to false, as does every boolean field in these holders unless explicitly
         * initialised.
         */
        public boolean oneWay;
        public String id;

        public SyncZoneInstance withZone(String zone) {
            this.zone = zone;
            return this;
        }

        public SyncZoneInstance withPathInContainer(String pathInContainer) {
            this.pathInContainer = pathInContainer;
            return this;
        }
    }

    public static class ImageBuildSpec {
        public String dockerfile;
        public List<SyncZoneInstance> syncedZones = Lists.newArrayList();
    }

    public static class ImageBuildEnv {
        public String buildDir;
        public String workingDir;
        public GeneralSettingsDAO.GlobalCodeEnvsExtraSettings globalCodeEnvsExtraSettings;
    }

    public enum CodeStudioLaunchedFrom {
        CODE_STUDIO, WEBAPP
    }

    public static class CodeStudioLaunchEnv {
        public String projectKey;
        public String executionId;
        public String apiTicket;
        public String workingDir;
        public ContainerExecRuntimeConfig containerConfig;
        public String baseUrlLNT;
        public String baseUrlLNTPerPort;
        public String templateImage;
        public Map<String, String> labels = Maps.newHashMap();
        public Map<String, String> annotations = Maps.newHashMap();
        public CodeStudioLaunchedFrom launchedFrom;
        /**
         * Starts as false, so a launch is not publicly exposed unless a caller sets it.
         */
        public boolean publiclyExposed = false;
    }

    public static class CodeStudioWebAppLaunchEnv extends CodeStudioLaunchEnv {
        /**
         * Boxed Integer, so it stays null when no port is chosen for display.
         */
        public Integer exposedPortToDisplay;
    }

    public static class ExposedCodeStudioPort {
        public String label; // for display
        public int port;
        public String proxiedUrlSuffix;
        public String proxyPrefixHeaderName;
        public boolean exposeHtml;
        /**
         * Each port starts with a port-forward exposition with default params;
         * allowExpositionOverride stays false unless set.
         */
        public Exposition exposition = new Exposition().withType(PortForwardExposition.META.getType()).withParams(new PortForwardExposition.PortForwardExpositionParams());
        public boolean allowExpositionOverride = false;
        /**
         * Boxed, so null means no separate container port was given.
         */
        public Integer containerPort;
        public String readinessProbeUrl;
    }

    // Port which is not exposed from the pod but from a service
    public static class ExposedCodeStudioService {
        public String label; // for display
        public int port;
        public String service; // This is the "friendly" K8S service name without hashes.
        public int localPort; // service port, to be forwarded on a random port
        /**
         * The default exposition forwards to a service rather than to the pod, matching this
         * holder's purpose.
         */
        public Exposition exposition = new Exposition().withType(PortForwardToServiceExposition.META.getType()).withParams(new PortForwardToServiceExposition.PortForwardToServiceExpositionParams());
        public boolean allowExpositionOverride = false;
    }

    public enum CodeStudioCommandBehavior {
        /**
         * Only FIRE_AND_FORGET has wait set to false; the other three return true from shouldWait.
         */
        FIRE_AND_FORGET(false), WAIT_FOR_RETURN_VALUE(true), WAIT_FOR_RETURN_VALUE_AND_REFRESH_VIEW(true), WAIT_FOR_RETURN_VALUE_IN_BACKGROUND(true);

        private boolean wait;

        private CodeStudioCommandBehavior(boolean wait) {
            this.wait = wait;
        }

        public boolean shouldWait() {
            return this.wait;
        }
    }

    public static class CodeStudioCustomCommand {
        public String name;
        public String label;
        public String command;
        public String icon;
        public String description;
        /**
         * A command that does not set behavior is treated as fire-and-forget and does not wait.
         */
        public CodeStudioCommandBehavior behavior = CodeStudioCommandBehavior.FIRE_AND_FORGET;
    }

    public static class CodeStudioLaunchSpec {
        public String yaml; // multiline yaml to be used in kubectl apply

        /**
         * The head object type defaults to a deployment.
         */
        public String k8sHeadObjectType = "deployment";
        public String k8sHeadObjectName; // As an option, you can specify an object to discover a pod from but its name does not include generated hash

        public List<String> selector = Lists.newArrayList(); // name selector (without hash). Ignored if k8sHeadObjectName is set
        public List<ExposedCodeStudioPort> exposedPorts = Lists.newArrayList();
        public List<ExposedCodeStudioService> exposedServices = Lists.newArrayList(); // K8S Services
        public String readinessProbeUrl;
        public List<SimpleKeyValue> readinessProbeHeaders = Lists.newArrayList();
        /**
         * A plain boolean, so TCP readiness is off unless enabled.
         */
        public boolean useTcpReadiness;
        /**
         * Null means no initial sync timeout was specified.
         */
        public Integer initialSyncTimeoutInMinutes;

        public List<String> entrypoints = Lists.newArrayList(); // fullpath
        public List<SyncZoneInstance> syncedZones = Lists.newArrayList();
        public List<String> excludedFromSync = Lists.newArrayList(); // fullpath
        public String fileAdjustmentScript;

        public List<CodeStudioCustomCommand> customCommands = Lists.newArrayList();

        public Map<String, String> extraAnnotations = Maps.newHashMap();
        public Map<String, String> extraLabels = Maps.newHashMap();
    }

    public static class TemplateExportResource {
        public String localPath;
        public String exportedPath;
    }

    public static class TemplateExportSpec {
        /**
         * Resources are keyed by a string, with each entry holding both the local and the exported
         * path.
         */
        public Map<String, TemplateExportResource> resourcesMap = Maps.newHashMap();
        public List<CodeEnvModel.UsedCodeEnvRef> usedCodeEnvRefs = new ArrayList<>();
    }

    public static class TemplateImportSpec {
        /**
         * When false, which is the default, the import does not target a plugin.
         */
        public boolean importToPlugin;
        public List<ProjectRemappingSettings.CodeEnvRemapping> codeEnvs = new ArrayList<>();
    }
}
