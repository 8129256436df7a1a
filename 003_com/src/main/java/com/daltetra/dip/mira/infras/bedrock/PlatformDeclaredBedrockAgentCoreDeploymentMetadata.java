/*
 * Holds deployment metadata as a plain data class with public fields and no behavior, extending
 * the shared deployment metadata type with harness, runtime, endpoint, network, code, limit,
 * filesystem, header, environment and tag details. Scalar fields are boxed and may be null, so an
 * absent value stays distinct from zero or false. Collection fields start as empty containers
 * rather than null, so readers can iterate them without null checks unless something reassigns
 * them. Tags use a LinkedHashMap, so iteration follows insertion order.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredDeploymentMetadata;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class PlatformDeclaredBedrockAgentCoreDeploymentMetadata extends PlatformDeclaredDeploymentMetadata {

    /**
     * Static constant, so it can be read without an instance and differs from the agent variant's
     * value.
     */
    public static final String TYPE = "BEDROCK_AGENT_CORE";

    // Harness-level
    @Nullable @UINullable public String platformHarnessArn;
    @Nullable @UINullable public String platformHarnessStatus;

    // Runtime and endpoint
    @Nullable @UINullable public String platformRuntimeArn;
    @Nullable @UINullable public String platformEndpointArn;
    @Nullable @UINullable public String platformDescription;
    @Nullable @UINullable public String platformEndpointDescription;
    @Nullable @UINullable public String platformArtifactRef;
    @Nullable @UINullable public String platformProtocol;
    @Nullable @UINullable public String platformCodeRuntime;
    @Nullable @UINullable public String platformExecutionRoleArn;
    @Nullable @UINullable public String platformWorkloadIdentityArn;
    @Nullable @UINullable public String platformAuthorizationType;
    @Nullable @UINullable public String platformRuntimeStatus;
    @Nullable @UINullable public String platformEndpointStatus;
    /**
     * Boxed Long timestamps, so a missing time is null rather than 0.
     */
    @Nullable @UINullable public Long platformCreatedAt;
    @Nullable @UINullable public Long platformLastUpdatedAt;
    @Nullable @UINullable public Long platformEndpointCreatedAt;
    @Nullable @UINullable public Long platformEndpointLastUpdatedAt;
    @Nullable @UINullable public String platformFailureReason;
    @Nullable @UINullable public String platformEndpointFailureReason;

    // Network
    @Nullable @UINullable public String platformNetworkMode;
    /**
     * An empty list and a list that was never filled look the same to readers.
     */
    public List<String> platformNetworkSecurityGroupIds = new ArrayList<>();
    public List<String> platformNetworkSubnetIds = new ArrayList<>();

    // Code execution
    public List<String> platformCodeEntryPoint = new ArrayList<>();
    /**
     * A boxed Boolean gives three states, and null means not stated, which is distinct from false.
     */
    @Nullable @UINullable public Boolean platformRequireMmdsV2;

    // Runtime lifecycle limits
    @Nullable @UINullable public Integer platformIdleRuntimeSessionTimeoutSeconds;
    @Nullable @UINullable public Integer platformMaxRuntimeLifetimeSeconds;

    // Agent-loop limits
    @Nullable @UINullable public Integer platformMaxIterations;
    @Nullable @UINullable public Integer platformMaxTokens;
    @Nullable @UINullable public Integer platformInvocationTimeoutSeconds;

    // Filesystems and request headers
    public List<PlatformDeclaredBedrockAgentCoreFilesystemMetadata> platformFilesystems = new ArrayList<>();
    public List<String> platformRequestHeaderAllowlist = new ArrayList<>();

    /**
     * Only the variable names are kept, with no values.
     */
    public List<String> platformEnvironmentVariableNames = new ArrayList<>();

    // Resource tags
    public Map<String, String> platformTags = new LinkedHashMap<>();

}
