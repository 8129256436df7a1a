/*
 * Holds the container execution settings: the named runtime and image-build configs, the default
 * config names, the default webapp exposition JSON for Kubernetes and Docker, the generic
 * override, and the image-rebuild options. The copy constructor deep-copies the lists, the JSON
 * objects and the generic override, and copies the scalar fields by value. Lookups search the
 * config lists by name; the throwing variants wrap the null-returning ones.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfigOverride;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.exposition.DockerDirectExposition;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionParams;
import com.daltetra.dip.exposition.PortForwardExposition;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ContainerSettings {
    /**
     * This is the starting value of maximumConcurrentImageBuilds for new instances.
     */
    public static final int DEFAULT_MAXIMUM_CONCURRENT_IMAGE_BUILDS = 5;
    public List<ContainerExecRuntimeConfig> executionConfigs = new ArrayList<>();
    public List<ContainerExecImageBuildConfig> buildConfigs = new ArrayList<>();
    public String defaultExecutionConfig;
    public String defaultExecutionConfigForVisualRecipesWorkloads;
    public String defaultExecutionConfigForExporters;

    /**
     * Each instance builds its own JsonObject, so editing one instance's exposition does not
     * change another's.
     */
    public JsonObject defaultWebappsK8SExposition = makeDefaultK8SWebappsExposition();
    public JsonObject defaultWebappsDockerExposition = makeDefaultDockerWebappsExposition();

    /**
     * ContainerOverrideMask lays this object over every execution config when it merges settings.
     */
    public ContainerExecRuntimeConfigOverride executionConfigsGenericOverrides = new ContainerExecRuntimeConfigOverride();

    public String cdeBaseImage;
    public boolean cdeEnabled = true;
    public boolean cdePluginSupport = true;
    public boolean autoRebuildCDEImageOnPluginChange = true;

    public boolean automaticRebuildOfOutdatedContainerImages = true;
    public int maximumConcurrentImageBuilds = DEFAULT_MAXIMUM_CONCURRENT_IMAGE_BUILDS;

    public ContainerSettings() {
        super();
    }

    /**
     * Field initializers run before this body, so the default expositions are built and then
     * replaced by deep copies of the source's. Each exec and build config is copied through its
     * own deepCopy, so the copy shares no list elements with the source.
     */
    public ContainerSettings(ContainerSettings containerSettings) {
        containerSettings.executionConfigs.forEach(cfg -> this.executionConfigs.add(cfg.deepCopy()));
        containerSettings.buildConfigs.forEach(cfg -> this.buildConfigs.add(cfg.deepCopy()));
        this.defaultExecutionConfig = containerSettings.defaultExecutionConfig;
        this.defaultExecutionConfigForExporters = containerSettings.defaultExecutionConfigForExporters;
        this.defaultExecutionConfigForVisualRecipesWorkloads = containerSettings.defaultExecutionConfigForVisualRecipesWorkloads;
        this.defaultWebappsK8SExposition = containerSettings.defaultWebappsK8SExposition.deepCopy();
        this.defaultWebappsDockerExposition = containerSettings.defaultWebappsDockerExposition.deepCopy();

        this.executionConfigsGenericOverrides = containerSettings.executionConfigsGenericOverrides.deepCopy();

        this.cdeEnabled = containerSettings.cdeEnabled;
        this.autoRebuildCDEImageOnPluginChange = containerSettings.autoRebuildCDEImageOnPluginChange;
        this.cdePluginSupport = containerSettings.cdePluginSupport;
        this.cdeBaseImage = containerSettings.cdeBaseImage;

        this.automaticRebuildOfOutdatedContainerImages = containerSettings.automaticRebuildOfOutdatedContainerImages;
        this.maximumConcurrentImageBuilds = containerSettings.maximumConcurrentImageBuilds;
    }

    public ContainerSettings deepCopy() {
        return new ContainerSettings(this);
    }

    /**
     * This is the throwing form of the lookup below. A missing name becomes a NotFoundException
     * that carries the name.
     */
    public ContainerExecRuntimeConfig getExecRuntimeConfigByName(String name) throws NotFoundException {
        ContainerExecRuntimeConfig configuration = getExecRuntimeConfigByNameOrNull(name);
        if (configuration == null) {
            throw new NotFoundException("Container configuration not found: " + name);
        }
        return configuration;
    }

    /**
     * StringUtils.equals is null-safe, so a null name matches the first config whose name is also
     * null. When several configs share a name, the first in list order wins.
     */
    public ContainerExecRuntimeConfig getExecRuntimeConfigByNameOrNull(@Nullable String name) {
        return executionConfigs.stream()
            .filter(config -> StringUtils.equals(name, config.name))
            .findFirst()
            .orElse(null);
    }

    public ContainerExecImageBuildConfig getImageBuildConfigByName(String name) throws NotFoundException {
        ContainerExecImageBuildConfig configuration = getImageBuildConfigByNameOrNull(name);
        if (configuration == null) {
            throw new NotFoundException("Container exec image build configuration not found: " + name);
        }
        return configuration;
    }

    /**
     * This calls equals on each config's name, so every build config here needs a non-null name.
     */
    public ContainerExecImageBuildConfig getImageBuildConfigByNameOrNull(String name) {
        return buildConfigs.stream()
            .filter(config -> config.name.equals(name))
            .findFirst()
            .orElse(null);
    }

    /**
     * With a null workload type, the live executionConfigs list itself is returned, so changes to
     * it affect these settings. Otherwise a new filtered list is returned.
     */
    public List<ContainerExecRuntimeConfig> listExecConfigsForWorkloadType(@Nullable WorkloadType workloadType) {
        if (workloadType == null) {
            return executionConfigs;
        } else {
            return executionConfigs.stream().filter(c -> c.supportsWorkloadType(workloadType)).collect(Collectors.toList());
        }
    }

    public void encryptFields(PasswordEncryptionService cryptoService) {
    }

    public void decryptFields(PasswordEncryptionService cryptoService) {
    }

    /**
     * The params object is created reflectively from the exposition type's declared params class.
     * If that creation throws, the exception is ignored and the exposition is serialized without
     * params being set here.
     */
    private static JsonObject makeDefaultK8SWebappsExposition() {
        Exposition ret = new Exposition().withType(PortForwardExposition.META.getType());
        try {
            ret.params = (ExpositionParams) PortForwardExposition.META.getParamsClass().newInstance();
        } catch(Exception e) {
        }
        return JSON.toJsonObject(ret);
    }

    private static JsonObject makeDefaultDockerWebappsExposition() {
        Exposition ret = new Exposition().withType(DockerDirectExposition.META.getType());
        try {
            ret.params = (ExpositionParams) DockerDirectExposition.META.getParamsClass().newInstance();
        } catch(Exception e) {
        }
        return JSON.toJsonObject(ret);
    }

}
