// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Immutable request holding a harness id, a memory flag and a client token, set through Builder;
 * unlike the SDK's request classes, it has no override configuration and no field-by-field equals
 * or hashCode.
 */
public final class DeleteHarnessRequest {
    private final String harnessId;
    private final Boolean deleteManagedMemory;
    private final String clientToken;

    private DeleteHarnessRequest(Builder builder) {
        this.harnessId = builder.harnessId;
        this.deleteManagedMemory = builder.deleteManagedMemory;
        this.clientToken = builder.clientToken;
    }

    public String harnessId() {
        return harnessId;
    }

    public Boolean deleteManagedMemory() {
        return deleteManagedMemory;
    }

    public String clientToken() {
        return clientToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.harnessId = harnessId;
        builder.deleteManagedMemory = deleteManagedMemory;
        builder.clientToken = clientToken;
        return builder;
    }

    public static final class Builder {
        private String harnessId;
        private Boolean deleteManagedMemory;
        private String clientToken;

        private Builder() {
        }

        public Builder harnessId(String harnessId) {
            this.harnessId = harnessId;
            return this;
        }

        public Builder deleteManagedMemory(Boolean deleteManagedMemory) {
            this.deleteManagedMemory = deleteManagedMemory;
            return this;
        }

        public Builder clientToken(String clientToken) {
            this.clientToken = clientToken;
            return this;
        }

        public DeleteHarnessRequest build() {
            return new DeleteHarnessRequest(this);
        }
    }
}
