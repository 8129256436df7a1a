package com.daltetra.dip.server.services;

/**
 * The cloud a CloudStacks instance runs on, as read by DKUApp.getCloudStacksCloud(): NONE outside
 * CloudStacks, UNKNOWN when the marker file names no known cloud.
 */
public enum CloudStacksCloud {
    NONE,
    AWS,
    AZURE,
    GCP,
    UNKNOWN
}
