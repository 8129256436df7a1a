package com.daltetra.dip.recipes.code.scala;

import com.daltetra.dip.cluster.IClusterDependentKernelsManager;

/**
 * Marker interface for cluster-dependent managers of Scala kernels.
 */
public interface IScalaKernelsManager extends IClusterDependentKernelsManager<ScalaKernelHandle> {

}
