/*
 * Holds one named Docker or Kubernetes execution runtime: its key/value properties, who may use
 * it, the workload type it accepts, and its Docker and Kubernetes sub-configs. The copy
 * constructors rebuild the property and group lists and deep-copy both sub-configs, so a copy can
 * be edited without changing its source. All settings derived from properties (dev tunnel, image
 * pull policy, excluded environment variables) are read through the two-argument getProperty,
 * which falls back to a default when the value is missing or blank.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.containers.exec.kubernetes.KubernetesPropertySource;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.security.AuthCtx;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ContainerExecRuntimeConfig extends ContainerExecUtils.ContainerExecRuntimeBaseConfig implements KubernetesPropertySource {

    public String name;

    public enum Container { DOCKER, KUBERNETES }
    public Container type;

    public List<SimpleKeyValue> properties = new ArrayList<>();
    public enum UsableBy { ALL, ALLOWED };
    public UsableBy usableBy = ContainerExecRuntimeConfig.UsableBy.ALL;

    public List<String> allowedGroups = new ArrayList<>();

    public WorkloadType workloadType = WorkloadType.ANY;

    public ContainerExecUtils.DockerRuntimeConfig dockerRuntimeConfig = new ContainerExecUtils.DockerRuntimeConfig();
    public ContainerExecUtils.KubernetesRuntimeConfig kubernetesRuntimeConfig = new ContainerExecUtils.KubernetesRuntimeConfig();

    public final String DKU_TMPDIR = "/tmp";

    public boolean isFinal = false;

    public ContainerExecRuntimeConfig() {
        super(null);
    }

    public ContainerExecRuntimeConfig(@Nullable String imageBuildConfig) {
        super(imageBuildConfig);
    }

    public ContainerExecRuntimeConfig(ContainerExecRuntimeConfig containerExecRuntimeConfig) {
        // Passes on the source's own image build config; the two-argument constructor below lets a
        // caller give the copy a different one.
        this(containerExecRuntimeConfig.imageBuildConfig, containerExecRuntimeConfig);
    }

    public ContainerExecRuntimeConfig(String imageBuildConfig, ContainerExecRuntimeConfig containerExecRuntimeConfig) {
        super(imageBuildConfig);
        name = containerExecRuntimeConfig.name;
        type = containerExecRuntimeConfig.type;
        // Builds a new SimpleKeyValue for each entry and adds it to this object's own list, rather
        // than sharing the source's list.
        containerExecRuntimeConfig.properties.forEach(kv -> properties.add(new SimpleKeyValue(kv)));
        usableBy = containerExecRuntimeConfig.usableBy;
        allowedGroups.addAll(containerExecRuntimeConfig.allowedGroups);

        dockerRuntimeConfig = containerExecRuntimeConfig.dockerRuntimeConfig.deepCopy();
        kubernetesRuntimeConfig = containerExecRuntimeConfig.kubernetesRuntimeConfig.deepCopy();

        this.isFinal = containerExecRuntimeConfig.isFinal;

        workloadType = containerExecRuntimeConfig.workloadType;
    }

    public ContainerExecRuntimeConfig deepCopy() {
        return new ContainerExecRuntimeConfig(this);
    }

    @Override
    public @Nullable String getProperty(String key) {
        // Linear scan in list order, so if a key appears twice the first entry wins;
        // StringUtils.equals also matches a null key against a null entry key.
        for (SimpleKeyValue p : properties) {
            if (StringUtils.equals(key, p.key))
                return p.value;
        }
        return null;
    }

    /**
     * A null context always passes, and so does ALL. Under ALLOWED, admins pass and any other user
     * passes only if one of their groups is in allowedGroups, so an empty list admits admins
     * alone. Any other value reaches the Error; a null usableBy does too, because both == checks
     * fail.
     */
    public boolean isFreelyUsableBy(AuthCtx authCtx) {
        if (authCtx == null) {
            return true;
        }

        if (usableBy == UsableBy.ALL) {
            return true;
        }

        if (usableBy == UsableBy.ALLOWED) {
            if (authCtx.isAdmin()) {
                return true;
            }

            for (String allowedGroup : allowedGroups) {
                if (authCtx.getGroupsIfRelevant().contains(allowedGroup)) {
                    return true;
                }
            }
            return false;
        }
        throw new Error("Invalid usableBy value: " + usableBy);
    }

    public String getProperty(String key, String defaultValue) {
        // defaultIfBlank also replaces whitespace-only values, so a property set to "  " yields
        // defaultValue, just as a missing key does.
        return StringUtils.defaultIfBlank(getProperty(key), defaultValue);
    }

    public boolean supportsWorkloadType(WorkloadType wt) {
        // A config of ANY accepts every requested type, but a request for ANY matches only a
        // config that is itself ANY.
        return this.workloadType == wt || this.workloadType == WorkloadType.ANY;
    }

    public ContainerDevTunnel.Config getDevTunnelConfig() {
        // Boolean.parseBoolean is true only for "true" in any letter case; any other text, such as
        // "yes" or "1", leaves the tunnel disabled.
        return new ContainerDevTunnel.Config(this, Boolean.parseBoolean(getProperty("dku.kubernetes.containerDevTunnel.enabled", "false")));
    }

    public String getKubernetesImagePullPolicy() {
        // The same parse applies here: "TRUE" gives "Always", while "on" gives "IfNotPresent".
        return Boolean.parseBoolean(getProperty("dku.kubernetes.alwaysPullImage", "false")) ? "Always" : "IfNotPresent";
    }

    public Pattern getExcludedEnvVarsPattern() {
        String excludedEnvVarsPatternStr = getProperty("env_vars.excluded_from_propagation", "");
        // A blank per-config pattern falls back to the application-wide parameter, and then to the
        // built-in pattern that excludes PATH, HOME, XDG_* and similar variables.
        if (StringUtils.isBlank(excludedEnvVarsPatternStr)) {
            excludedEnvVarsPatternStr = ApplicationConfigurator
                    .getParams()
                    .getParam(
                            "dku.k8s.env_vars.excluded_from_propagation",
                            "^(PYTHONPATH|PATH|USER|UID|HOME|PWD|TMPDIR|XDG_.*)$");
        }

        // The pattern is compiled on every call, and an invalid regex in either source throws
        // PatternSyntaxException here.
        return Pattern.compile(excludedEnvVarsPatternStr);
    }
}
