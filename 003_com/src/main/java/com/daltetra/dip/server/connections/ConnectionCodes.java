/*
 * Defines the fixed set of connection-related message codes, each pairing a short human-readable
 * title with the fixability category that says where the problem can be fixed. Every constant
 * exposes these through the three getters, and its code string is simply the constant's own name.
 */
package com.daltetra.dip.server.connections;

import com.daltetra.dip.coremodel.InfoMessage;

public enum ConnectionCodes implements InfoMessage.MessageCode {

    /**
     * The only code tied to API_CALL; the *_INVALID_CONFIG codes below point instead to connection
     * admin settings.
     */
    ERR_CONNECTION_API_BAD_CONFIG("Bad configuration", InfoMessage.FixabilityCategory.API_CALL),
    ERR_CONNECTION_INVALID_CONFIG("Invalid connection configuration",
            InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
    ERR_CONNECTION_SSH_INVALID_CONFIG("Invalid SSH connection configuration",
            InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
    ERR_CONNECTION_AZURE_INVALID_CONFIG("Invalid Azure connection configuration",
            InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
    ERR_CONNECTION_GCS_INVALID_CONFIG("Invalid GCS connection configuration",
            InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
    ERR_CONNECTION_S3_INVALID_CONFIG("Invalid S3 connection configuration",
            InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
    ERR_CONNECTION_DYNAMODB_INVALID_CONFIG("Invalid DynamoDB connection configuration",
            InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
    ERR_CONNECTION_SHAREPOINT_INVALID_CONFIG("Invalid SharePoint connection configuration",
            InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
    ERR_CONNECTION_SQS_INVALID_CONFIG("Invalid SQS connection configuration",
            InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
    /**
     * Missing credentials map to USER_FILL_CREDENTIALS, marking this as something the user
     * supplies, unlike the admin-side configuration codes.
     */
    ERR_CONNECTION_NO_CREDENTIALS("No credentials for connection",
            InfoMessage.FixabilityCategory.USER_FILL_CREDENTIALS),
    /**
     * These failure codes carry UNKNOWN fixability, so no place to fix them is indicated.
     */
    ERR_CONNECTION_DUMP_FAILED("Failed to dump connection tables", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_CONNECTION_LIST_HIVE_FAILED("Failed to list indexable Hive connections", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_CONNECTION_ALATION_REGISTRATION_FAILED("Failed to register Alation integration",
            InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_NOT_USABLE_FOR_USER("User does not have right to access this connection",
            InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_CONNECTION_METASTORE_DATABASES_LIST_FAILED("Failed to list databases from metastore",
            InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING)
    ;

    /**
     * Both values are stored once per constant and never change afterwards.
     */
    ConnectionCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    /**
     * Derived from name(), so ERR_NOT_USABLE_FOR_USER yields the string "ERR_NOT_USABLE_FOR_USER";
     * renaming a constant therefore changes its code string.
     */
    public String getCode() {
        return name();
    }

    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
