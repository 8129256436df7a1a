/*
 * Holds an app's overall state and message as plain strings.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

public class DatabricksApplicationStatus {
    public String message;
    public String state;
}
