/*
 * Lists the permission levels a caller can hold on a serving endpoint. Gson matches JSON values by
 * constant name.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

public enum DatabricksPermissionLevel {
    CAN_MANAGE,
    CAN_QUERY,
    CAN_VIEW
}
