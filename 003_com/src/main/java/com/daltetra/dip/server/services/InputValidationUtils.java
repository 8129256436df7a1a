/*
 * Validates admin settings and throws IllegalArgumentException at the first problem found,
 * returning nothing on success. For container and Spark settings, build configurations must have
 * non-blank, unique names. Each execution configuration must have a non-blank, unique name and
 * refer to a build configuration by a name collected in the first pass, so build configurations
 * are always checked first. Offload settings are checked in stages, according to which storage
 * features are enabled.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkImageBuildConfig;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class InputValidationUtils {

    private InputValidationUtils() {}

    public static void validateContainerSettings(ContainerSettings containerSettings) {
        Set<String> buildConfigNames = new HashSet<>();
        for (ContainerExecImageBuildConfig buildConfig: containerSettings.buildConfigs) {
            if (StringUtils.isBlank(buildConfig.name))
                throw new IllegalArgumentException("The name of one of the container execution image build configurations is empty.");
            buildConfigNames.add(buildConfig.name);
        }
        // Duplicates are found by comparing set size with list size. For example, names a, b, a
        // give a set of 2 against a list of 3. The message does not say which name repeats.
        if (buildConfigNames.size() != containerSettings.buildConfigs.size())
            throw new IllegalArgumentException("Multiple container execution image build configurations have the same name.");

        Set<String> containerExecSettingNames = new HashSet<>();
        for (ContainerExecRuntimeConfig containerExecRuntimeConfig: containerSettings.executionConfigs) {
            if (StringUtils.isBlank(containerExecRuntimeConfig.name))
                throw new IllegalArgumentException("The name of one of the container execution configurations is empty.");
            // A null reference fails here too, since blank and null names were rejected above and
            // never entered the set.
            if (!buildConfigNames.contains(containerExecRuntimeConfig.imageBuildConfig))
                throw new IllegalArgumentException("One of the container execution configurations references an unknown image build configuration.");
            containerExecSettingNames.add(containerExecRuntimeConfig.name);
        }

        // Execution names are checked only among execution configurations, so one may share a name
        // with a build configuration.
        if (containerExecSettingNames.size() != containerSettings.executionConfigs.size())
            throw new IllegalArgumentException("Multiple container execution configurations have the same name.");
    }

    public static void validateSparkSettings(SparkSettings sparkSettings) {
        Set<String> buildConfigNames = new HashSet<>();
        for (SparkImageBuildConfig buildConfig: sparkSettings.buildConfigs) {
            if (StringUtils.isBlank(buildConfig.name))
                throw new IllegalArgumentException("The name of one of the spark image build configurations is empty.");
            buildConfigNames.add(buildConfig.name);
        }
        if (buildConfigNames.size() != sparkSettings.buildConfigs.size())
            throw new IllegalArgumentException("Multiple spark image build configurations have the same name.");

        Set<String> sparkExecSettingNames = new HashSet<>();
        for (SparkExecRuntimeConfig sparkExecRuntimeConfig: sparkSettings.executionConfigs) {
            // Only managed-Kubernetes configurations are checked. Others may have blank names or
            // unknown build references, and they do not count toward duplicates.
            if (sparkExecRuntimeConfig.kubernetesSettings.managedKubernetes) {
                if (StringUtils.isBlank(sparkExecRuntimeConfig.name))
                    throw new IllegalArgumentException("The name of one of the spark execution configurations is empty.");
                if (!buildConfigNames.contains(sparkExecRuntimeConfig.imageBuildConfig))
                    throw new IllegalArgumentException("One of the spark execution configurations references an unknown image build configuration.");
                sparkExecSettingNames.add(sparkExecRuntimeConfig.name);
            }
        }

        // The count must use the same filter as the loop. Otherwise unmanaged configurations would
        // enlarge the list and falsely trigger the duplicate error.
        if (sparkExecSettingNames.size() != sparkSettings.executionConfigs.stream().filter(cfg -> cfg.kubernetesSettings.managedKubernetes).toList().size())
            throw new IllegalArgumentException("Multiple spark execution configurations have the same name.");
    }

    public static void validateOffloadSettings(GeneralSettingsDAO.OffloadSettings s) {
        // With remote storage disabled, nothing else is checked, even a blank connection or
        // negative thresholds.
        if (!s.isRemoteStorageEnabled()) return;

        if (StringUtils.isBlank(s.connectionName)) throw new IllegalArgumentException("Remote model storage connection must be defined");

        // The connection is required whenever remote storage is on, but the thresholds matter only
        // when offloading is also on.
        if (!s.isOffloadEnabled()) return;

        // Zero is accepted for both thresholds.
        if (s.minModelSizeMB < 0) throw new IllegalArgumentException("Remote model storage minimum model size must be greater than or equal to 0");

        if (s.minCreationAgeDays < 0) throw new IllegalArgumentException("Remote model storage minimum model age must be greater than or equal to 0");
    }
}
