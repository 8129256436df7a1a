package com.daltetra.dip.hive;

import com.daltetra.dip.cluster.IClusterDependentKernelsManager;

/** 
 * Marker interface for cluster-dependent managers of HProxy kernels.
 */
public interface IHProxyKernelsManager extends IClusterDependentKernelsManager<HProxyKernelHandle> {

}
