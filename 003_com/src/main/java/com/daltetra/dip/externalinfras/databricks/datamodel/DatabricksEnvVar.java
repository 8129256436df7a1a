/*
 * Holds one name and value pair from a deployment's environment variables.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

public class DatabricksEnvVar {
    public String name;
    public String value;
}
