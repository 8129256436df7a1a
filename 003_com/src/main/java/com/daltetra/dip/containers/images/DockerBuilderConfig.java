/*
 * Holds the Docker daemon connection settings (host, certificate path, TLS verification) and the
 * push targets for a Docker-based build. deepCopy copies each push config, and equals and hashCode
 * ignore dockerCertPath unless dockerTLSVerify is true.
 */
package com.daltetra.dip.containers.images;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class DockerBuilderConfig {
    public String dockerHost;
    public String dockerCertPath;
    public boolean dockerTLSVerify;
    public Collection<ImagePushConfig> pushConfigs = new ArrayList<>();

    public DockerBuilderConfig() {}

    protected DockerBuilderConfig(DockerBuilderConfig dockerBuilderConfig) {
        dockerHost = dockerBuilderConfig.dockerHost;
        dockerCertPath = dockerBuilderConfig.dockerCertPath;
        dockerTLSVerify = dockerBuilderConfig.dockerTLSVerify;
        // Appends a deepcopy of each source push config to the field-initialised empty list; the
        // source collection and its entries must be non-null.
        pushConfigs.addAll(dockerBuilderConfig.pushConfigs.stream().map(ImagePushConfig::deepcopy).collect(Collectors.toCollection(ArrayList::new)));
    }

    public DockerBuilderConfig deepCopy() {
        return new DockerBuilderConfig(this);
    }

    @Override
    public int hashCode() {
        // The cert path is part of the hash only while TLS verification is on, matching equals.
        // Two configs with TLS off and different cert paths compare equal and hash alike.
        if (!dockerTLSVerify)
            return Objects.hash(dockerHost, dockerTLSVerify, pushConfigs);
        else
            return Objects.hash(dockerHost, dockerTLSVerify, dockerCertPath, pushConfigs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DockerBuilderConfig that = (DockerBuilderConfig) o;
        // Only this side's flag is read, but dockerTLSVerify is compared below, so both sides take
        // the same path.
        if (dockerTLSVerify) {
            if (!Objects.equals(dockerCertPath, that.dockerCertPath))
                return false;
        }
        return Objects.equals(dockerHost, that.dockerHost) &&
            Objects.equals(dockerTLSVerify, that.dockerTLSVerify) &&
            Objects.equals(pushConfigs, that.pushConfigs);
    }
}
