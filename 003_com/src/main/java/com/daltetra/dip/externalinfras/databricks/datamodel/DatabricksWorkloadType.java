/*
 * Enumerates workload types; with no custom value, each is identified only by its constant name.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

public enum DatabricksWorkloadType {
    CPU, GPU_SMALL, GPU_MEDIUM, MULTIGPU_MEDIUM, GPU_MEDIUM_8, GPU_LARGE_8
}
