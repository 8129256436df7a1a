/*
 * Joins a sequence of Doubles, ml Vectors and Rows into one ml Vector, either sparse or dense.
 * Each input's entries are placed after the combined length of the inputs before it. foreachActive
 * just forwards to the vector's own method.
 */
package org.apache.spark

import com.daltetra.dip.spark.compat.MLVectors

package object daltetra {
  def foreachActive(v: org.apache.spark.ml.linalg.Vector, f: (Int, Double) => Unit) = {
	v.foreachActive(f)
  }

  def assembleSparse(vv: Seq[Any]) : org.apache.spark.ml.linalg.Vector = {
    val indices = Array.newBuilder[Int]
    val values = Array.newBuilder[Double]
    // cur is the offset where the next input starts, and at the end it is the total size.
    var cur = 0
    for (v <- vv) {
      v match {
        case t: Double =>
          // A zero scalar still advances cur, so it becomes an implicit zero. For example,
          // Seq(1.0, 0.0, 2.0) gives size 3, indices [0,2] and values [1.0,2.0].
          if (t != 0.0) {
            indices += cur
            values += t
          }
          cur += 1
        case vector: org.apache.spark.ml.linalg.Vector =>
          vector.foreachActive { (i, v) =>
            if (v != 0.0) {
              // Active indices are shifted by cur, so a size-2 vector after one scalar fills
              // positions 1 and 2.
              indices += cur + i
              values += v
            }
          }
          cur += vector.size
        case v: org.apache.spark.sql.Row =>
          // The Row is decoded through VectorUDT before its entries are copied.
          val c : org.apache.spark.ml.linalg.Vector = new org.apache.spark.ml.linalg.VectorUDT().deserialize(v)
          c.foreachActive { (i, v) =>
            if (v != 0.0) {
              indices += cur + i
              values += v
            }
          }
          cur += c.size
        case null =>
          throw new SparkException(s"Values to assemble cannot be null. index=$cur")
        case o =>
          System.err.println(s"$o of type ${o.getClass.getName} is not supported !!")
          throw new SparkException(s"$o of type ${o.getClass.getName} is not supported.")
      }
    }
    MLVectors.sparse(cur, indices.result(), values.result())
  }
  def assembleDense(vv: Seq[Any]) : org.apache.spark.ml.linalg.Vector = {
    val values = Array.newBuilder[Double]
    var cur = 0
    for (v <- vv) {
      v match {
        case t: Double =>
          values += t
          cur += 1
        case vector: org.apache.spark.ml.linalg.Vector =>
          // toArray expands a sparse vector, so every position is stored, zeros included.
          values ++= vector.toArray
          cur += vector.size
        case v: org.apache.spark.sql.Row =>
          val c : org.apache.spark.ml.linalg.Vector = new org.apache.spark.ml.linalg.VectorUDT().deserialize(v)
          values ++= c.toArray
          cur += c.size
        case null =>
          throw new SparkException(s"Values to assemble cannot be null. index=$cur")
        case o =>
          throw new SparkException(s"$o of type ${o.getClass.getName} is not supported.")
      }
    }
    MLVectors.dense(values.result())
  }
}
