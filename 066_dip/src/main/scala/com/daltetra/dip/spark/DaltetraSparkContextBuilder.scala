package com.daltetra.dip.spark

/**
 * Every build call returns a fresh context; nothing is cached.
 */
object DaltetraSparkContextBuilder {
    /**
     * Returns a new standard Daltetra Spark context
     */
    def build(): StdDaltetraSparkContext = {
        new StdDaltetraSparkContext
    }
    
}
