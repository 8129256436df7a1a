/*
 * The root settings tree: identity providers, proxy, tenancy, database, security flags and the
 * target cloud. The cloud field picks which of the three per-cloud blocks is meant to apply.
 * Nested blocks for identity, proxy, database and security start filled in, while the AWS, Azure
 * and GCP blocks and the cloud itself start null. A fresh instance therefore names no cloud until
 * one is set. It also defaults to multi-tenant.
 */
package com.daltetra.fm.model.settings;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.ldap.LdapSettings;

public class FMSettings {

	public enum FMTenancy {
		MONOTENANT, MULTITENANT
	}
	/**
	 * Fixed tenant id used for the single tenant when tenancy is MONOTENANT.
	 */
	public static final String MONOTENANT_TENANT_ID = "main";

	public static class AzureSettings {
		public String subscription;
		public String tenantId;
		public String clientId;
		public String secret;
		public String certificatePath;
		public String certificatePassword;
		public String environment;
		public String managedIdentityId;
		/**
		 * Defaults to MANAGED_IMAGE, so VHD caching uses managed images unless
		 * SHARED_IMAGE_GALLERY is set.
		 */
		public AzureVHDCacheMethod VHDCacheMethod = AzureVHDCacheMethod.MANAGED_IMAGE;
		public String VHDCacheResourceGroup;
		public String regionId = "francecentral";
		public String vnetId;
		public String subnetId;
		public String dnsZoneId;
		public String fmServerCIDR = "172.16.0.0/16";
	}

	public static class AWSSettings {
		public String accountId;
		public String regionId;
		public String stsServiceEndpoint;
		public String vpcId;
		public String fmServerCIDR = "172.16.0.0/16";
		public String fmServerPublicCIDR;
	}

	public static class GCPSettings {
		public String projectId;
		public String zone;
		public String network;
		public String subnetwork;
	}

	public static class DatabaseSettings {
		public String dbDialect;
		public String dbDriver;
		public String dbURL;
		public String schema;
	}

	public static class SecuritySettings {
		public boolean hideErrorStacks;
		public boolean secureCookies;
	}

	/**
	 * Each cloud names its own resource files. InstanceImagesSettingsRepository looks up
	 * instanceImagesFilename in the user, auto-update and kit locations, so renaming one changes
	 * which files are read and written.
	 */
	public enum Cloud {
		AWS("aws-instance-images.json", "aws-static-data.json"),
		AZURE("azure-instance-images.json", "azure-static-data.json"),
		GCP("gcp-instance-images.json","gcp-static-data.json");

		public final String instanceImagesFilename;
		public final String staticDataFilename;

		private Cloud(String instanceImagesFilename, String staticDataFilename) {
			this.instanceImagesFilename = instanceImagesFilename;
			this.staticDataFilename = staticDataFilename;
		}
	}

	public enum AzureVHDCacheMethod {
		MANAGED_IMAGE,
		SHARED_IMAGE_GALLERY
	}

	public SSOSettings ssoSettings = new SSOSettings();
	public LdapSettings ldapSettings = new LdapSettings();
	public AzureADSettings azureADSettings = new AzureADSettings();
	public ProxySettings proxySettings = new ProxySettings();
	public FMTenancy tenancy = FMTenancy.MULTITENANT;
	public DatabaseSettings databaseSettings = new DatabaseSettings();
	/**
	 * Null by default. Code that reads instanceImagesFilename from it, such as
	 * InstanceImagesSettingsRepository.of(cloud), has nothing to work with until a cloud is set.
	 */
	public Cloud cloud;
	/**
	 * Null unless configured, like azureSettings and gcpSettings, so check for null before reading
	 * the block for the chosen cloud.
	 */
	public AWSSettings awsSettings;
	public AzureSettings azureSettings;
	public GCPSettings gcpSettings;
	public boolean autoRefreshInstanceImages = true;
	public String defaultInstanceType;
	public String instanceVisibleURL;
	/**
	 * Boxed Boolean, so it can be left unset (null) as well as true or false.
	 */
	public Boolean deleteExpiredAutomaticSnapshots;
	public SecuritySettings security = new SecuritySettings();
}
