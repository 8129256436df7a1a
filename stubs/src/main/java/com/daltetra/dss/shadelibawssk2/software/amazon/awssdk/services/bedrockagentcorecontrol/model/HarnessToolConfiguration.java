// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Builder-made holder of five nested configs, each kept by reference and any of which may be null;
 * this stub lacks equals, hashCode and toString, unlike SDK model classes, so instances with equal
 * values compare unequal and print only their identity.
 */
public final class HarnessToolConfiguration {
    private final HarnessRemoteMcpConfig remoteMcp;
    private final HarnessAgentCoreBrowserConfig agentCoreBrowser;
    private final HarnessAgentCoreGatewayConfig agentCoreGateway;
    private final HarnessAgentCoreCodeInterpreterConfig agentCoreCodeInterpreter;
    private final HarnessInlineFunctionConfig inlineFunction;

    private HarnessToolConfiguration(Builder builder) {
        this.remoteMcp = builder.remoteMcp;
        this.agentCoreBrowser = builder.agentCoreBrowser;
        this.agentCoreGateway = builder.agentCoreGateway;
        this.agentCoreCodeInterpreter = builder.agentCoreCodeInterpreter;
        this.inlineFunction = builder.inlineFunction;
    }

    public HarnessRemoteMcpConfig remoteMcp() {
        return remoteMcp;
    }

    public HarnessAgentCoreBrowserConfig agentCoreBrowser() {
        return agentCoreBrowser;
    }

    public HarnessAgentCoreGatewayConfig agentCoreGateway() {
        return agentCoreGateway;
    }

    public HarnessAgentCoreCodeInterpreterConfig agentCoreCodeInterpreter() {
        return agentCoreCodeInterpreter;
    }

    public HarnessInlineFunctionConfig inlineFunction() {
        return inlineFunction;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.remoteMcp = remoteMcp;
        builder.agentCoreBrowser = agentCoreBrowser;
        builder.agentCoreGateway = agentCoreGateway;
        builder.agentCoreCodeInterpreter = agentCoreCodeInterpreter;
        builder.inlineFunction = inlineFunction;
        return builder;
    }

    public static final class Builder {
        private HarnessRemoteMcpConfig remoteMcp;
        private HarnessAgentCoreBrowserConfig agentCoreBrowser;
        private HarnessAgentCoreGatewayConfig agentCoreGateway;
        private HarnessAgentCoreCodeInterpreterConfig agentCoreCodeInterpreter;
        private HarnessInlineFunctionConfig inlineFunction;

        private Builder() {
        }

        public Builder remoteMcp(HarnessRemoteMcpConfig remoteMcp) {
            this.remoteMcp = remoteMcp;
            return this;
        }

        public Builder agentCoreBrowser(HarnessAgentCoreBrowserConfig agentCoreBrowser) {
            this.agentCoreBrowser = agentCoreBrowser;
            return this;
        }

        public Builder agentCoreGateway(HarnessAgentCoreGatewayConfig agentCoreGateway) {
            this.agentCoreGateway = agentCoreGateway;
            return this;
        }

        public Builder agentCoreCodeInterpreter(HarnessAgentCoreCodeInterpreterConfig agentCoreCodeInterpreter) {
            this.agentCoreCodeInterpreter = agentCoreCodeInterpreter;
            return this;
        }

        public Builder inlineFunction(HarnessInlineFunctionConfig inlineFunction) {
            this.inlineFunction = inlineFunction;
            return this;
        }

        public HarnessToolConfiguration build() {
            return new HarnessToolConfiguration(this);
        }
    }
}
