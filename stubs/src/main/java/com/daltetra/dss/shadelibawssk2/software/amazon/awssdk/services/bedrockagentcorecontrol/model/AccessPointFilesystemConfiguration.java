// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Unlike SDK model classes, equals, hashCode and toString are not overridden, so matching fields
 * don't make instances equal.
 */
public final class AccessPointFilesystemConfiguration {
    private final String accessPointArn;
    private final String mountPath;

    private AccessPointFilesystemConfiguration(Builder builder) {
        this.accessPointArn = builder.accessPointArn;
        this.mountPath = builder.mountPath;
    }

    public String accessPointArn() {
        return accessPointArn;
    }

    public String mountPath() {
        return mountPath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.accessPointArn = accessPointArn;
        builder.mountPath = mountPath;
        return builder;
    }

    public static final class Builder {
        private String accessPointArn;
        private String mountPath;

        private Builder() {
        }

        public Builder accessPointArn(String accessPointArn) {
            this.accessPointArn = accessPointArn;
            return this;
        }

        public Builder mountPath(String mountPath) {
            this.mountPath = mountPath;
            return this;
        }

        public AccessPointFilesystemConfiguration build() {
            return new AccessPointFilesystemConfiguration(this);
        }
    }
}
