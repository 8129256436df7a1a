/*
 * Bins (prediction, label) pairs by score and measures calibration as the count-weighted mean
 * absolute gap between bin means.
 */
package com.daltetra.dip.spark.ml

import org.apache.spark.rdd.RDD

object Calibration {
    
    val nBins:Double = 10
    
    def rawCurve(predLabels:RDD[(Double,Double)]) = {
        // Each bin gives (count, mean prediction, mean label); score 0.37 lands in bin 3.
        val c = predLabels.groupBy(x => (x._1*nBins).toInt).map(x => x._2.map(y => (1.0, y._1, y._2)).reduce((a,b) => (a._1+b._1, a._2+b._2, a._3+b._3))).map(x => (x._1, x._2/x._1, x._3/x._1)).collect
        Array((0.0,0.0,0.0)) ++ c ++ Array((0.0,1.0,1.0))
    }
    
    def calibrationLoss(curve:Array[(Double,Double,Double)]) = {
        val (total,loss):(Double,Double) = curve.map(x => (x._1, x._1*Math.abs(x._2-x._3))).reduce((x,y) => (x._1+y._1, x._2+y._2))
        loss / total
    }
        
}
