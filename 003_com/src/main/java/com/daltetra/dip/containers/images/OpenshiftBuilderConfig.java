/*
 * Holds the settings for building images on OpenShift. These cover cluster and namespace, service
 * account, internal registry address, an optional external registry with TLS options, target
 * namespaces, push targets, node selector, labels, annotations and resource limits.
 * getInternalRegistryUrl joins the internal registry address with the namespace. equals and
 * hashCode count the TLS verify flag only when an external registry URL is set. They count the
 * certs directory only when TLS verification is also on.
 */
package com.daltetra.dip.containers.images;

import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.PathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class OpenshiftBuilderConfig {
    public String clusterId;
    public boolean createNamespace;
    public String namespace;
    public String serviceAccount;
    /**
     * Default address of the in-cluster OpenShift image registry service.
     */
    public String internalRegistryUrl = "image-registry.openshift-image-registry.svc:5000";
    public String externalRegistryUrl;
    /**
     * Defaults to true; its value matters to equals and hashCode only when externalRegistryUrl is
     * non-blank.
     */
    public boolean externalRegistryTlsVerify = true;
    public String externalRegistryCertsDir;
    public List<String> targetNamespaces = new ArrayList<>();
    public Collection<ImagePushConfig> pushConfigs = new ArrayList<>();
    public String nodeSelector;
    public List<SimpleKeyValue> additionalLabels = new ArrayList<>();
    public List<SimpleKeyValue> additionalAnnotations = new ArrayList<>();
    public ContainerExecUtils.K8SContainerLimits kubernetesResources = new ContainerExecUtils.K8SContainerLimits();

    public OpenshiftBuilderConfig() {}

    /**
     * The source's lists must be non-null. The label, annotation and namespace lists become new
     * ArrayLists that hold the same element objects as the source.
     */
    protected OpenshiftBuilderConfig(OpenshiftBuilderConfig openshiftBuilderConfig) {
        clusterId = openshiftBuilderConfig.clusterId;
        createNamespace = openshiftBuilderConfig.createNamespace;
        namespace = openshiftBuilderConfig.namespace;
        serviceAccount = openshiftBuilderConfig.serviceAccount;
        internalRegistryUrl = openshiftBuilderConfig.internalRegistryUrl;
        externalRegistryUrl = openshiftBuilderConfig.externalRegistryUrl;
        externalRegistryTlsVerify = openshiftBuilderConfig.externalRegistryTlsVerify;
        externalRegistryCertsDir = openshiftBuilderConfig.externalRegistryCertsDir;
        nodeSelector = openshiftBuilderConfig.nodeSelector;
        additionalLabels = new ArrayList<>(openshiftBuilderConfig.additionalLabels);
        additionalAnnotations = new ArrayList<>(openshiftBuilderConfig.additionalAnnotations);
        // Built with the K8SContainerLimits copy constructor, so the source's limits must be
        // non-null.
        kubernetesResources = new ContainerExecUtils.K8SContainerLimits(openshiftBuilderConfig.kubernetesResources);
        targetNamespaces = new ArrayList<>(openshiftBuilderConfig.targetNamespaces);
        // Unlike the lists above, each push config is deep-copied into the field-initialised empty
        // collection.
        pushConfigs.addAll(openshiftBuilderConfig.pushConfigs.stream().map(ImagePushConfig::deepcopy).collect(Collectors.toCollection(ArrayList::new)));
    }

    public String getInternalRegistryUrl() {
        // A namespace made only of whitespace counts as absent.
        if (StringUtils.isNotBlank(this.namespace)) {
            // With a non-blank namespace, the namespace is appended after the registry URL as
            // normalised by PathUtils.slashes. Otherwise only the normalised URL is returned, with
            // a different flag.
            return PathUtils.slashes(this.internalRegistryUrl, false, true, true, "") + this.namespace;
        }

        return PathUtils.slashes(this.internalRegistryUrl, false, false, true, "");
    }

    public OpenshiftBuilderConfig deepCopy() {
        return new OpenshiftBuilderConfig(this);
    }

    @Override
    public int hashCode() {
        // externalRegistryUrl is always hashed; the TLS settings that depend on it are appended
        // below.
        ArrayList<Object> hashCodeArgs = new ArrayList<>(Arrays.asList(
                clusterId,
                createNamespace,
                namespace,
                serviceAccount,
                internalRegistryUrl,
                externalRegistryUrl,
                nodeSelector,
                additionalLabels,
                additionalAnnotations,
                kubernetesResources,
                targetNamespaces,
                pushConfigs
        ));

        // Mirrors equals. With a blank external URL, two configs that differ only in TLS flag or
        // certs directory compare equal and hash alike.
        if (StringUtils.isNotBlank(externalRegistryUrl)) {
            hashCodeArgs.add(externalRegistryTlsVerify);
            if (externalRegistryTlsVerify) {
                hashCodeArgs.add(externalRegistryCertsDir);
            }
        }

        return Arrays.hashCode(hashCodeArgs.toArray());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OpenshiftBuilderConfig that = (OpenshiftBuilderConfig) o;
        // Only this side's URL is tested, but externalRegistryUrl must match below, so both sides
        // take the same path and equals stays symmetric.
        if (StringUtils.isNotBlank(externalRegistryUrl)) {
            if (!Objects.equals(externalRegistryTlsVerify, that.externalRegistryTlsVerify)) return false;
            if (externalRegistryTlsVerify) {
                if (!Objects.equals(externalRegistryCertsDir, that.externalRegistryCertsDir)) return false;
            }
        }
        // The boolean is compared first; the remaining fields are compared in turn, and && stops
        // at the first mismatch.
        return Objects.equals(createNamespace, that.createNamespace) &&
                Objects.equals(clusterId, that.clusterId) &&
                Objects.equals(namespace, that.namespace) &&
                Objects.equals(serviceAccount, that.serviceAccount) &&
                Objects.equals(internalRegistryUrl, that.internalRegistryUrl) &&
                Objects.equals(externalRegistryUrl, that.externalRegistryUrl) &&
                Objects.equals(nodeSelector, that.nodeSelector) &&
                Objects.equals(additionalLabels, that.additionalLabels) &&
                Objects.equals(additionalAnnotations, that.additionalAnnotations) &&
                Objects.equals(kubernetesResources, that.kubernetesResources) &&
                Objects.equals(targetNamespaces, that.targetNamespaces) &&
                Objects.equals(pushConfigs, that.pushConfigs);
    }
}
