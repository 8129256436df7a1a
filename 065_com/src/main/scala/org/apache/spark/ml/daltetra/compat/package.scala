/*
 * Aliases the Spark ML vector UDT class and its SQL data type.
 */
package org.apache.spark.ml.daltetra

package object compat {
    
  type MLVectorUDT = org.apache.spark.ml.linalg.VectorUDT

  val mlVectorType = org.apache.spark.ml.linalg.SQLDataTypes.VectorType

}
