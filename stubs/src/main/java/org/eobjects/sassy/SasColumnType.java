package org.eobjects.sassy;

/**
 * Stand-in for the SAS reader library's column type (not served by the registries of this build).
 */
public enum SasColumnType {
    NUMERIC, CHARACTER
}
