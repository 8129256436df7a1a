/*
 * Flags a vector as an outlier when its nearest centroid by squared distance has an index in the
 * excluded set. Ties go to the lowest centroid index.
 */
package com.daltetra.dip.spark.ml.clustering
import com.daltetra.dip.spark.compat.MLVector
import com.daltetra.dip.spark.compat.MLVectors

class FlaggerFunc(excluded: Set[Int], centroids: Array[MLVector]) extends (MLVector => Boolean) with Serializable {
    def nearestCluster(v: MLVector, centroids: Array[MLVector]): Int = {
        centroids.zipWithIndex.minBy { case(vp,i) =>
            MLVectors.sqdist(v, vp)
        }._2
    }
    override def apply(v: MLVector): Boolean = {
        excluded.contains(nearestCluster(v, centroids))
    }
}
