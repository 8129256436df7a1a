// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Unset lists read as plain empty lists, and neither hasSecurityGroups() nor hasSubnets() exists
 * to tell them from lists set empty, unlike the SDK model; equals and hashCode are identity-based
 * here.
 */
public final class VpcConfig {
    private final List<String> securityGroups;
    private final List<String> subnets;

    private VpcConfig(Builder builder) {
        this.securityGroups = builder.securityGroups == null ? null : List.copyOf(builder.securityGroups);
        this.subnets = builder.subnets == null ? null : List.copyOf(builder.subnets);
    }

    public List<String> securityGroups() {
        return securityGroups == null ? List.of() : securityGroups;
    }

    public List<String> subnets() {
        return subnets == null ? List.of() : subnets;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.securityGroups = securityGroups;
        builder.subnets = subnets;
        return builder;
    }

    public static final class Builder {
        private Collection<String> securityGroups;
        private Collection<String> subnets;

        private Builder() {
        }

        public Builder securityGroups(Collection<String> securityGroups) {
            this.securityGroups = securityGroups;
            return this;
        }

        public Builder securityGroups(String... securityGroups) {
            return securityGroups(Arrays.asList(securityGroups));
        }

        public Builder subnets(Collection<String> subnets) {
            this.subnets = subnets;
            return this;
        }

        public Builder subnets(String... subnets) {
            return subnets(Arrays.asList(subnets));
        }

        public VpcConfig build() {
            return new VpcConfig(this);
        }
    }
}
