/*
 * Shared string identifiers for instance lifecycle events: creation and VM start, volume
 * attachment, agent and DSS readiness, opening of the service, failures, health, unprovisioning
 * and snapshot creation.
 */
package com.daltetra.fm.server.instances;

public class Events {
	
	public static final String EVT_UNPROVISION_START = "pi-unprovision-start";
	
	public static final String EVT_UNPROVISION_DONE = "pi-unprovision-done";
	
	public static final String EVT_UNPROVISION_FAILED = "pi-unprovision-failed";
	
	public static final String EVT_PI_CREATION_STARTED = "pi-creation-started";
	
	public static final String EVT_PI_CREATION_VM_STARTED = "pi-creation-vm-started";
	
	public static final String EVT_PI_CREATION_DONE = "pi-creation-done";
	
	public static final String EVT_PI_VOLUME_ATTACHED = "pi-volume-attached";

	public static final String EVT_PI_AGENT_ALIVE = "pi-agent-alive";
	
	public static final String EVT_PI_INITIALIZATION_COMPLETE = "pi-initialization-complete";

	public static final String EVT_PI_DSS_RUNNING = "pi-dss-running";
	
	public static final String EVT_PI_SERVICE_OPEN = "pi-service-open";

	public static final String EVT_PI_INITIALIZATION_FAILED = "pi-initialization-failed";

	public static final String EVT_PI_DSS_UNHEALTHY = "pi-dss-unhealthy";
	
	/**
	 * The only constant here with the "li-" prefix. InstanceAgentActionsQueueService logs its
	 * command events with that prefix as inline literals.
	 */
	public static final String EVT_SNAPSHOT_CREATED = "li-snapshot-created";

}
