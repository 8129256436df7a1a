// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Immutable holder of an agent runtime's id, ARN, name, network and lifecycle settings and
 * filesystem list, set only through Builder and copied back out through toBuilder. Unlike
 * SDK-generated model classes, this stub keeps Object's equals, hashCode and toString, so two
 * instances holding the same values compare unequal and print no field values.
 */
public final class HarnessAgentCoreRuntimeEnvironment {
    private final String agentRuntimeId;
    private final String agentRuntimeArn;
    private final String agentRuntimeName;
    private final NetworkConfiguration networkConfiguration;
    private final LifecycleConfiguration lifecycleConfiguration;
    private final List<FilesystemConfiguration> filesystemConfigurations;

    private HarnessAgentCoreRuntimeEnvironment(Builder builder) {
        this.agentRuntimeId = builder.agentRuntimeId;
        this.agentRuntimeArn = builder.agentRuntimeArn;
        this.agentRuntimeName = builder.agentRuntimeName;
        this.networkConfiguration = builder.networkConfiguration;
        this.lifecycleConfiguration = builder.lifecycleConfiguration;
        this.filesystemConfigurations = builder.filesystemConfigurations == null ? null : List.copyOf(builder.filesystemConfigurations);
    }

    public String agentRuntimeId() {
        return agentRuntimeId;
    }

    public String agentRuntimeArn() {
        return agentRuntimeArn;
    }

    public String agentRuntimeName() {
        return agentRuntimeName;
    }

    public NetworkConfiguration networkConfiguration() {
        return networkConfiguration;
    }

    public LifecycleConfiguration lifecycleConfiguration() {
        return lifecycleConfiguration;
    }

    /**
     * An unset list and an empty one both read as empty here, and this stub has no
     * hasFilesystemConfigurations to tell them apart, unlike SDK-generated models.
     */
    public List<FilesystemConfiguration> filesystemConfigurations() {
        return filesystemConfigurations == null ? List.of() : filesystemConfigurations;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.agentRuntimeId = agentRuntimeId;
        builder.agentRuntimeArn = agentRuntimeArn;
        builder.agentRuntimeName = agentRuntimeName;
        builder.networkConfiguration = networkConfiguration;
        builder.lifecycleConfiguration = lifecycleConfiguration;
        builder.filesystemConfigurations = filesystemConfigurations;
        return builder;
    }

    public static final class Builder {
        private String agentRuntimeId;
        private String agentRuntimeArn;
        private String agentRuntimeName;
        private NetworkConfiguration networkConfiguration;
        private LifecycleConfiguration lifecycleConfiguration;
        private Collection<FilesystemConfiguration> filesystemConfigurations;

        private Builder() {
        }

        public Builder agentRuntimeId(String agentRuntimeId) {
            this.agentRuntimeId = agentRuntimeId;
            return this;
        }

        public Builder agentRuntimeArn(String agentRuntimeArn) {
            this.agentRuntimeArn = agentRuntimeArn;
            return this;
        }

        public Builder agentRuntimeName(String agentRuntimeName) {
            this.agentRuntimeName = agentRuntimeName;
            return this;
        }

        public Builder networkConfiguration(NetworkConfiguration networkConfiguration) {
            this.networkConfiguration = networkConfiguration;
            return this;
        }

        public Builder lifecycleConfiguration(LifecycleConfiguration lifecycleConfiguration) {
            this.lifecycleConfiguration = lifecycleConfiguration;
            return this;
        }

        public Builder filesystemConfigurations(Collection<FilesystemConfiguration> filesystemConfigurations) {
            this.filesystemConfigurations = filesystemConfigurations;
            return this;
        }

        public Builder filesystemConfigurations(FilesystemConfiguration... filesystemConfigurations) {
            return filesystemConfigurations(Arrays.asList(filesystemConfigurations));
        }

        public HarnessAgentCoreRuntimeEnvironment build() {
            return new HarnessAgentCoreRuntimeEnvironment(this);
        }
    }
}
