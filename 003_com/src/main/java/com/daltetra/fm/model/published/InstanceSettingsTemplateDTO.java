/*
 * Carries one instance settings template across providers: license, setup actions, per-provider
 * SSH key and identity references, metadata server restrictions, how AWS API credentials are given
 * and stored, and counts of instances using the template.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.SetupAction;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;

public class InstanceSettingsTemplateDTO {
    /**
     * Marked transient, so Java serialization and serializers that skip transient fields, such as
     * Gson by default, leave it out.
     */
    public transient String forcedID;

    public String id;
    public String label;
    public String description;

    public SetupAction.SetupActionList setupActions;

    public String license;
    public String awsKeyPairName;
    public String azureSshKey;
    public String gcpSshKey;
    public String startupInstanceProfileArn;
    public String runtimeInstanceProfileArn;
    /**
     * The metadata restrictions and gcpBlockProjectWideKeys start as true on a new object and stay
     * on unless set to false.
     */
    public boolean restrictAwsMetadataServerAccess = true;
    public String startupServiceAccount;
    public boolean restrictGcpMetadataServerAccess = true;
    public boolean gcpBlockProjectWideKeys = true;
    public String startupManagedIdentity;
    public String runtimeManagedIdentity;
    public boolean restrictAzureMetadataServerAccess = true;
    public InstanceSettingsTemplate.DaltetraAWSAPIAccessMode daltetraAwsAPIAccessMode;
    public InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode daltetraAwsKeypairStorageMode;
    public String daltetraAwsAccessKeyId;

    public String daltetraAwsSecretAccessKey;
    public String daltetraAwsSecretAccessKeyAwsSecretName;

    public String awsSecretsManagerRegion;

    public int nbInstances; // Number of instances using this instance settings template
    public int nbInstancesProvisioned; // Number of instances using this instance settings template, currently in 'provisioned' state
}
