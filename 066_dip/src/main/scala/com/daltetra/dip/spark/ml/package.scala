/*
 * Helpers for Spark ML stages: appending non-nullable output columns to a schema, timing a
 * computation in milliseconds, and running an action on a DataFrame kept persisted while it runs.
 */
package com.daltetra.dip.spark

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types._
import org.apache.spark.storage.StorageLevel

package object ml {
    
    def addOutputColumns(schema: StructType, outs: (String, DataType)*): StructType = {
        // Output names clashing with existing columns fail require with IllegalArgumentException;
        // new fields go after existing ones, in argument order.
        StructType(schema.fields ++ (for ((n, t) <- outs) yield { require(!schema.fieldNames.contains(n), "Output column " + n + " already exists"); StructField(n, t, false) }))
    }
    
    def time[T](something: => T): (T, Long) = {
        val before = System.currentTimeMillis()
        // The by-name argument is evaluated only here, between the two clock reads.
        val result = something
        val after = System.currentTimeMillis()
        (result, after - before)
    }
    
    // Persists df while action runs, unless it is already cached; only what was persisted here is unpersisted afterwards
    def withPersisted[T](df: DataFrame, level: StorageLevel = StorageLevel.MEMORY_AND_DISK)(action : DataFrame => T) : T = {
    	val old = df.rdd.getStorageLevel
    	val (persisted, res) = 
    	    if (old != StorageLevel.NONE) {
    	        (df, action(df))
    	    } else {
    	        val persisted = df.persist(level)
    	        // On failure the DataFrame is unpersisted before rethrowing, so the cache is not
    	        // left behind.
    	        try { (persisted, action(persisted)) } catch { case e: Throwable => persisted.unpersist(); throw e }
    	    }
    	// This repeats the earlier test, so a DataFrame that was already cached stays cached.
    	if (old == StorageLevel.NONE) {
    	    persisted.unpersist()
    	}
    	res
    }
}
