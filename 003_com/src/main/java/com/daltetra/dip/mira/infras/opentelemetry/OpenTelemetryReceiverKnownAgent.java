/*
 * Known agent that adds a service name and a service instance id.
 */
package com.daltetra.dip.mira.infras.opentelemetry;

import com.daltetra.dip.mira.datamodel.KnownAgent;

public class OpenTelemetryReceiverKnownAgent extends KnownAgent {
    public String serviceName;

    public String serviceInstanceId;
}
