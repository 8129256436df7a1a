/*
 * Holds a git provider and repository URL, used by apps and git sources.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

public class DatabricksGitRepository {
    public String provider;
    public String url;
}
