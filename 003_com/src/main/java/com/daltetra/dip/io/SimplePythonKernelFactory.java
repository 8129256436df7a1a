/*
 * Assembles a Python kernel from fluent settings and picks one of three implementations at build
 * time. While no runtime container configuration is set, build() makes a local process kernel;
 * once one is set, it makes a Docker or Kubernetes kernel according to that configuration's type.
 * Setters only record values on the builder, except containerConfName, which looks up both
 * container configurations immediately. Each implementation receives only part of the settings, so
 * some builder options have no effect on the kernel type that is finally chosen.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

public class SimplePythonKernelFactory {

    /**
     * Mutable and meant for one build sequence; a second build() call reuses the stored fields,
     * including the extraEnv map that the first call may have created.
     */
    @NullMarked
    public static class Builder {
        private final AuthCtx owner;
        private final String kernelId;
        private @Nullable String projectKey;
        private GeneralSettingsDAO.@Nullable CGrouppableProcessType cGrouppableProcessType = null;
        private @Nullable String envName = null;
        private @Nullable String pythonPackage = null;
        private @Nullable Map<String, String> pythonLibsForLocal = null;
        private @Nullable ContainerExecImageBuildConfig buildConfig = null;
        private @Nullable ContainerExecRuntimeConfig containerConfig = null;
        private @Nullable String kernelPrefix = null;
        private @Nullable Map<String, String> extraEnv;
        private boolean impersonateKernel = false;
        private boolean useProjectLibs = false;
        private boolean loadInstanceLibsInContainer = false;

        /**
         * Starts true and can only be turned off, through noAdditiveLogging().
         */
        private boolean additiveLogging = true;
        /**
         * Only the local kernel receives this flag; Docker and Kubernetes kernels ignore it.
         */
        private boolean killProcessTreeOnClose = false;

        public Builder(AuthCtx owner, String kernelId) {
            this.owner = Objects.requireNonNull(owner, "owner");
            this.kernelId = Objects.requireNonNull(kernelId, "kernelId");
        }
        
        /**
         * The local kernel ignores buildConfig, kernelPrefix and loadInstanceLibsInContainer. The
         * container kernels ignore cGrouppableProcessType, impersonateKernel, pythonLibsForLocal
         * and killProcessTreeOnClose.
         */
        public SimplePythonKernel build() throws IOException, DKUSecurityException, CodedException {
            // The missing map is replaced with an empty one and stored back in the builder, so
            // both kernel kinds always receive a non-null map.
            if (extraEnv == null)
                extraEnv = new HashMap<>();
            if (containerConfig == null) {
                final LocalSimplePythonKernel kernel = new LocalSimplePythonKernel(
                                            owner,
                                            projectKey, cGrouppableProcessType,
                                            envName, pythonPackage, impersonateKernel, useProjectLibs, pythonLibsForLocal, additiveLogging, kernelId);
                kernel.withExtraEnv(extraEnv);
                kernel.withKillProcessTreeOnClose(killProcessTreeOnClose);
                return kernel;

            } else {

                // Only a DSSAuthCtx owner is checked for permission to use the container
                // configuration; owners of any other AuthCtx type go straight on to build.
                if (owner instanceof DSSAuthCtx) {
                    ((DSSAuthCtx) owner).failIfCantUseContainerConf(containerConfig);
                }

                // envName is passed through as is, including null, and is always tagged as a
                // Python environment.
                CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);

                // The container path expects a build configuration to be set alongside the runtime
                // one; containerConfName sets both, while containerConfig(...) takes them
                // separately.
                assert buildConfig != null;
                // Example: with kernelId "nb1" and no explicit prefix, the prefix becomes "nb1-",
                // while the Docker kernel's own id becomes "nb1-docker".
                String actualKernelPrefix = kernelPrefix != null ? kernelPrefix : kernelId + "-";
                
                SimplePythonKernel kernel;
                switch (containerConfig.type) {
                case DOCKER:
                    kernel = new DockerSimplePythonKernel(kernelId + "-docker", owner, projectKey, buildConfig, containerConfig,
                                                                           codeEnvRef, pythonPackage, actualKernelPrefix, loadInstanceLibsInContainer,
                                                                           useProjectLibs, additiveLogging).withExtraEnv(extraEnv);
                    break;
                case KUBERNETES:
                    kernel = new KubernetesSimplePythonKernel(kernelId + "-k8s", owner, projectKey, buildConfig, containerConfig,
                    		                              codeEnvRef, pythonPackage, actualKernelPrefix, loadInstanceLibsInContainer,
                    		                              useProjectLibs, additiveLogging).withExtraEnv(extraEnv);
                    break;
                default:
                    // Thrown for any container type other than DOCKER or KUBERNETES.
                    throw new IncompatibleClassChangeError();
                }              
                return kernel;
            }  
        }

        public Builder projectKey(@Nullable String projectKey) {
            this.projectKey = projectKey;
            return this;
        }

        public Builder envName(@Nullable String envName) {
            this.envName = envName;
            return this;
        }

        public Builder cGrouppableProcessType(GeneralSettingsDAO.@Nullable CGrouppableProcessType cGrouppableProcessType) {
            this.cGrouppableProcessType = cGrouppableProcessType;
            return this;
        }

        public Builder pythonPackage(@Nullable String pythonPackage) {
            this.pythonPackage = pythonPackage;
            return this;
        }

        public Builder impersonateKernel(boolean impersonateKernel) {
            this.impersonateKernel = impersonateKernel;
            return this;
        }

        public Builder impersonateKernel() {
            return impersonateKernel(true);
        }

        /**
         * The cluster is selected with whatever projectKey holds at the time of this call, so
         * projectKey(...) must be called first for a project-specific lookup. A null name leaves
         * any previously set configurations unchanged.
         */
        public Builder containerConfName(@Nullable String containerConfName) throws IOException, DKUSecurityException {
            if (containerConfName == null) {
                return this;
            } else {
                ContainerSettings containerSettings = new ClusterSelector().selectForProject(owner, projectKey).getContainerSettings();
                containerConfig = containerSettings.getExecRuntimeConfigByName(containerConfName);
                // The build configuration is found through the name stored on the runtime
                // configuration that was just looked up.
                buildConfig = containerSettings.getImageBuildConfigByName(containerConfig.imageBuildConfig);
                return this;
            }
        }

        /**
         * Passing null as containerConfig switches build() back to the local kernel, even if a
         * build configuration is given.
         */
        public Builder containerConfig(@Nullable ContainerExecImageBuildConfig buildConfig, @Nullable ContainerExecRuntimeConfig containerConfig) {
            this.buildConfig = buildConfig;
            this.containerConfig = containerConfig;
            return this;
        }
        
        public Builder useProjectLibs(boolean useProjectLibs) {
            this.useProjectLibs = useProjectLibs;
            return this;
        }

        public Builder useProjectLibs() {
            return useProjectLibs(true);
        }

        public Builder pythonLibsForLocal(@Nullable Map<String, String> pythonLibsForLocal) {
            this.pythonLibsForLocal = pythonLibsForLocal;
            return this;
        }
        
        public Builder kernelPrefix(String kernelPrefix) {
            this.kernelPrefix = kernelPrefix;
            return this;
        }

        public Builder loadInstanceLibsInContainer(boolean loadInstanceLibsInContainer) {
            this.loadInstanceLibsInContainer = loadInstanceLibsInContainer;
            return this;
        }

        public Builder loadInstanceLibsInContainer() {
            return loadInstanceLibsInContainer(true);
        }

        public Builder noAdditiveLogging() {
            additiveLogging = false;
            return this;
        }

        /**
         * A null argument is allowed; build() turns it into an empty map.
         */
        public Builder extraEnv(@Nullable Map<String, String> extraEnv) {
            this.extraEnv = extraEnv;
            return this;
        }

        public Builder killProcessTreeOnClose() {
            this.killProcessTreeOnClose = true;
            return this;
        }
    }
    
    public static Builder builder(AuthCtx owner, String kernelId) {
        return new Builder(owner, kernelId);
    }
    

    /**
     * The logger is named after the package rather than after this class.
     */
    public final static Logger logger = Logger.getLogger("com.daltetra.dip.io");
}
