/*
 * Holds the deployment details a hosted-kind Foundry agent reports: image and code references,
 * runtime, dependency resolution, entry point, CPU and memory, and the declared environment
 * variable names and protocol versions. The four annotated strings may be null when the platform
 * gives no value. The three lists start empty rather than null, so callers can append without a
 * null check.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredDeploymentMetadata;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class PlatformDeclaredAzureFoundryHostedDeploymentMetadata extends PlatformDeclaredDeploymentMetadata {

    public static final String TYPE = "AZURE_FOUNDRY_HOSTED";

    @Nullable @UINullable public String platformImageRef;
    @Nullable @UINullable public String platformCodeRuntime;
    @Nullable @UINullable public String platformCodeDependencyResolution;
    @Nullable @UINullable public String platformCodeContentFingerprint;
    public List<String> platformCodeEntryPoint = new ArrayList<>();
    public String platformCpu;
    public String platformMemory;
    public List<String> platformEnvironmentVariableNames = new ArrayList<>();
    public List<String> platformProtocolVersions = new ArrayList<>();
}
