/*
 * Carries one tenant's cloud access and license settings as plain public fields, grouped by
 * provider: AWS authentication mode, role and key fields, Azure subscription and key vault
 * references, GCP project, key ring and service account key, then license data.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.Tenant;

public class CloudCredentialsDTO {

   public Tenant.AWSAuthenticationMode awsAuthenticationMode;
   public String awsIAMRoleExternalId;
   public String awsIAMRoleARN;
   public String awsAccessKeyId;
   public String awsSecretAccessKey;
   public String awsCMKId;

   public String azureSubscription;
   public String azureTenantId;
   public String azureEnvironment;
   public String azureFMAppClientId;
   public String azureKeyVaultId;
   public String azureKeyName;
   public String azureKeyVersion;

   public String gcpProjectId;
   public String gcpLocationId;
   public String gcpKeyRing;
   public String gcpCryptoKey;
   public String gcpCryptoKeyVersion;

   public String gcpServiceAccountKey;

   /**
    * Uses Tenant's enum, so values must match Tenant.LicenseMode constants.
    */
   public Tenant.LicenseMode licenseMode;

   public String license;

   public String licenseToken;

}
