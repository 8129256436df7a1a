/*
 * A data holder that adds fields describing a Bedrock AgentCore deployment to
 * PlatformDeclaredDeploymentMetadata. It covers runtime, endpoint and harness identifiers and
 * statuses, timestamps, failure reasons, network settings, session and invocation limits,
 * filesystems, environment variable names and tags. There are no methods. Scalar fields are
 * nullable boxed types, so an unknown value stays null instead of taking a primitive default.
 * Collection fields start as empty mutable collections rather than null.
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
     * Static, so it belongs to the class and is not stored in or set per instance.
     */
    public static final String TYPE = "BEDROCK_AGENT_CORE";

    @Nullable
    @UINullable
    public String platformRuntimeVersion;

    @Nullable
    @UINullable
    public String platformEndpointTargetVersion;

    @Nullable
    @UINullable
    public String platformHarnessArn;

    @Nullable
    @UINullable
    public String platformHarnessStatus;

    @Nullable
    @UINullable
    public String platformRuntimeArn;

    @Nullable
    @UINullable
    public String platformEndpointArn;

    @Nullable
    @UINullable
    public String platformDescription;

    @Nullable
    @UINullable
    public String platformEndpointDescription;

    @Nullable
    @UINullable
    public String platformArtifactRef;

    @Nullable
    @UINullable
    public String platformProtocol;

    @Nullable
    @UINullable
    public String platformCodeRuntime;

    @Nullable
    @UINullable
    public String platformExecutionRoleArn;

    @Nullable
    @UINullable
    public String platformWorkloadIdentityArn;

    @Nullable
    @UINullable
    public String platformAuthorizationType;

    @Nullable
    @UINullable
    public String platformRuntimeStatus;

    @Nullable
    @UINullable
    public String platformEndpointStatus;

    /**
     * Boxed Long, so a missing timestamp stays null rather than reading as zero; the unit is not
     * fixed by this class.
     */
    @Nullable
    @UINullable
    public Long platformCreatedAt;

    @Nullable
    @UINullable
    public Long platformLastUpdatedAt;

    @Nullable
    @UINullable
    public Long platformEndpointCreatedAt;

    @Nullable
    @UINullable
    public Long platformEndpointLastUpdatedAt;

    @Nullable
    @UINullable
    public String platformFailureReason;

    @Nullable
    @UINullable
    public String platformEndpointFailureReason;

    @Nullable
    @UINullable
    public String platformNetworkMode;

    /**
     * Boxed Boolean, so null (unknown) stays distinct from an explicit false.
     */
    @Nullable
    @UINullable
    public Boolean platformRequireMmdsV2;

    /**
     * Initialised to an empty ArrayList, so callers can add ids directly without a null check.
     */
    public List<String> platformNetworkSecurityGroupIds = new ArrayList<>();

    public List<String> platformNetworkSubnetIds = new ArrayList<>();

    public List<String> platformCodeEntryPoint = new ArrayList<>();

    public List<String> platformRequestHeaderAllowlist = new ArrayList<>();

    /**
     * The numeric limits are boxed Integers, so an absent limit (null) stays distinct from a limit
     * of 0.
     */
    @Nullable
    @UINullable
    public Integer platformIdleRuntimeSessionTimeoutSeconds;

    @Nullable
    @UINullable
    public Integer platformMaxRuntimeLifetimeSeconds;

    @Nullable
    @UINullable
    public Integer platformMaxIterations;

    @Nullable
    @UINullable
    public Integer platformMaxTokens;

    @Nullable
    @UINullable
    public Integer platformInvocationTimeoutSeconds;

    public List<PlatformDeclaredBedrockAgentCoreFilesystemMetadata> platformFilesystems = new ArrayList<>();

    /**
     * Holds one string per variable name; no values are paired with them here.
     */
    public List<String> platformEnvironmentVariableNames = new ArrayList<>();

    /**
     * A LinkedHashMap keeps tags in insertion order when iterated.
     */
    public Map<String, String> platformTags = new LinkedHashMap<>();
}
