package com.daltetra.fm.model.db;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * An instance of a tenant as the fleet manager defines it (label, node type, license), whether or
 * not a cloud machine stands for it: the physical instance does.
 */
@Entity(name="logicalinstance")
public class LogicalInstance {
    /** Which license the instance gets: the tenant's whole license, or it narrowed by a sublicense */
    public enum InstanceLicenseSelectionMode {
        GLOBAL_LICENSE,
        SUBLICENSE
    }

    /** Where the key of a custom SSL certificate is kept */
    public enum CustomCertificateKeyStorageMode {
        PEM,
        AWS_SECRETS_MANAGER,
        AZURE_KEY_VAULT,
        GCP_SECRET_MANAGER
    }

    @Id
    private String id;

    @ManyToOne(fetch=FetchType.LAZY)
    private Tenant tenant;

    private String label;
    private String description;
    private String dssNodeType;

    @Enumerated(EnumType.STRING)
    private InstanceLicenseSelectionMode licenseSelectionMode;

    @ManyToOne(fetch=FetchType.LAZY)
    private Sublicense sublicense;

    public String getId() {
        return id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getDssNodeType() {
        return dssNodeType;
    }

    public InstanceLicenseSelectionMode getLicenseSelectionMode() {
        return licenseSelectionMode;
    }

    public Sublicense getSublicense() {
        return sublicense;
    }
}
