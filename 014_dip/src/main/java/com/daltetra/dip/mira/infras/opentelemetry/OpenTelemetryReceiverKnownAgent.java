/*
 * Identifies an OpenTelemetry-reported agent by service name and instance id. Its optional
 * pricingProviderId is what OpenTelemetryInteractionLogHandler passes as the default provider.
 */
package com.daltetra.dip.mira.infras.opentelemetry;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.j2ts.annotations.UINullable;

import org.jspecify.annotations.Nullable;

public class OpenTelemetryReceiverKnownAgent extends KnownAgent {

    public static final String AGENT_TYPE = "OPENTELEMETRY";

    public String serviceName;
    public String serviceInstanceId;
    @UINullable
    public @Nullable String pricingProviderId;
}
