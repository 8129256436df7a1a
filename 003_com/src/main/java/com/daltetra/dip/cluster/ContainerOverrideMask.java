/*
 * Combines a base ContainerSettings (or SparkSettings) with an override ContainerSettings, but
 * only for the sections whose keys were present in a JSON settings object. fromJsonObject builds
 * the mask from that JSON; apply then deep-copies the base and replaces or merges only the
 * sections whose flags are set. Execution configs are matched by name and merged field by field
 * through the getOverridden overloads. The generic override is then laid on top of every resulting
 * config. Key/value lists are merged by key, with override entries replacing base entries that
 * share a key.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfigOverride;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ContainerOverrideMask
{
	/**
	 * False when the mask came from a null JSON object; both apply methods then return an
	 * unchanged deep copy of the base.
	 */
	public boolean enabled;
	/**
	 * Set when either executionConfigs or executionConfigsGenericOverrides is present, because
	 * apply merges both together.
	 */
	public boolean properties;
	public boolean defaultWebappsK8SExposition;

	/**
	 * A null argument yields a mask with every flag false. Otherwise enabled is true and each
	 * other flag is true only if its key exists with a non-JSON-null value, so
	 * {"executionConfigs": null} gives enabled=true and properties=false.
	 */
	public static ContainerOverrideMask fromJsonObject(JsonObject settings) {
		ContainerOverrideMask mask = new ContainerOverrideMask();
		if (settings == null) return mask;
		mask.enabled = true;

		if (settings.has("executionConfigs") && !settings.get("executionConfigs").isJsonNull()) {
			mask.properties = true; //We merge executionConfigs and executionConfigsGenericOverrides
		}
		if (settings.has("executionConfigsGenericOverrides") && !settings.get("executionConfigsGenericOverrides").isJsonNull()) {
			mask.properties = true;
		}

		if (settings.has("defaultWebappsK8SExposition") && !settings.get("defaultWebappsK8SExposition").isJsonNull()) {
			mask.defaultWebappsK8SExposition = true;
		}

		return mask;
	}

	/**
	 * Base and overrides are both read and never modified; the result is a deep copy of base that
	 * takes its changes only from overrides.
	 */
	public ContainerSettings apply(ContainerSettings base, ContainerSettings overrides) {
		ContainerSettings overriden = JSON.deepCopy(base);

		if (!enabled) return overriden;

		if (properties) {
			// The generic override object is taken as is from overrides, not merged with the
			// base's generic override.
			overriden.executionConfigsGenericOverrides = overrides.executionConfigsGenericOverrides;

			// Both name maps keep only the last config when a list holds two configs with the same
			// name.
			Map<String, ContainerExecRuntimeConfig> baseConfigs = Maps.newHashMap();
			for (ContainerExecRuntimeConfig c : base.executionConfigs) {
				baseConfigs.put(c.name, c);
			}

			Map<String, ContainerExecRuntimeConfig> overridesConfigs = Maps.newHashMap();
			for (ContainerExecRuntimeConfig c : overrides.executionConfigs) {
				overridesConfigs.put(c.name, c);
			}

			// The union of names decides which configs survive: a config in either list appears
			// once in the result, in HashSet iteration order rather than list order.
			Set<String> configNames = Sets.newHashSet();
			configNames.addAll(baseConfigs.keySet());
			configNames.addAll(overridesConfigs.keySet());

			List<ContainerExecRuntimeConfig> configs = Lists.newArrayList();
			for (String name : configNames) {
				ContainerExecRuntimeConfig baseConfig = baseConfigs.get(name);
				ContainerExecRuntimeConfig overridesConfig = overridesConfigs.get(name);

				// If base has "a" and "b" and overrides has "b" and "c", the result holds a (from
				// base), b (merged field by field) and c (from overrides).
				if (baseConfig != null && overridesConfig != null) {
					configs.add(getOverridden(baseConfig, overridesConfig));
				} else if (baseConfig != null) {
					configs.add(baseConfig);
				} else {
					configs.add(overridesConfig);
				}
			}

			List<ContainerExecRuntimeConfig> configsWithGenericOverrides = Lists.newArrayList();

			// This runs after the name merge, so values in the generic override are written over
			// the per-config values unless they are blank.
			for (ContainerExecRuntimeConfig c : configs) {
				configsWithGenericOverrides.add(getOverridden(c, overrides.executionConfigsGenericOverrides));
			}

			overriden.executionConfigs = configsWithGenericOverrides;
		}

		if (defaultWebappsK8SExposition) {
			overriden.defaultWebappsK8SExposition = overrides.defaultWebappsK8SExposition;
		}
		return overriden;
	}

	/**
	 * Only Kubernetes context, kubeconfig path and namespace labels are changed, and only from the
	 * generic override. The Spark configs' own list is kept and no per-name merge happens.
	 */
	public SparkSettings apply(SparkSettings base, ContainerSettings overrides) {
		SparkSettings overriden = JSON.deepCopy(base);
		if (!enabled) return overriden;
		if (properties) {
			for (SparkExecRuntimeConfig conf: overriden.executionConfigs) {
				// Configs whose Kubernetes settings are not managed keep their values unchanged.
				if (conf.kubernetesSettings.managedKubernetes) {
					conf.kubernetesSettings.kubeCtlContext = StringUtils.defaultIfBlank(overrides.executionConfigsGenericOverrides.kubeCtlContext, conf.kubernetesSettings.kubeCtlContext);
					conf.kubernetesSettings.kubeConfigPath = StringUtils.defaultIfBlank(overrides.executionConfigsGenericOverrides.kubeConfigPath, conf.kubernetesSettings.kubeConfigPath);
					conf.kubernetesSettings.namespaceLabels = getOverriddenLabels(conf.kubernetesSettings.namespaceLabels, overrides.executionConfigsGenericOverrides.namespaceLabels);
				}
			}

		}
		return overriden;
	}


	/**
	 * Each field comes from overrides unless that value is blank, in which case the base value
	 * stays. For example, a base dockerHost "h1" with an override of " " gives "h1". The result is
	 * a fresh copy whenever base has a type.
	 */
	public static ContainerExecRuntimeConfig getOverridden(ContainerExecRuntimeConfig base, ContainerExecRuntimeConfig overrides) {
	    // When base is missing or has no type, overrides is used instead. It is deep-copied only
	    // if it has a type; otherwise the overrides reference itself, possibly null, is returned.
	    if (null == base || null == base.type) {
            if (null == overrides || null == overrides.type) return overrides;
            return JSON.deepCopy(overrides);
        }

		if (null == overrides) {
			return JSON.deepCopy(base);
		}

		ContainerExecRuntimeConfig config = JSON.deepCopy(base);

		// A config marked final keeps all of its base values, and the override only serves to
		// yield a copy.
		if (!config.isFinal) {
			config.properties = ContainerOverrideMask.getOverridden(config.properties, overrides.properties);

			config.dockerRuntimeConfig.pullRepositoryURL = StringUtils.defaultIfBlank(overrides.dockerRuntimeConfig.pullRepositoryURL, config.dockerRuntimeConfig.pullRepositoryURL);
			config.dockerRuntimeConfig.dockerCertPath = StringUtils.defaultIfBlank(overrides.dockerRuntimeConfig.dockerCertPath, config.dockerRuntimeConfig.dockerCertPath);
			config.dockerRuntimeConfig.dockerHost = StringUtils.defaultIfBlank(overrides.dockerRuntimeConfig.dockerHost, config.dockerRuntimeConfig.dockerHost);
			config.dockerRuntimeConfig.dockerNetwork = StringUtils.defaultIfBlank(overrides.dockerRuntimeConfig.dockerNetwork, config.dockerRuntimeConfig.dockerNetwork);
			config.dockerRuntimeConfig.dockerRuntime = StringUtils.defaultIfBlank(overrides.dockerRuntimeConfig.dockerRuntime, config.dockerRuntimeConfig.dockerRuntime);
			config.dockerRuntimeConfig.dockerGpus = StringUtils.defaultIfBlank(overrides.dockerRuntimeConfig.dockerGpus, config.dockerRuntimeConfig.dockerGpus);

			config.kubernetesRuntimeConfig.pullRepositoryURL = StringUtils.defaultIfBlank(overrides.kubernetesRuntimeConfig.pullRepositoryURL, config.kubernetesRuntimeConfig.pullRepositoryURL);
			config.kubernetesRuntimeConfig.imagePullSecretName = StringUtils.defaultIfBlank(overrides.kubernetesRuntimeConfig.imagePullSecretName, config.kubernetesRuntimeConfig.imagePullSecretName);
			config.kubernetesRuntimeConfig.kubeCtlContext = StringUtils.defaultIfBlank(overrides.kubernetesRuntimeConfig.kubeCtlContext, config.kubernetesRuntimeConfig.kubeCtlContext);
			config.kubernetesRuntimeConfig.kubeConfigPath = StringUtils.defaultIfBlank(overrides.kubernetesRuntimeConfig.kubeConfigPath, config.kubernetesRuntimeConfig.kubeConfigPath);
			config.kubernetesRuntimeConfig.kubernetesNamespace = StringUtils.defaultIfBlank(overrides.kubernetesRuntimeConfig.kubernetesNamespace, config.kubernetesRuntimeConfig.kubernetesNamespace);
			// The OR means an override can switch these flags on but never off: base true with
			// override false stays true.
			config.kubernetesRuntimeConfig.createNamespace = overrides.kubernetesRuntimeConfig.createNamespace || config.kubernetesRuntimeConfig.createNamespace;
			config.kubernetesRuntimeConfig.ensureNamespaceCompliance = overrides.kubernetesRuntimeConfig.ensureNamespaceCompliance || config.kubernetesRuntimeConfig.ensureNamespaceCompliance;
			config.kubernetesRuntimeConfig.namespaceLabels = getOverriddenLabels(config.kubernetesRuntimeConfig.namespaceLabels, overrides.kubernetesRuntimeConfig.namespaceLabels);
		}

		return config;
	}

	/**
	 * This is the generic override variant. It touches only the Kubernetes runtime fields and the
	 * properties, leaving the Docker fields as they are. A base that is null or has no type is
	 * returned unchanged.
	 */
	public static ContainerExecRuntimeConfig getOverridden(ContainerExecRuntimeConfig base, ContainerExecRuntimeConfigOverride overrides) {
        if (null != base && null != base.type) {
            ContainerExecRuntimeConfig config = JSON.deepCopy(base);
            if (!config.isFinal) {
                //Only override non-final configs
                config.properties = ContainerOverrideMask.getOverridden(config.properties, overrides.properties);

                config.kubernetesRuntimeConfig.pullRepositoryURL = StringUtils.defaultIfBlank(overrides.pullRepositoryURL, config.kubernetesRuntimeConfig.pullRepositoryURL);
                config.kubernetesRuntimeConfig.imagePullSecretName = StringUtils.defaultIfBlank(overrides.imagePullSecretName, config.kubernetesRuntimeConfig.imagePullSecretName);
                config.kubernetesRuntimeConfig.kubeCtlContext = StringUtils.defaultIfBlank(overrides.kubeCtlContext, config.kubernetesRuntimeConfig.kubeCtlContext);
                config.kubernetesRuntimeConfig.kubeConfigPath = StringUtils.defaultIfBlank(overrides.kubeConfigPath, config.kubernetesRuntimeConfig.kubeConfigPath);
                config.kubernetesRuntimeConfig.kubernetesNamespace = StringUtils.defaultIfBlank(overrides.kubernetesNamespace, config.kubernetesRuntimeConfig.kubernetesNamespace);
                config.kubernetesRuntimeConfig.createNamespace = overrides.createNamespace || config.kubernetesRuntimeConfig.createNamespace;
                config.kubernetesRuntimeConfig.ensureNamespaceCompliance = overrides.ensureNamespaceCompliance || config.kubernetesRuntimeConfig.ensureNamespaceCompliance;
                config.kubernetesRuntimeConfig.namespaceLabels = getOverriddenLabels(config.kubernetesRuntimeConfig.namespaceLabels, overrides.namespaceLabels);
            }
            return config;
        }
        return base;
	}

	/**
	 * Entries that are null or have a blank key are dropped. For a shared key the override entry
	 * wins. The result's order follows HashMap iteration, not the input order.
	 */
	private static List<SimpleKeyValue> getOverriddenLabels(List<SimpleKeyValue> base, List<SimpleKeyValue> overrides) {
		Map<String, SimpleKeyValue> merged = Maps.newHashMap();
		for (SimpleKeyValue kv: base) {
			if (kv != null && StringUtils.isNotBlank(kv.key)) {
				merged.put(kv.key, kv);
			}
		}
		for (SimpleKeyValue kv: overrides) {
			if (kv != null && StringUtils.isNotBlank(kv.key)) {
				merged.put(kv.key, kv);
			}
		}
		return Lists.newArrayList(merged.values());
	}

	/**
	 * Base order is kept, with each base entry replaced by the override entry of the same key.
	 * Override entries whose key base lacks are appended in override order. For example, base
	 * [a=1, b=2] with overrides [b=9, c=3] gives [a=1, b=9, c=3].
	 */
	private static List<SimpleKeyValue> getOverridden(List<SimpleKeyValue> base, List<SimpleKeyValue> overrides) {
		Map<String, SimpleKeyValue> overridesMap = Maps.newHashMap();
		for (SimpleKeyValue kv : overrides) {
			overridesMap.put(kv.key, kv);
		}

		Set<String> keys = Sets.newHashSet();

		List<SimpleKeyValue> ret = Lists.newArrayList();

		for (SimpleKeyValue kv : base) {
			if (overridesMap.containsKey(kv.key)) ret.add(overridesMap.get(kv.key));
			else ret.add(kv);
			keys.add(kv.key);
		}

		for (SimpleKeyValue kv : overrides) {
			if (!keys.contains(kv.key)) {
				ret.add(kv);
			}
		}

		return ret;
	}

}
