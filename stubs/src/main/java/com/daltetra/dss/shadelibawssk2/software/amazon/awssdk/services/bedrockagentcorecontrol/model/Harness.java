// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Immutable harness description assembled through Builder; its lists and map are copied into
 * unmodifiable form at build() and read back as empty when unset. Unlike the SDK model, it keeps
 * Object's equals, hashCode and toString.
 */
public final class Harness {
    private final String harnessName;
    private final String arn;
    private final String status;
    private final List<String> systemPrompt;
    private final List<String> allowedTools;
    private final HarnessMemoryConfiguration memory;
    private final HarnessModelConfiguration model;
    private final List<HarnessTool> tools;
    private final List<HarnessSkill> skills;
    private final String executionRoleArn;
    private final Instant createdAt;
    private final Instant updatedAt;
    private final String failureReason;
    private final Integer maxIterations;
    private final Integer maxTokens;
    private final Integer timeoutSeconds;
    private final Map<String, String> environmentVariables;
    private final AuthorizerConfiguration authorizerConfiguration;
    private final HarnessEnvironmentArtifact environmentArtifact;
    private final HarnessEnvironment environment;

    private Harness(Builder builder) {
        this.harnessName = builder.harnessName;
        this.arn = builder.arn;
        this.status = builder.status;
        this.systemPrompt = builder.systemPrompt == null ? null : List.copyOf(builder.systemPrompt);
        this.allowedTools = builder.allowedTools == null ? null : List.copyOf(builder.allowedTools);
        this.memory = builder.memory;
        this.model = builder.model;
        this.tools = builder.tools == null ? null : List.copyOf(builder.tools);
        this.skills = builder.skills == null ? null : List.copyOf(builder.skills);
        this.executionRoleArn = builder.executionRoleArn;
        this.createdAt = builder.createdAt;
        this.updatedAt = builder.updatedAt;
        this.failureReason = builder.failureReason;
        this.maxIterations = builder.maxIterations;
        this.maxTokens = builder.maxTokens;
        this.timeoutSeconds = builder.timeoutSeconds;
        this.environmentVariables = builder.environmentVariables == null ? null : Map.copyOf(builder.environmentVariables);
        this.authorizerConfiguration = builder.authorizerConfiguration;
        this.environmentArtifact = builder.environmentArtifact;
        this.environment = builder.environment;
    }

    public String harnessName() {
        return harnessName;
    }

    public String arn() {
        return arn;
    }

    /**
     * Gives only the raw status string; the SDK pairs each AsString getter with a getter that
     * returns an enum, and this stub has no such getter.
     */
    public String statusAsString() {
        return status;
    }

    public List<String> systemPrompt() {
        return systemPrompt == null ? List.of() : systemPrompt;
    }

    /**
     * Reports true once a system prompt has been set, even an empty one. This stub has no matching
     * has method for allowedTools, tools, skills or environmentVariables, unlike the SDK, which
     * has one for each collection.
     */
    public boolean hasSystemPrompt() {
        return systemPrompt != null;
    }

    public List<String> allowedTools() {
        return allowedTools == null ? List.of() : allowedTools;
    }

    public HarnessMemoryConfiguration memory() {
        return memory;
    }

    public HarnessModelConfiguration model() {
        return model;
    }

    public List<HarnessTool> tools() {
        return tools == null ? List.of() : tools;
    }

    public List<HarnessSkill> skills() {
        return skills == null ? List.of() : skills;
    }

    public String executionRoleArn() {
        return executionRoleArn;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Instant updatedAt() {
        return updatedAt;
    }

    public String failureReason() {
        return failureReason;
    }

    public Integer maxIterations() {
        return maxIterations;
    }

    public Integer maxTokens() {
        return maxTokens;
    }

    public Integer timeoutSeconds() {
        return timeoutSeconds;
    }

    public Map<String, String> environmentVariables() {
        return environmentVariables == null ? Map.of() : environmentVariables;
    }

    public AuthorizerConfiguration authorizerConfiguration() {
        return authorizerConfiguration;
    }

    public HarnessEnvironmentArtifact environmentArtifact() {
        return environmentArtifact;
    }

    public HarnessEnvironment environment() {
        return environment;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.harnessName = harnessName;
        builder.arn = arn;
        builder.status = status;
        builder.systemPrompt = systemPrompt;
        builder.allowedTools = allowedTools;
        builder.memory = memory;
        builder.model = model;
        builder.tools = tools;
        builder.skills = skills;
        builder.executionRoleArn = executionRoleArn;
        builder.createdAt = createdAt;
        builder.updatedAt = updatedAt;
        builder.failureReason = failureReason;
        builder.maxIterations = maxIterations;
        builder.maxTokens = maxTokens;
        builder.timeoutSeconds = timeoutSeconds;
        builder.environmentVariables = environmentVariables;
        builder.authorizerConfiguration = authorizerConfiguration;
        builder.environmentArtifact = environmentArtifact;
        builder.environment = environment;
        return builder;
    }

    public static final class Builder {
        private String harnessName;
        private String arn;
        private String status;
        private Collection<String> systemPrompt;
        private Collection<String> allowedTools;
        private HarnessMemoryConfiguration memory;
        private HarnessModelConfiguration model;
        private Collection<HarnessTool> tools;
        private Collection<HarnessSkill> skills;
        private String executionRoleArn;
        private Instant createdAt;
        private Instant updatedAt;
        private String failureReason;
        private Integer maxIterations;
        private Integer maxTokens;
        private Integer timeoutSeconds;
        private Map<String, String> environmentVariables;
        private AuthorizerConfiguration authorizerConfiguration;
        private HarnessEnvironmentArtifact environmentArtifact;
        private HarnessEnvironment environment;

        private Builder() {
        }

        public Builder harnessName(String harnessName) {
            this.harnessName = harnessName;
            return this;
        }

        public Builder arn(String arn) {
            this.arn = arn;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder systemPrompt(Collection<String> systemPrompt) {
            this.systemPrompt = systemPrompt;
            return this;
        }

        public Builder systemPrompt(String... systemPrompt) {
            return systemPrompt(Arrays.asList(systemPrompt));
        }

        public Builder allowedTools(Collection<String> allowedTools) {
            this.allowedTools = allowedTools;
            return this;
        }

        public Builder allowedTools(String... allowedTools) {
            return allowedTools(Arrays.asList(allowedTools));
        }

        /**
         * The setters for nested structures here take only built objects; the SDK builders also
         * accept a Consumer of the nested type's builder.
         */
        public Builder memory(HarnessMemoryConfiguration memory) {
            this.memory = memory;
            return this;
        }

        public Builder model(HarnessModelConfiguration model) {
            this.model = model;
            return this;
        }

        public Builder tools(Collection<HarnessTool> tools) {
            this.tools = tools;
            return this;
        }

        public Builder tools(HarnessTool... tools) {
            return tools(Arrays.asList(tools));
        }

        public Builder skills(Collection<HarnessSkill> skills) {
            this.skills = skills;
            return this;
        }

        public Builder skills(HarnessSkill... skills) {
            return skills(Arrays.asList(skills));
        }

        public Builder executionRoleArn(String executionRoleArn) {
            this.executionRoleArn = executionRoleArn;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(Instant updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder failureReason(String failureReason) {
            this.failureReason = failureReason;
            return this;
        }

        public Builder maxIterations(Integer maxIterations) {
            this.maxIterations = maxIterations;
            return this;
        }

        public Builder maxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public Builder timeoutSeconds(Integer timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

        public Builder environmentVariables(Map<String, String> environmentVariables) {
            this.environmentVariables = environmentVariables;
            return this;
        }

        public Builder authorizerConfiguration(AuthorizerConfiguration authorizerConfiguration) {
            this.authorizerConfiguration = authorizerConfiguration;
            return this;
        }

        public Builder environmentArtifact(HarnessEnvironmentArtifact environmentArtifact) {
            this.environmentArtifact = environmentArtifact;
            return this;
        }

        public Builder environment(HarnessEnvironment environment) {
            this.environment = environment;
            return this;
        }

        public Harness build() {
            return new Harness(this);
        }
    }
}
