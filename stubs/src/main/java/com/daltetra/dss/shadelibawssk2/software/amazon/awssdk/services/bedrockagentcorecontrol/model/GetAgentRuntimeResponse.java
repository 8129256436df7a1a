// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Immutable runtime description assembled through Builder; its list and map are copied into
 * unmodifiable form at build() and read back as empty when unset. Unlike SDK responses, it has no
 * HTTP response metadata and keeps Object's equals, hashCode and toString.
 */
public final class GetAgentRuntimeResponse {
    private final String agentRuntimeArn;
    private final String agentRuntimeName;
    private final String description;
    private final String roleArn;
    private final String status;
    private final Instant createdAt;
    private final Instant lastUpdatedAt;
    private final String failureReason;
    private final WorkloadIdentityDetails workloadIdentityDetails;
    private final AuthorizerConfiguration authorizerConfiguration;
    private final RequestHeaderConfiguration requestHeaderConfiguration;
    private final MetadataConfiguration metadataConfiguration;
    private final NetworkConfiguration networkConfiguration;
    private final LifecycleConfiguration lifecycleConfiguration;
    private final List<FilesystemConfiguration> filesystemConfigurations;
    private final ProtocolConfiguration protocolConfiguration;
    private final AgentRuntimeArtifact agentRuntimeArtifact;
    private final Map<String, String> environmentVariables;

    private GetAgentRuntimeResponse(Builder builder) {
        this.agentRuntimeArn = builder.agentRuntimeArn;
        this.agentRuntimeName = builder.agentRuntimeName;
        this.description = builder.description;
        this.roleArn = builder.roleArn;
        this.status = builder.status;
        this.createdAt = builder.createdAt;
        this.lastUpdatedAt = builder.lastUpdatedAt;
        this.failureReason = builder.failureReason;
        this.workloadIdentityDetails = builder.workloadIdentityDetails;
        this.authorizerConfiguration = builder.authorizerConfiguration;
        this.requestHeaderConfiguration = builder.requestHeaderConfiguration;
        this.metadataConfiguration = builder.metadataConfiguration;
        this.networkConfiguration = builder.networkConfiguration;
        this.lifecycleConfiguration = builder.lifecycleConfiguration;
        this.filesystemConfigurations = builder.filesystemConfigurations == null ? null : List.copyOf(builder.filesystemConfigurations);
        this.protocolConfiguration = builder.protocolConfiguration;
        this.agentRuntimeArtifact = builder.agentRuntimeArtifact;
        this.environmentVariables = builder.environmentVariables == null ? null : Map.copyOf(builder.environmentVariables);
    }

    public String agentRuntimeArn() {
        return agentRuntimeArn;
    }

    public String agentRuntimeName() {
        return agentRuntimeName;
    }

    public String description() {
        return description;
    }

    public String roleArn() {
        return roleArn;
    }

    /**
     * Gives only the raw status string; the SDK pairs each AsString getter with a getter that
     * returns an enum, and this stub has no such getter.
     */
    public String statusAsString() {
        return status;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Instant lastUpdatedAt() {
        return lastUpdatedAt;
    }

    public String failureReason() {
        return failureReason;
    }

    public WorkloadIdentityDetails workloadIdentityDetails() {
        return workloadIdentityDetails;
    }

    public AuthorizerConfiguration authorizerConfiguration() {
        return authorizerConfiguration;
    }

    public RequestHeaderConfiguration requestHeaderConfiguration() {
        return requestHeaderConfiguration;
    }

    public MetadataConfiguration metadataConfiguration() {
        return metadataConfiguration;
    }

    public NetworkConfiguration networkConfiguration() {
        return networkConfiguration;
    }

    public LifecycleConfiguration lifecycleConfiguration() {
        return lifecycleConfiguration;
    }

    /**
     * An unset list reads back as an empty list, as in the SDK, but this stub has no
     * hasFilesystemConfigurations method to tell an unset list from an empty one.
     */
    public List<FilesystemConfiguration> filesystemConfigurations() {
        return filesystemConfigurations == null ? List.of() : filesystemConfigurations;
    }

    public ProtocolConfiguration protocolConfiguration() {
        return protocolConfiguration;
    }

    public AgentRuntimeArtifact agentRuntimeArtifact() {
        return agentRuntimeArtifact;
    }

    /**
     * An unset map likewise reads back as empty, and this stub has no hasEnvironmentVariables
     * method, unlike the SDK.
     */
    public Map<String, String> environmentVariables() {
        return environmentVariables == null ? Map.of() : environmentVariables;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.agentRuntimeArn = agentRuntimeArn;
        builder.agentRuntimeName = agentRuntimeName;
        builder.description = description;
        builder.roleArn = roleArn;
        builder.status = status;
        builder.createdAt = createdAt;
        builder.lastUpdatedAt = lastUpdatedAt;
        builder.failureReason = failureReason;
        builder.workloadIdentityDetails = workloadIdentityDetails;
        builder.authorizerConfiguration = authorizerConfiguration;
        builder.requestHeaderConfiguration = requestHeaderConfiguration;
        builder.metadataConfiguration = metadataConfiguration;
        builder.networkConfiguration = networkConfiguration;
        builder.lifecycleConfiguration = lifecycleConfiguration;
        builder.filesystemConfigurations = filesystemConfigurations;
        builder.protocolConfiguration = protocolConfiguration;
        builder.agentRuntimeArtifact = agentRuntimeArtifact;
        builder.environmentVariables = environmentVariables;
        return builder;
    }

    public static final class Builder {
        private String agentRuntimeArn;
        private String agentRuntimeName;
        private String description;
        private String roleArn;
        private String status;
        private Instant createdAt;
        private Instant lastUpdatedAt;
        private String failureReason;
        private WorkloadIdentityDetails workloadIdentityDetails;
        private AuthorizerConfiguration authorizerConfiguration;
        private RequestHeaderConfiguration requestHeaderConfiguration;
        private MetadataConfiguration metadataConfiguration;
        private NetworkConfiguration networkConfiguration;
        private LifecycleConfiguration lifecycleConfiguration;
        private Collection<FilesystemConfiguration> filesystemConfigurations;
        private ProtocolConfiguration protocolConfiguration;
        private AgentRuntimeArtifact agentRuntimeArtifact;
        private Map<String, String> environmentVariables;

        private Builder() {
        }

        public Builder agentRuntimeArn(String agentRuntimeArn) {
            this.agentRuntimeArn = agentRuntimeArn;
            return this;
        }

        public Builder agentRuntimeName(String agentRuntimeName) {
            this.agentRuntimeName = agentRuntimeName;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder roleArn(String roleArn) {
            this.roleArn = roleArn;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder lastUpdatedAt(Instant lastUpdatedAt) {
            this.lastUpdatedAt = lastUpdatedAt;
            return this;
        }

        public Builder failureReason(String failureReason) {
            this.failureReason = failureReason;
            return this;
        }

        /**
         * The setters for nested structures here take only built objects; the SDK builders also
         * accept a Consumer of the nested type's builder.
         */
        public Builder workloadIdentityDetails(WorkloadIdentityDetails workloadIdentityDetails) {
            this.workloadIdentityDetails = workloadIdentityDetails;
            return this;
        }

        public Builder authorizerConfiguration(AuthorizerConfiguration authorizerConfiguration) {
            this.authorizerConfiguration = authorizerConfiguration;
            return this;
        }

        public Builder requestHeaderConfiguration(RequestHeaderConfiguration requestHeaderConfiguration) {
            this.requestHeaderConfiguration = requestHeaderConfiguration;
            return this;
        }

        public Builder metadataConfiguration(MetadataConfiguration metadataConfiguration) {
            this.metadataConfiguration = metadataConfiguration;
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

        public Builder protocolConfiguration(ProtocolConfiguration protocolConfiguration) {
            this.protocolConfiguration = protocolConfiguration;
            return this;
        }

        public Builder agentRuntimeArtifact(AgentRuntimeArtifact agentRuntimeArtifact) {
            this.agentRuntimeArtifact = agentRuntimeArtifact;
            return this;
        }

        public Builder environmentVariables(Map<String, String> environmentVariables) {
            this.environmentVariables = environmentVariables;
            return this;
        }

        public GetAgentRuntimeResponse build() {
            return new GetAgentRuntimeResponse(this);
        }
    }
}
