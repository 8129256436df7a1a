// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Immutable holder for one session-storage setting and two access-point settings, set through
 * Builder; unlike the SDK model, it has no Consumer-based builder setters and keeps Object's
 * equals and hashCode.
 */
public final class FilesystemConfiguration {
    private final SessionStorageConfiguration sessionStorage;
    private final AccessPointFilesystemConfiguration s3FilesAccessPoint;
    private final AccessPointFilesystemConfiguration efsAccessPoint;

    private FilesystemConfiguration(Builder builder) {
        this.sessionStorage = builder.sessionStorage;
        this.s3FilesAccessPoint = builder.s3FilesAccessPoint;
        this.efsAccessPoint = builder.efsAccessPoint;
    }

    public SessionStorageConfiguration sessionStorage() {
        return sessionStorage;
    }

    public AccessPointFilesystemConfiguration s3FilesAccessPoint() {
        return s3FilesAccessPoint;
    }

    public AccessPointFilesystemConfiguration efsAccessPoint() {
        return efsAccessPoint;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.sessionStorage = sessionStorage;
        builder.s3FilesAccessPoint = s3FilesAccessPoint;
        builder.efsAccessPoint = efsAccessPoint;
        return builder;
    }

    public static final class Builder {
        private SessionStorageConfiguration sessionStorage;
        private AccessPointFilesystemConfiguration s3FilesAccessPoint;
        private AccessPointFilesystemConfiguration efsAccessPoint;

        private Builder() {
        }

        public Builder sessionStorage(SessionStorageConfiguration sessionStorage) {
            this.sessionStorage = sessionStorage;
            return this;
        }

        public Builder s3FilesAccessPoint(AccessPointFilesystemConfiguration s3FilesAccessPoint) {
            this.s3FilesAccessPoint = s3FilesAccessPoint;
            return this;
        }

        public Builder efsAccessPoint(AccessPointFilesystemConfiguration efsAccessPoint) {
            this.efsAccessPoint = efsAccessPoint;
            return this;
        }

        public FilesystemConfiguration build() {
            return new FilesystemConfiguration(this);
        }
    }
}
