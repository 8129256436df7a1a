/*
 * Declares the capability interfaces a backend implements so an exposition handler can work with
 * it: a command-line rewrite hook, a containerized port, local process details, or Kubernetes
 * naming and metadata. Handlers cast the plain Exposable they receive to the interface they need,
 * as the Docker handler does with DockerExposable.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.DKUtils.ExecOutputConsumer;
import com.daltetra.dip.webapps.WebAppSecurityInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Exposables {

    public enum ExposableKind {
        WEBAPP, API_DEPLOYER
    }

    public interface Exposable {
    }

    public interface ExposablePrototyper {
        Exposable getPrototype();
    }

    public interface AlterableCommandLineExposable extends Exposable {
        /**
         * Takes argument patterns to remove, extra environment entries and extra argument groups;
         * the Docker handler uses it to replace the network option and add a port mapping.
         */
        void alterCommandLine(List<List<Pattern>> removedPatterns, List<SimpleKeyValue> additionalEnv,
                List<List<String>> additionalArgs);
    }

    public interface ContainerizedExposable extends Exposable {

        int getContainerizedPort();
    }

    public interface LocalExposable extends AlterableCommandLineExposable {

        ExecOutputConsumer getExecOutputConsumer();
        File getTmpDir();

        WebAppSecurityInfo getSecurityInfo();
    }

    public interface DockerExposable extends AlterableCommandLineExposable, ContainerizedExposable {

    }

    public interface KubernetesExposable extends Exposable, ContainerizedExposable {
        
        File getTmpDir();
        
        String getNamePrefix();
        
        String getExecutionId();
        
        Map<String, String> getLabels();
        
        Map<String, String> getAnnotations();
        
        Map<String, String>getSelectors();

        String getPropertiesPrefix();

        List<SimpleKeyValue> getProperties();
        
        String getExposedService();
        
        /**
         * Returns null unless an implementation overrides it.
         */
        default String getExposedServiceId() {
            return null;
        }
    }
}
