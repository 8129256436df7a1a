/*
 * Server-wide settings for a lambda server: connection remapping, audit logging, code environment
 * options, endpoint defaults, Graphite reporting, key hashing, activity monitoring and optional
 * dev-server process settings.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LambdaServerConfig {
	public Map<String,DSSConnection> remappedConnections = new HashMap<>();
	public DSSConnection bundledConnection;
	/**
	 * Audit logging starts with every log category on and default trail settings.
	 */
	public AuditLog auditLog = new AuditLog();

	public APINodeCodeEnvsSettings codeEnvsSettings = new APINodeCodeEnvsSettings();

	public EndpointServerSideConfig endpointDefaults = new EndpointServerSideConfig();

	/** Graphite server URL (optional) */
	public String graphiteCarbonServerURL;
	/** Graphite prefix (optional) */
	public String graphiteCarbonPrefix;
	/** Carbon reporting interval (minutes)*/
	public int graphiteCarbonIntervalMinutes = 2;

	/** If true, hashes API keys */
	public boolean hashApiKeys = true;

	/** How activity statistics are collected from the API nodes */
	public ActivityMonitoringSettings activityMonitoringSettings = new ActivityMonitoringSettings.Pull();

	/**
	 * Left null unless set, so readers must check it before use.
	 */
	public DevLambdaServerSettings devLambdaServerSettings;

	/**
	 * This flag and the next default to false.
	 */
	public boolean hideStackTracesAndLogTails;

	public boolean isRequestMetadataEnabled;

	public static class AuditLog {
		public boolean logQueries = true;
		public boolean logInputs = true;
		public boolean logOutputs = true;
		public boolean logQueryCalls = true;
		public boolean logComputeResourceUsage = true;
		public AuditTrailSettings settings = new AuditTrailSettings();
	}

	/**
	 * Adds to the shared code env extra settings a flag about overrides from imported
	 * environments.
	 */
	public static class APINodeCodeEnvsSettings extends GeneralSettingsDAO.AbstractCodeEnvExtraSettings {
		public boolean preventOverrideFromImportedEnvs;
	}

	/**
	 * Process settings: the unix user, cgroups options and targets, host node type and project
	 * key.
	 */
	public static class DevLambdaServerSettings {
		public String unixUser;
		public boolean cgroupsEnabled;
		public GeneralSettingsDAO.LocalProcessesCgroupsSettings.CGroupsVersion cgroupsVersion;
		public String cgroupsV2Controllers;
		public String cgroupsHierarchiesMountPoint;
		public Set<String> targetCGroups;
		public ApplicationConfigurator.DSSNodeType hostNodeType;
		public String projectKey;
	}


}
