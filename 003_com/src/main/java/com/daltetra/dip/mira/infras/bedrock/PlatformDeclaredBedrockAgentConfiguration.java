/*
 * Declares the Bedrock agent configuration, identified by TYPE, carrying a list of routing targets
 * that starts empty.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentConfiguration;

import java.util.ArrayList;
import java.util.List;

public class PlatformDeclaredBedrockAgentConfiguration extends PlatformDeclaredAgentConfiguration {
    public static final String TYPE = "BEDROCK_AGENT";

    public List<PlatformDeclaredBedrockRoutingTarget> routingTargets = new ArrayList<>();
}
