/*
 * JPA entity for a tenant, holding AWS, Azure and GCP credentials, the license or license token,
 * and cloud tags as public fields. Only id and license have getters. Other code reads and writes
 * the remaining fields directly, for example TenantCredentialsService, which copies them by
 * matching field names with CloudCredentialsDTO.
 */
package com.daltetra.fm.model.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

/**
 * A tenant of the fleet manager, with the cloud credentials, cloud tags and license that its
 * instances use.
 */
@Entity(name="tenant")
public class Tenant {
    public enum AWSAuthenticationMode {
        KEYPAIR,
        IAM_ROLE
    }

    public enum LicenseMode {
        LICENSE,
        LICENSE_TOKEN
    }

    @Id
    private String id;

    /**
     * Both enums here are stored by constant name, so renaming a constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    public AWSAuthenticationMode awsAuthenticationMode;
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
    /**
     * Key JSON, licenses and tag lists get 100000-character columns, since the JPA default column
     * length of 255 used by the other strings would be too short.
     */
    @Column(length=100000)
    public String gcpServiceAccountKey;

    /**
     * Selects between the license and licenseToken columns, which sit side by side on the row.
     */
    @Enumerated(EnumType.STRING)
    public LicenseMode licenseMode;
    @Column(length=100000)
    public String license;
    @Column(length=100000)
    public String licenseToken;

    /** The cloud tags, as CloudTagList JSON */
    @Column(length=100000)
    public String cloudTags;

    public String getId() {
        return id;
    }

    public String getLicense() {
        return license;
    }
}
