package com.daltetra.fm.model.db;

/**
 * Settings templates of instances: only the content type of Azure SSL certificates is in this build.
 */
public class InstanceSettingsTemplate {
    /** The content type of a certificate kept in an Azure key vault */
    public enum CertificateContentType {
        PEM,
        PKCS12
    }
}
