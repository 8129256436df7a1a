package com.daltetra.dip.cluster;

/**
 * The settings of a cluster that depend on its type; the ClusterMeta of the type gives their class.
 */
public interface ClusterParams {
}
