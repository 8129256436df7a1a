/*
 * A routing target that pairs a required agent version string with an optional throughput
 * reference that may be null.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

@UIModel
public class PlatformDeclaredBedrockRoutingTarget {
    public String platformAgentVersion;
    @Nullable @UINullable public String platformProvisionedThroughputRef;
}
