/*
 * Holds a deployment's state and message as plain strings.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

public class DatabricksAppDeploymentStatus {
    public String message;
    public String state;
}
